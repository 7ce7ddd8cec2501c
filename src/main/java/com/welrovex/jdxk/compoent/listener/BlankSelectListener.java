/*
 * Callback for a blank selection, passing the component view, the answer text view, the blank
 * view, its answer, a rectangle, an index and a boolean result in one call.
 */
package com.welrovex.jdxk.compoent.listener;

import android.graphics.RectF;

import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxk.compoent.widget.BlankTextView;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;

public interface BlankSelectListener {
    public void onBlankSelected(BaseBlankSelectCompoentView baseBlankSelectCompoentView, AnswerTextView answerTextView,
                                BlankTextView blankView, BlankAnswer answer, RectF rectF, int index, boolean result);
}
