/*
 * Draws a full background circle in the back colour. When the value is above the minimum, it then
 * draws a round-capped arc whose extent is 360 degrees times the value's clamped share of the
 * range. PathFactory builds that arc from an ArcParams holding the radius, colour, start angle,
 * extent and paint. Each setter only stores its value and invalidates, so values can be set in any
 * order.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, starting at the top, fills clockwise with the value's share of the range
 * between the minimum and maximum value (the pull distance of the refresh header).
 */
public class FitChart extends View {
    /**
     * In Android's clockwise angles measured from 3 o'clock, -90 degrees is the top of the circle.
     */
    private static final float START_ANGLE = -90f;

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float minValue = 0f;
    private float maxValue = 100f;
    private float value;
    private int backColor = 0xFFE3F3FF;
    private int valueColor = 0xFF47B3FF;

    public FitChart(Context context) {
        this(context, null);
    }

    public FitChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp in px, shared by both paints so the arc lies exactly on the ring.
        float strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(strokeWidth);
        backPaint.setColor(backColor);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(strokeWidth);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = backPaint.getStrokeWidth();
        // Keeps one stroke width of margin inside the smaller side, so a view no larger than two
        // strokes draws nothing.
        float radius = size / 2f - stroke;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, backPaint);
        float range = maxValue - minValue;
        // Clamped to 0..1, and an empty or inverted range gives 0. With min 0, max 100 and value
        // 30, the fraction is 0.3 and the extent 108 degrees; value 150 fills the whole ring.
        float fraction = range <= 0 ? 0f : Math.max(0f, Math.min(1f, (value - minValue) / range));
        if (fraction <= 0f) {
            return;
        }
        ArcParams params = new ArcParams(radius, valueColor);
        params.setSweep(START_ANGLE);
        params.setExtent(360f * fraction);
        params.setPaint(valuePaint);
        // The end angle passed is the start plus the extent: -90 + 108 = 18 degrees in the example
        // above. A null path draws no arc.
        Path path = PathFactory.create(PathType.LINEAR, params, bounds).buildPath(fraction, START_ANGLE + params.getExtent());
        if (path != null) {
            canvas.drawPath(path, params.getPaint());
        }
    }
}
