/*
 * Wraps the caller's adapter in an inner adapter that puts header cells, the original items,
 * filler cells and footer cells into one flat run of positions whose length is a multiple of the
 * column count. The header and footer lists belong to the grid and are read live by the wrapper.
 * Adding or removing a header or footer notifies the wrapper, and the wrapper also passes on
 * change notices from the original adapter. The wrapper's position mapping and the click listener
 * both shift by header count times columns(), so they agree on where items start.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header and footer rows. Each header or footer takes a whole row: its
 * first cell holds the view stretched to the grid's width, the other cells of that row stay
 * empty. The last row of items is filled up with empty cells before the footers.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    /**
     * Read live by the wrapper, which gives each entry columns() positions at the start of its
     * range; the add and remove methods notify the wrapper after each change so the grid recounts.
     */
    private final ArrayList<View> headerViews = new ArrayList<View>();
    private final ArrayList<View> footerViews = new ArrayList<View>();
    private ListAdapter originalAdapter;
    private HeaderFooterAdapter wrapperAdapter;
    /**
     * The last count passed to setNumColumns, used by columns() while getNumColumns() still
     * reports no positive value.
     */
    private int numColumns = AUTO_FIT;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        notifyWrapper();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        notifyWrapper();
    }

    public boolean removeFooterView(View view) {
        // The wrapper is notified even when the view was not in the list.
        boolean removed = footerViews.remove(view);
        notifyWrapper();
        return removed;
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    public int getFooterViewCount() {
        return footerViews.size();
    }

    private void notifyWrapper() {
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
        notifyWrapper();
    }

    /**
     * Gives the column count for all position maths, never less than 1. Example: before layout
     * with AUTO_FIT and no explicit count, getNumColumns() is not positive and numColumns is
     * AUTO_FIT, so this returns 1.
     */
    private int columns() {
        int columns = getNumColumns();
        if (columns <= 0) {
            columns = numColumns > 0 ? numColumns : 1;
        }
        return columns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        // A new wrapper is built on each call, and its constructor registers on the adapter stored
        // in the line above; a null adapter leaves no wrapper.
        wrapperAdapter = adapter == null ? null : new HeaderFooterAdapter();
        super.setAdapter(wrapperAdapter);
    }

    /**
     * Hands the listener the position of the item among the original adapter's items, without
     * the header cells.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: 3 columns and 2 headers give 6 header cells, so grid position 8 reaches
                // the listener as item 2.
                listener.onItemClick(parent, view, position - headerViews.size() * columns(), id);
            }
        });
    }

    public ListAdapter getOriginalAdapter() {
        return originalAdapter;
    }

    /**
     * Holds a header or footer view measured to the whole width of the grid.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's inner width. It is 0 before the grid has been measured, and then the
            // width spec handed in by the grid is kept.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell that fills up a row. It takes the height of the cell to its left, so the row,
     * whose height the grid reads from its last cell, is as tall as its first cell.
     */
    private static class FillerView extends View {
        FillerView(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fillers never sit in a row's first column: header and footer rows put their holder
            // there, and item fillers only follow the last item in its row. So the child one index
            // back is the cell to the left in the same row.
            ViewGroup grid = (ViewGroup) getParent();
            View left = grid.getChildAt(grid.indexOfChild(this) - 1);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), left.getMeasuredHeight());
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        /**
         * Relays the original adapter's notices so the grid recounts headers, items, fillers and
         * footers together.
         */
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

        HeaderFooterAdapter() {
            // Needs originalAdapter already set, which setAdapter does before it builds the
            // wrapper.
            originalAdapter.registerDataSetObserver(observer);
        }

        private int itemCells() {
            int count = originalAdapter.getCount();
            int columns = columns();
            // Rounds the item count up to whole rows. Example: 7 items in 3 columns give (7 + 2) /
            // 3 * 3 = 9 cells, so cells 7 and 8 are fillers. With 0 items the result is 0.
            return (count + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            // Example: 2 headers, 1 footer, 7 items and 3 columns give (2 + 1) * 3 + 9 = 18
            // positions.
            return (headerViews.size() + footerViews.size()) * columns() + itemCells();
        }

        @Override
        public Object getItem(int position) {
            // Header, filler and footer positions fall outside 0..count-1 and return null.
            int item = position - headerViews.size() * columns();
            if (item >= 0 && item < originalAdapter.getCount()) {
                return originalAdapter.getItem(item);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            int item = position - headerViews.size() * columns();
            if (item >= 0 && item < originalAdapter.getCount()) {
                return originalAdapter.getItemId(item);
            }
            return -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header, filler and footer cells are disabled through isEnabled, so not every
            // position can be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int item = position - headerViews.size() * columns();
            return item >= 0 && item < originalAdapter.getCount() && originalAdapter.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            // One more type than the original adapter reports.
            return originalAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int item = position - headerViews.size() * columns();
            if (item >= 0 && item < originalAdapter.getCount()) {
                return originalAdapter.getItemViewType(item);
            }
            // IGNORE_ITEM_VIEW_TYPE keeps the grid from recycling header holders and fillers, so
            // they are never passed back as convertView for an item.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int columns = columns();
            int headerCells = headerViews.size() * columns;
            // Example with 3 columns: position 4 gives header 4 / 3 = 1, and 4 % 3 = 1 is not the
            // first column, so a filler is returned.
            if (position < headerCells) {
                return rowView(headerViews.get(position / columns), position % columns == 0, parent);
            }
            int item = position - headerCells;
            if (item < originalAdapter.getCount()) {
                return originalAdapter.getView(item, convertView, parent);
            }
            // Example with 3 columns, 2 headers and 7 items: position 13 gives item 7, which is
            // past the 7 items but under 9 cells, so it is a filler.
            if (item < itemCells()) {
                return new FillerView(parent.getContext());
            }
            // Example from the same numbers: position 15 gives item 9, offset 0 into the footers,
            // so footer 0's holder; position 16 gives offset 1, so a filler.
            int footer = (item - itemCells()) / columns;
            return rowView(footerViews.get(footer), (item - itemCells()) % columns == 0, parent);
        }

        private View rowView(View view, boolean first, ViewGroup parent) {
            if (!first) {
                return new FillerView(parent.getContext());
            }
            // The view is already in its holder, so that holder is returned again instead of
            // wrapping the view a second time.
            if (view.getParent() instanceof FullWidthLayout) {
                return (View) view.getParent();
            }
            // An Android view can have only one parent, so the view is taken out of any other
            // parent before it goes into a new holder.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            FullWidthLayout holder = new FullWidthLayout(parent.getContext());
            holder.addView(view);
            return holder;
        }
    }
}
