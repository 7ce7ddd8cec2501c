/*
 * Plain row adapter over the base class's category list. Each row shows a category name, drawn in
 * selectedColor when its index equals selectedPosition and in normalColor otherwise. Clicks pass
 * the row's index to the listener.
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

public class FillExpandAdapter extends ExpandCategoryAdapter {

    public FillExpandAdapter(Context context, List<Category> groups) {
        super(context, groups);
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
        FillViewHolder holder = null;
        // A new row is inflated and its TextView looked up only when no recycled view is given;
        // recycled views carry their holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_fill_expand_choose,
                    null);
            holder = new FillViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_category_name);
            view.setTag(holder);
        } else {
            holder = (FillViewHolder) view.getTag();
        }

        Category category = items.get(position);
        holder.nameView.setText(category.name);

        // The color is set in both branches because a recycled row may still show the color of the
        // row it last displayed.
        if (selectedPosition == position) {
            holder.nameView.setTextColor(selectedColor);
        } else {
            holder.nameView.setTextColor(normalColor);
        }

        if (itemClickListener != null) {
            // The handler is rebuilt on each bind so that it captures this row's position, not the
            // position the recycled view was first made for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, position);
                }
            });
        }

        return view;
    }

    private class FillViewHolder {
        TextView nameView;
    }

}
