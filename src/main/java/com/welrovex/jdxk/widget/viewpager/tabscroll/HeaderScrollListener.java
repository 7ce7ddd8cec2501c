package com.welrovex.jdxk.widget.viewpager.tabscroll;

import android.widget.AbsListView;

/**
 * Ties a page's scrolling to the collapsing header above the tabs. A page reports its list
 * scrolling with onScroll; onScrollChanged passes a header offset (in px) and a state, in
 * either direction between the page and the screen holding the header.
 */
public interface HeaderScrollListener {

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int position);

    void onScrollChanged(int offset, int state);
}
