/*
 * Keeps a progress value clamped to 0..max and redraws on each change. The value can be set from
 * any thread, because the setter is synchronized and uses postInvalidate.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress (0..100), drawn as a grey ring with the done part as a coloured arc.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private int roundColor = 0xFFDDDDDD;
    private int progressColor = 0xFF3F8FE4;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public synchronized void setProgress(int progress) {
        // Out-of-range values are clamped: -5 becomes 0 and 150 becomes 100.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 2 dp stroke; the radius is inset by one full stroke width, so the ring stays inside
        // the shorter side.
        float strokeWidth = 2 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        float radius = size / 2f - strokeWidth;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(progressColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise by 360 * progress / max.
        // Example: 25 gives 90 degrees, ending at 3 o'clock.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
