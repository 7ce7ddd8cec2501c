/*
 * Chooses the arc builder: LINEAR gives a LinearArcPath, and any other value, including null,
 * gives a SweepArcPath.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.RectF;

class PathFactory
{
    public static PathProvider create(PathType type, ArcParams params, RectF bounds)
    {
        return (type == PathType.LINEAR) ? new LinearArcPath(bounds, params) : new SweepArcPath(bounds, params);
    }
}
