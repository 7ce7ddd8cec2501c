/*
 * Declares abstract path-to-row lookup and per-row integer state for subclasses to implement.
 */
package com.welrovex.jdxk.adapter;

import android.widget.BaseAdapter;

public abstract class ItemStateAdapter extends BaseAdapter {

    public abstract int indexOfPath(String path);

    public abstract void setItemState(int position);

    public abstract int getItemState(int position);
}
