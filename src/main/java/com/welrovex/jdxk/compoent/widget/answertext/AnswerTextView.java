/*
 * Shows a list of BlankAnswer objects as a flowing row of AnswerTextItemView chips, each child
 * carrying its answer as its view tag so clicks and state updates can map a view back to its
 * answer. The tags list is kept in the same order as the children because addTag and replaceTags
 * always change both together. Click and long-click events are forwarded to one listener together
 * with the blank text view, the select component and the text size previously given through
 * setters, and are dropped once setFinished(true) is called. updateTagState restyles one chip from
 * its answer's state.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxk.compoent.state.ItemAnimState;
import com.welrovex.jdxk.compoent.widget.BlankTextView;

import java.util.ArrayList;
import java.util.List;

public class AnswerTextView extends FlowLayout{

    private AnswerTextView.OnTagClickListener onTagClickListener;
    /**
     * Mirrors the child views one to one, in insertion order; getTags hands out this same list.
     */
    private final List<BlankAnswer> tags = new ArrayList();
    private int minWidth ;
    private BlankTextView blankTextView;
    private BaseBlankSelectCompoentView blankSelectCompoentView;
    /**
     * When true, taps and long presses on chips reach no listener.
     */
    private boolean finished = false;
    /**
     * Pixel size for chip text; 0 or less means the blank_select_text_size dimension is used. It
     * is read when a chip is created, so it must be set before addTag or setTags to affect those
     * chips.
     */
    private int textSize;

    public AnswerTextView(Context context) {
        super(context);
        init();
    }

    public AnswerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public AnswerTextView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    private void init() {
        // The dimension is cast to int before multiplying, so with a 1dip of 2.625px this gives 2
        // * 25 = 50 pixels, not 65.
        minWidth = (int) this.getResources().getDimension(R.dimen.size_1dip) * 25;
    }

    private void addAnswerView(final BlankAnswer blankAnswer,boolean needAnim) {

        final AnswerTextItemView answer = new AnswerTextItemView(getContext());
        // This color is replaced on the content view by the unselected drawable set a few lines
        // below.
        answer.setBackgroundColor(getResources().getColor(R.color.selected));
        answer.setText(blankAnswer.getContent());
        // The tag is the link used by findTagView, updateTagState and both listeners to recover
        // the answer from the view.
        answer.setTag(blankAnswer);
        if(textSize>0) {
            answer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }else{
            answer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.blank_select_text_size));
        }
        int spacing = (int) this.getResources().getDimension(R.dimen.size_1dip) * 5;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_blank_select_answer_unselect));
        } else {
            answer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.bg_blank_select_answer_unselect));
        }
        answer.setTextColor(Color.WHITE);

        answer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The listener is attached only to AnswerTextItemView instances, so the check
                // always passes here; the tag is read from the view rather than captured.
                if(v instanceof AnswerTextItemView){
                    if(!finished) {
                        BlankAnswer blankAnswer = (BlankAnswer) v.getTag();
                        if (onTagClickListener != null) {
                            onTagClickListener.onTagClick(blankSelectCompoentView, blankTextView, AnswerTextView.this, (AnswerTextItemView) v, blankAnswer, textSize);
                        }
                    }
                }
            }
        });
        answer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true, consuming the long press, only when a listener received it;
                // otherwise false lets normal press handling continue.
                if((v instanceof AnswerTextItemView) && !finished){
                    BlankAnswer blankAnswer = (BlankAnswer) v.getTag();
                    if(onTagClickListener!=null){
                        onTagClickListener.onTagLongClick(blankSelectCompoentView,blankTextView,AnswerTextView.this,(AnswerTextItemView)v,blankAnswer,textSize);
                        return true;
                    }
                }
                return false;
            }
        });

        // Zero margins here because AnswerTextItemView already adds its own 10dip inset around the
        // chip.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin =0;
        layoutParams.topMargin =0;
        answer.setLayoutParams(layoutParams);
        this.addView(answer, layoutParams);
    }

    /**
     * Appends to the list and the children together so both stay at the same index.
     */
    public void addTag(BlankAnswer blankAnswer,boolean needAnim) {
        this.tags.add(blankAnswer);
        this.addAnswerView(blankAnswer,needAnim);
    }

    public List<BlankAnswer> getTags() {
        return this.tags;
    }

    /**
     * findViewWithTag matches with equals, so it returns the first view whose tag equals the
     * answer, or null when none does.
     */
    public View findTagView(BlankAnswer answer) {
        return this.findViewWithTag(answer);
    }

    public void setOnTagClickListener(AnswerTextView.OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setTags(List<? extends BlankAnswer> blankAnswers){
        replaceTags(blankAnswers,false);
    }


    /**
     * Clears both the children and the list before re-adding, so the result holds exactly the
     * given answers in the given order; an empty list leaves the view empty.
     */
    public void replaceTags(List<? extends BlankAnswer> blankAnswers,boolean needAnim){
        this.removeAllViews();
        this.tags.clear();
        for (int i = 0; i < blankAnswers.size(); i ++){
            BlankAnswer tag = blankAnswers.get(i);
            this.addTag(tag,needAnim);
        }
    }

    /**
     * The answer must currently be shown as a chip; otherwise findTagView returns null and the
     * calls below fail.
     */
    public void updateTagState(BlankAnswer answer){
        AnswerTextItemView tagView = (AnswerTextItemView) this.findTagView(answer);
        // Both the selected and the animing state use the selected look; every other state falls
        // back to the unselected drawable and white text.
        if(answer.getState() == ItemAnimState.selected || answer.getState() == ItemAnimState.animing ){
            tagView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.bg_blank_select_answer_selected));
            tagView.setTextColor(Color.parseColor("#EFEFEF"));
        }else{
            tagView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.bg_blank_select_answer_unselect));
            tagView.setTextColor(Color.WHITE);
        }
        // A new background drawable can bring different padding, so a layout pass is requested as
        // well as a redraw.
        requestLayout();
        postInvalidate();
    }

    /**
     * Receives chip events along with the context objects this view was given, so one listener can
     * serve many AnswerTextView instances.
     */
    public interface OnTagClickListener{
            void onTagLongClick(BaseBlankSelectCompoentView baseBlankSelectCompoentView, BlankTextView blankTextView,AnswerTextView answerTextView, AnswerTextItemView answerTextItemView, BlankAnswer blankAnswer,int textSize);
            void onTagClick(BaseBlankSelectCompoentView baseBlankSelectCompoentView,BlankTextView blankTextView,AnswerTextView answerTextView, AnswerTextItemView answerTextItemView,BlankAnswer blankAnswer,int textSize);
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setmBlankTextView(BlankTextView blankTextView) {
        this.blankTextView = blankTextView;
    }

    public BlankTextView getmBlankTextView() {
        return blankTextView;
    }

    /**
     * Stored only to be passed back through OnTagClickListener; this view never calls it.
     */
    public void setBlankSelectCompoentView(BaseBlankSelectCompoentView blankSelectCompoentView) {
        this.blankSelectCompoentView = blankSelectCompoentView;
    }

    /**
     * Existing chips keep their current size; the new value applies to chips created later and is
     * handed to the listener.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
