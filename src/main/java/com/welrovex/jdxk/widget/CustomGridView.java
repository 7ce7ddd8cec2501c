/*
 * Measures its height with an AT_MOST spec of almost unlimited size, so the grid takes the full
 * height of all its rows instead of a scrolling window.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec packs the mode into its top two bits, so the size is shifted right by 2 to fit
        // the remaining bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
