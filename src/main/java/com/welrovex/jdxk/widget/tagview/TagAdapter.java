/*
 * Supplies the tag count and a view for each tag position.
 */
package com.welrovex.jdxk.widget.tagview;

import android.view.View;

public abstract class TagAdapter {
    public abstract int getCount();
    
    public abstract View getView(int position);
}
