/*
 * Generic RecyclerView adapter over an internal list, where subclasses create the view holders.
 * onCreateViewHolder stores each holder as its item view's tag and attaches two shared handlers,
 * which initHandlers builds once in the constructor. On a tap, a handler reads the tag back, takes
 * the holder's current adapter position and ignores rows at NO_POSITION. Otherwise it forwards the
 * position and item id to the registered listener, if one is set.
 */
package com.welrovex.jdxk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerDataAdapter <T> extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        public void onItemClick(int position, long itemId);
    }

    private List<T> items;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private ItemClickHandler clickHandler;
    private ItemLongClickHandler longClickHandler;

    public RecyclerDataAdapter() {
        if (items == null) {
            items = new ArrayList<>();
        }
        initHandlers();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = createItemViewHolder(parent, viewType);
        if (null != holder) {
            // The shared handlers recover the holder only through this tag, so a view without it
            // cannot be resolved to a row.
            holder.itemView.setTag(holder);
            holder.itemView.setOnLongClickListener(longClickHandler);
            holder.itemView.setOnClickListener(clickHandler);
        }
        return holder;
    }

    public final void addItems(List<T> items1) {
        if (null != items1) {
            // Example: with 3 rows, adding 2 gives notifyItemRangeInserted(3, 2), so only the new
            // rows are bound instead of the whole list.
            int start = items.size();
            items.addAll(items1);
            notifyItemRangeInserted(start, items1.size());
        }
    }

    public final T getItem(int index) {
        // Unlike DataListAdapter.getItem there is no range check, so the index must be within
        // 0..getItemCount()-1.
        return items.get(index);
    }

    public final void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    private void initHandlers() {
        clickHandler = new ItemClickHandler() {
            @Override
            public void onItemClick(int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, id);
                }
            }
        };
        longClickHandler = new ItemLongClickHandler() {
            @Override
            public boolean onItemLongClick(int position, long id) {
                // Returns true only when a listener exists; returning false leaves the long press
                // unconsumed, so the view still treats it as a normal click.
                boolean handled = false;
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(position, id);
                    handled = true;
                }
                return handled;
            }
        };
    }

    public static abstract class ItemClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
            int position = holder.getAdapterPosition();
            // NO_POSITION appears when the row has been removed or the data changed before the
            // next layout, so no stale index is reported.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            onItemClick(position, holder.getItemId());
        }

        public abstract void onItemClick(int position, long id);
    }

    public static abstract class ItemLongClickHandler implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            return onItemLongClick(position, holder.getItemId());
        }

        public abstract boolean onItemLongClick(int position, long id);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, long id);
    }
}
