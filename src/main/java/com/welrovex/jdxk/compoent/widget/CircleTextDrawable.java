/*
 * Draws an anti-aliased filled circle in the constructor's colour, with optional gray text on top,
 * inside the drawable's bounds. setBounds keeps a float copy of the bounds, and draw reads that
 * copy for the centre, the radius and the text position.
 */
package com.welrovex.jdxk.compoent.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;

public class CircleTextDrawable extends Drawable {

    /**
     * The fill colour is fixed at construction, and nothing else in this class changes it.
     */
    private Paint circlePaint;
    private TextPaint textPaint;
    private String text;
    private RectF bounds;

    /**
     * An empty default text makes draw skip the text step, so only the circle is painted.
     */
    public CircleTextDrawable(int color) {
        this(color,"");
    }

    public CircleTextDrawable(int color, String defaultText) {
        circlePaint = new Paint();
        circlePaint.setColor(color);
        circlePaint.setAntiAlias(true);
        text = defaultText;
        textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(20);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        getBounds();
        // The radius is half the width, so only square bounds fit the circle exactly; bounds
        // (0,0,40,40) give centre (20,20) and radius 20.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, circlePaint);
        if (text != null && text.length() > 0) {
            // Text is drawn at a quarter of the width and three quarters of the height from the
            // bounds' top-left, e.g. bounds (0,0,40,40) give a baseline at (10,30). The text size is a fixed 20 px.
            canvas.drawText(text, bounds.left + bounds.width() / 4, bounds.top + 3 * bounds.height() / 4, textPaint);
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return super.getIntrinsicWidth();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // draw reads this copy rather than the Rect from getBounds(), so it must be set before the
        // first draw; Drawable.setBounds(Rect) also routes through this overload, so either form
        // keeps it current.
        bounds = new RectF(left, top, right, bottom);
    }
}
