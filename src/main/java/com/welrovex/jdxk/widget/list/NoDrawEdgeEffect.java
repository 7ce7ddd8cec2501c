/*
 * An EdgeEffect whose draw paints nothing and always returns true; SlideOverscrollListView
 * installs it in place of the list's top and bottom glow.
 */
package com.welrovex.jdxk.widget.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NoDrawEdgeEffect extends EdgeEffect {

    public NoDrawEdgeEffect(Context context) {
        super(context);
    }

    @Override
    public boolean draw(Canvas canvas) {
        return true;
    }
}
