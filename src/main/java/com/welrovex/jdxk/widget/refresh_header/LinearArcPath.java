/*
 * Builds the visible part of an arc that starts at the configured sweep angle and spans extent
 * degrees, growing as percentShown moves through that range.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.Path;
import android.graphics.RectF;

class LinearArcPath extends ArcPath implements PathProvider {

    public LinearArcPath(RectF bounds, ArcParams config) {
        super(bounds, config);
    }

    public Path buildPath(float percentComplete, float percentShown) {
        Path path = null;
        // Returns null until percentShown reaches the start angle, so callers must check for null
        // before drawing.
        if (getConfig().getSweep() <= percentShown) {
            path = new Path();
            float sweep = clampSweep(percentShown, getConfig());
            path.addArc(getBounds(), getConfig().getSweep(), sweep);
        }

        return path;
    }

    private float clampSweep(float percentShown, ArcParams config) {
        // Example: sweep 30 and extent 60; percentShown 50 is below 90 and gives 50 - 30 = 20
        // degrees, while 100 gives the full 60.
        return config.getSweep() + config.getExtent() > percentShown ?
                (percentShown - config.getSweep()) :
                config.getExtent();
    }
}
