/*
 * Builds an arc that starts at the top (-90 degrees) and grows clockwise in proportion to
 * percentComplete.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.Path;
import android.graphics.RectF;

class SweepArcPath extends ArcPath implements PathProvider {
    public SweepArcPath(RectF bounds, ArcParams config) {
        super(bounds, config);
    }

    @Override
    public Path buildPath(float percentComplete, float percentShown) {
        // Subtracting -90 adds 90: with sweep 30 and extent 60 the full arc is 180 degrees, so
        // percentComplete 0.5 draws 90.
        float maxDegree = getConfig().getSweep() + getConfig().getExtent() - -90;
        float sweep = maxDegree * percentComplete;
        Path path = new Path();
        path.addArc(getBounds(), -90, sweep);
        return path;
    }

}
