/*
 * Stand-in for the Android-PullToRefresh view library, written for this project from the app's
 * calls; a plain working pull-to-refresh: pulling the list down from its top past a threshold
 * shows a refreshing header and calls the listener, and j() ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid it holds is a GridViewWithHeaderAndFooter, with the grid attributes of the layout. */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {
    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = attrs == null ? new GridViewWithHeaderAndFooter(context)
                : new GridViewWithHeaderAndFooter(context, attrs);
        gridView.setId(android.R.id.list);
        return gridView;
    }
}
