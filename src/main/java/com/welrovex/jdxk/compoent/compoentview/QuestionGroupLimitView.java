package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The countdown bar of a question group's checkpoint page; it counts down like CourseLimitView.
 */
public class QuestionGroupLimitView extends CourseLimitView {

    public QuestionGroupLimitView(Context context) {
        super(context);
    }

    public QuestionGroupLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A checkpoint already finished shows the ended bar and does not count down.
     */
    public void showFinished() {
        showTimeout();
    }
}
