/*
 * Inflates item_flip_card directly into this frame, since attachToRoot is true the returned view
 * is the frame itself, then keeps the text view found there so setText can fill it.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class FilpCardItemView extends FrameLayout{
    private TextView textView;

    public FilpCardItemView(Context context) {
        this(context,null);
    }

    public FilpCardItemView(Context context,AttributeSet attrs) {
        super(context,attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.item_flip_card, this, true);
        textView = (TextView) view.findViewById(R.id.text);
    }

    public void setText(String text){
        textView.setText(text);
    }
}
