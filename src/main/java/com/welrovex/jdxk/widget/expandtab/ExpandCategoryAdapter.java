/*
 * Base list adapter that keeps its own copy of a Category list along with the selection state that
 * subclasses read when drawing rows: the index, the item, the two text colors and the click
 * listener. Subclasses supply the count and the row views. Callers change the highlight with
 * setSelection, which does not redraw, or with setSelectionAndNotify, which does. replaceItems
 * swaps the contents in place.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;

import com.welrovex.jdxk.bean.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用Adapter
 */
public abstract class ExpandCategoryAdapter extends BaseAdapter {
    public List<Category> items;
    public Context context;

    public Category selectedCategory;

    /**
     * -1 means no row is highlighted; subclasses compare each row's index against this value.
     */
    public int selectedPosition = -1;//选中的位置

    public ItemClickListener itemClickListener;

    public int selectedColor = Color.parseColor("#0096FF");//选中文字的颜色

    public int normalColor = Color.BLACK;//未选中文字的颜色

    public ExpandCategoryAdapter(Context context, List<Category> groups) {
        this.context = context;
        // The list is copied so that replaceItems can clear and refill it without touching the
        // caller's list; groups must not be null.
        items = new ArrayList<>();
        items.addAll(groups);
    }

    /**
     * The index is stored even when it is out of range, and nothing is redrawn. selectedCategory
     * changes only for a valid index, so it may still hold an earlier item.
     */
    public void setSelection(int position) {
        selectedPosition = position;
        if (items != null && position < items.size() && position >= 0) {
            selectedCategory = items.get(position);
        }
    }

    /**
     * Indexes at or past the list size are ignored. A negative index such as -1 clears the
     * highlight but leaves selectedCategory as it was.
     */
    public void setSelectionAndNotify(int position) {
        if (items != null && position < items.size()) {
            this.selectedPosition = position;
            if (position >= 0) {
                selectedCategory = items.get(position);
            }
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Passing null empties the list. selectedPosition is not reset, so it may point past the new
     * end.
     */
    public void replaceItems(List<Category> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
