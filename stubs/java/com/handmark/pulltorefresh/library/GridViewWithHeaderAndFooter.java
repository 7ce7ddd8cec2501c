/*
 * Stand-in for the Android-PullToRefresh view library, written for this project from the app's
 * calls; a plain working pull-to-refresh: pulling the list down from its top past a threshold
 * shows a refreshing header and calls the listener, and j() ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that can show footer views after its items. Each footer starts a row of its own: the
 * adapter is wrapped so that the last row of items is filled with empty cells, and each footer is
 * followed by empty cells to the end of its row.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    private final List<View> footerViews = new ArrayList<View>();
    private FooterAdapter footerAdapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a footer view below the items. */
    public void b(View footer) {
        footerViews.add(footer);
        if (footerAdapter != null) {
            footerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (footerAdapter != null) {
            footerAdapter.release();
        }
        footerAdapter = adapter == null ? null : new FooterAdapter(adapter);
        super.setAdapter(footerAdapter);
    }

    private int columns() {
        return Math.max(1, getNumColumns());
    }

    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter wrapped;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        FooterAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            wrapped.registerDataSetObserver(observer);
        }

        void release() {
            wrapped.unregisterDataSetObserver(observer);
        }

        private int itemCellCount() {
            int items = wrapped.getCount();
            int columns = columns();
            return items % columns == 0 ? items : items + columns - items % columns;
        }

        @Override
        public int getCount() {
            return itemCellCount() + footerViews.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            return position < wrapped.getCount() ? wrapped.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position < wrapped.getCount() ? wrapped.getItemViewType(position)
                    : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < wrapped.getCount() && wrapped.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < wrapped.getCount()) {
                return wrapped.getView(position, convertView, parent);
            }
            int footerCell = position - itemCellCount();
            if (footerCell >= 0 && footerCell % columns() == 0) {
                View footer = footerViews.get(footerCell / columns());
                if (footer.getParent() != null && footer.getParent() != parent) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                return footer;
            }
            View empty = new View(parent.getContext());
            empty.setVisibility(INVISIBLE);
            return empty;
        }
    }
}
