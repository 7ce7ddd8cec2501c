/*
 * A TextView that draws its text shifted up by the gap between the font's top and ascent metrics,
 * read from its paint once on first draw.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * fontMetrics.top - fontMetrics.ascent   是负数
 */
public class CustomTextVeiw extends TextView {
    /**
     * Filled lazily on the first draw and reused on every later draw.
     */
    Paint.FontMetricsInt fontMetrics;
    private boolean adjustBaseline = true;

    public CustomTextVeiw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adjustBaseline) {
            if (fontMetrics == null) {
                fontMetrics = new Paint.FontMetricsInt();
                getPaint().getFontMetricsInt(fontMetrics);
            }
            // Translating before super.onDraw moves everything the TextView draws.
            canvas.translate(0, fontMetrics.top - fontMetrics.ascent);
        }
        super.onDraw(canvas);
    }

}
