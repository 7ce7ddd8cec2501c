/*
 * An EdgeEffect whose draw paints nothing, so scrolling views using it show no overscroll glow.
 */
package com.welrovex.jdxk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

@TargetApi(14)
public class SilentEdgeEffect extends EdgeEffect {
	public SilentEdgeEffect(Context context) {
		super(context);
	}

	@Override
	public boolean draw(Canvas canvas) {
		return true;
	}
}
