/*
 * Adapter for the top-level category column, drawing each row as selected or not by comparing its
 * index with selectedPosition. The selected row gets selectedBackground, the highlight text color
 * and the blue arrow, and its selection layout is shown. Its top and bottom lines are hidden at
 * the list's ends, and its dividers are hidden. Other rows get normalBackground and the gray
 * arrow, and show a divider except the row just above the selected one. The arrow is visible only
 * for categories with children, and the name width is capped once per adapter from the screen
 * size.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.List;

/**
 * 第一级 Adapter
 */
public class FirstColumnAdapter extends ExpandCategoryAdapter {

    public int selectedBackground = Color.WHITE;//选中颜色
    public int normalBackground = Color.parseColor("#F6F6F6");//常见背景

    /**
     * A quarter of the first value from CommonUtils.getScreenSizeFromApp(); for example, 1080
     * gives 270.
     */
    private int maxNameWidth = 0;

    public FirstColumnAdapter(Context context, List<Category> groups) {
        super(context, groups);
        maxNameWidth = CommonUtils.getScreenSizeFromApp()[0] / 4;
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
        FirstViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_first_expand_choose,
                    null);
            holder = new FirstViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_category_name);
            // Applied only when a row is inflated; recycled rows already carry the cap.
            holder.nameView.setMaxWidth(maxNameWidth);
            holder.rightDivider = (ImageView) view.findViewById(R.id.image_divider_right);
            holder.divider = (ImageView) view.findViewById(R.id.image_divider);
            holder.arrowView = (ImageView) view.findViewById(R.id.image_right);
            holder.selectLayout = (RelativeLayout) view.findViewById(R.id.layout_select);
            holder.topLine = (ImageView) view.findViewById(R.id.select_top_line);
            holder.bottomLine = (ImageView) view.findViewById(R.id.select_bottom_line);
            view.setTag(holder);
        } else {
            holder = (FirstViewHolder) view.getTag();
        }

        Category category = items.get(position);
        holder.nameView.setText(category.name);

        // Each branch sets the views it manages, because a recycled row may last have been drawn
        // in the other state.
        if (selectedPosition == position) {
            view.setBackgroundColor(selectedBackground);
            holder.nameView.setTextColor(selectedColor);
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.arrowView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.fca_to_right));
            holder.divider.setVisibility(View.GONE);
            holder.rightDivider.setVisibility(View.GONE);
            // The top line is hidden on the first row and the bottom line on the last. With 5
            // items, selecting index 4 shows the top line only.
            if (position == 0) {
                holder.topLine.setVisibility(View.GONE);
            } else {
                holder.topLine.setVisibility(View.VISIBLE);
            }
            if (position == getCount() - 1) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
        } else {
            view.setBackgroundColor(normalBackground);
            holder.nameView.setTextColor(normalColor);
            holder.selectLayout.setVisibility(View.GONE);
            holder.arrowView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.fca_to_right_gray));
            holder.rightDivider.setVisibility(View.VISIBLE);
            // The row directly above the selection hides its divider, so selectedPosition 3 hides
            // it on index 2. With selectedPosition -1, no index equals -2, so every row shows its
            // divider.
            if (selectedPosition - 1 == position) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

//        判断是否有子栏目 有的话显示向右箭头
        if (category.getChildren()!=null && category.getChildren().size()>0) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }

        if (itemClickListener != null) {
            // A new handler is made on each bind so it reports this row's position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, position);
                }
            });
        }

        return view;
    }

    private class FirstViewHolder {
        TextView nameView;
        ImageView rightDivider;
        ImageView divider;
        ImageView arrowView;
        RelativeLayout selectLayout;
        ImageView topLine;
        ImageView bottomLine;
    }

}
