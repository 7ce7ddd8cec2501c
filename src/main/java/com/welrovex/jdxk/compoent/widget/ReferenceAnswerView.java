/*
 * Shows a reference answer as a vertical, horizontally centred column: a title with margins above
 * and below from a dimension resource, and beneath it a full-width BlankTextView filled with the
 * given answer items. Both constructors require the answer list, so the view is always built in
 * code with its content fixed at creation.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.bean.BlankItem;

import java.util.ArrayList;

/**
 * 类功能：参考答案展示
 *
 */
public class ReferenceAnswerView extends LinearLayout {

    public ReferenceAnswerView(Context context, ArrayList<BlankItem> answer) {
        this(context, null, answer);
    }

    public ReferenceAnswerView(Context context, AttributeSet attrs, ArrayList<BlankItem> answer) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) getResources().getDimension(R.dimen.compoent_layout_margin);
        params.bottomMargin = (int) getResources().getDimension(R.dimen.compoent_layout_margin);

        TextView title = new TextView(context);
        title.setText("参考答案");
        title.setTextColor(getResources().getColor(R.color.selected));
        // The dimension is already converted to pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_22sp));
        title.setLayoutParams(params);
        addView(title, params);

        // The blank text view takes the full width while the title above it only wraps its text.
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        BlankTextView blankTextView = new BlankTextView(context);
        blankTextView.setBlankItems(answer, 0);
        blankTextView.setMode(2);
        blankTextView.setLayoutParams(params2);
        addView(blankTextView, params2);
    }
}
