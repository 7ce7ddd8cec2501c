/*
 * Common contract for the arc builders, turning progress fractions into a Path to draw.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.graphics.Path;

interface PathProvider
{
    Path buildPath(float completeness, float percentShown);
}
