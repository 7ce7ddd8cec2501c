/*
 * Holds the settings for one arc: a fixed radius and colour, a start angle (sweep) and length
 * (extent) read by the path builders, and a paint that takes the arc's colour.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.Paint;

public class ArcParams {

    private final int color;
    private final float radius;

    private float sweep;
    private float extent;
    private Paint paint;

    public ArcParams(float radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    float getRadius() {
        return radius;
    }

    float getSweep() {
        return sweep;
    }

    void setSweep(float sweep) {
        this.sweep = sweep;
    }

    float getExtent() {
        return extent;
    }

    void setExtent(float extent) {
        this.extent = extent;
    }

    Paint getPaint() {
        return paint;
    }

    /**
     * Needs a non-null paint, because the stored colour is written into it at once, replacing any
     * colour it already had.
     */
    void setPaint(Paint paint) {
        this.paint = paint;
        this.paint.setColor(color);

    }
}
