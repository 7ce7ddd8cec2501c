/*
 * Wraps an in-memory list for a ListView-style adapter, with getView left to subclasses. Counts
 * and items are read from the list, and every method that changes it then calls
 * notifyDataSetChanged so attached views redraw.
 */
package com.welrovex.jdxk.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataListAdapter<T> extends BaseAdapter {

    private List<T> items;

    public DataListAdapter() {
        if (items == null) {
            items = new ArrayList<T>();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null rather than throwing when the position is out of range, for example -1 or
        // size().
        return 0 <= position && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row index is the id, so ids move when earlier rows are removed.
        return position;
    }

    public List<T> getList() {
        return items;
    }

    public void addItem(T item) {
        ensureList();
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<T> items1) {
        ensureList();
        items.addAll(items1);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // An empty list is a no-op; otherwise the position must be within 0..size()-1.
        if (items != null && !items.isEmpty()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        if (items != null && !items.isEmpty()) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void ensureList() {
        if (items == null) {
            items = new ArrayList<T>();
        }
    }
}
