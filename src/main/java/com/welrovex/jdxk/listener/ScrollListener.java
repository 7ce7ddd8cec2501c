/*
 * Passes on AbsListView scroll positions: first visible, visible count, total.
 */
package com.welrovex.jdxk.listener;

import android.widget.AbsListView;

public interface ScrollListener {
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
