/*
 * Adapter for the second category column, which lists the children of a first-column item. Rows
 * show the category name, highlighted when their index equals selectedPosition, and clicks pass
 * the row index to the listener. Apart from its row layout, it differs from the base class only in
 * taking normalColor from a color resource.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;

import java.util.List;

/**
 * 第二级 Adapter
 */
public class SecondColumnAdapter extends ExpandCategoryAdapter {

    public SecondColumnAdapter(Context context, List<Category> groups) {
        super(context, groups);
        // This runs after super, so it replaces the black default set by the base class.
        normalColor = context.getResources().getColor(R.color.text_black);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SecondViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_second_expand_choose,
                    null);
            holder = new SecondViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_category_name);
            view.setTag(holder);
        } else {
            holder = (SecondViewHolder) view.getTag();
        }

        Category category = items.get(position);
        holder.nameView.setText(category.name);

        // Both branches set the color because recycled rows keep the color they last had.
        if (selectedPosition == position) {
            holder.nameView.setTextColor(selectedColor);
        } else {
            holder.nameView.setTextColor(normalColor);
        }

        if (itemClickListener != null) {
            // The handler is rebuilt on each bind so it captures this row's position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, position);
                }
            });
        }

        return view;
    }

    private class SecondViewHolder {
        TextView nameView;
    }

}
