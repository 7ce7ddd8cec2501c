/*
 * Base for the arc path builders, pairing the rectangle an arc is drawn in with the ArcParams
 * giving its angles.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.RectF;

abstract class ArcPath {

    private final RectF bounds;
    private final ArcParams config;

    public ArcPath(RectF bounds, ArcParams config) {
        this.bounds = bounds;
        this.config = config;
    }

    ArcParams getConfig() {
        return config;
    }

    RectF getBounds() {
        return bounds;
    }
}
