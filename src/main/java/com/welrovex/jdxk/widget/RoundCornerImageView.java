/*
 * Three constructors that pass their arguments unchanged to RoundedImageView; the class adds no
 * fields, drawing or touch handling, so any change in looks belongs in RoundedImageView.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

/**
 * Rounded-corner image (chat avatars); the drawing is RoundedImageView's.
 */
public class RoundCornerImageView extends RoundedImageView {

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
