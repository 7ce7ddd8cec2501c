/*
 * Clips the normal ImageView drawing to a circle centred in the view, rebuilding one reused path
 * on every draw.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image in a circle (avatars, live covers).
 */
public class RoundImageView extends ImageView {
    private final Path clipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A view with no size yet is drawn without clipping.
        if (width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        clipPath.reset();
        // The radius is half the shorter side. Example: 120 x 80 gives a circle of radius 40 at
        // (60, 40), so 20 px are cut off at the left and right.
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip from reaching any drawing done after onDraw.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
