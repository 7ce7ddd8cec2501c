/*
 * Wraps one inflated text layout inside a FrameLayout, placing it with 10dip top and left margins
 * so each item keeps its own gap from neighbours. Text, color and size setters go straight to the
 * inner TextView. Background setters are overridden to paint only the inflated content view, so
 * the margin area around it stays unpainted.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class AnswerTextItemView extends FrameLayout{
    /**
     * Root of the inflated answer_textview layout; every background setter below paints this view
     * instead of the frame.
     */
    private View contentView;
    private TextView textView;

    public AnswerTextItemView(Context context) {
        this(context,null);
    }

    public AnswerTextItemView(Context context,AttributeSet attrs) {
        super(context,attrs);
         // Inflated with no parent, so the root's XML layout params are not applied; the params
         // built below replace them.
         contentView = LayoutInflater.from(context).inflate(R.layout.answer_textview,null);
        textView = (TextView) contentView.findViewById(R.id.text);

        // The fixed 10dip top and left margins are what separate items, since the parent adds its
        // children with zero margins.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.size_10dip);
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.size_10dip);
        addView(contentView,layoutParams);
    }

    public void setText(String text){
        textView.setText(text);
    }

    public void setMinWidth(int minWidth){
    }

    public void setTextColor(int textColor){
        textView.setTextColor(textColor);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit,size);
    }

    @Override
    public void setBackgroundColor(int color) {
        // contentView is still null if a background setter is reached before the constructor
        // assigns it, for example from the superclass constructor, so the guard skips those calls.
        if(contentView != null){
            contentView.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        if(contentView != null){
            // setBackground exists only from API 16; older devices take the deprecated
            // setBackgroundDrawable path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setBackground(background);
            } else {
                contentView.setBackgroundDrawable(background);
            }
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if(contentView != null){
            contentView.setBackgroundDrawable(background);
        }
    }
}
