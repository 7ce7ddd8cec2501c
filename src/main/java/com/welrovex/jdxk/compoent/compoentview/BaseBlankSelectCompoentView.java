/*
 * Abstract FrameLayout base for blank-select views; the two-argument constructor passes defStyle
 * 0, and each subclass must implement refreshContent to redraw its content.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseBlankSelectCompoentView extends FrameLayout {

    public BaseBlankSelectCompoentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseBlankSelectCompoentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void refreshContent();
}
