/*
 * Shows the page ranges of ChooseSortPopup as bordered text cells, with a blue border on the
 * selected position and a grey one elsewhere. Items come from DataListAdapter through getItem.
 */
package com.welrovex.jdxk.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.ChooseSortPopup;

public class SortChoiceAdapter extends DataListAdapter<ChooseSortPopup.PageRange> {

    /**
     * -1 matches no position, so no cell is highlighted; assigning the public field directly skips
     * the redraw that setSelectedIndex triggers.
     */
    public int selectedIndex = -1;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChooseSortPopup.PageRange item = getItem(position);
        SortViewHolder viewHolder = null;
       if(convertView != null){
           viewHolder = (SortViewHolder) convertView.getTag();
       } else {
           convertView = View.inflate(parent.getContext(), R.layout.choose_sort_item, null);
           viewHolder = new SortViewHolder(convertView);
           convertView.setTag(viewHolder);
       }

        // Both branches build a new white rounded background with a 1 dp stroke, so a recycled
        // cell never keeps the previous highlight.
        if (position == selectedIndex) {
            GradientDrawable gd = CommonUtils.createRoundedBackground("#ffffff", 2);
            gd.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#0096ff"));
            viewHolder.textView.setBackgroundDrawable(gd);
        } else {
            GradientDrawable gd = CommonUtils.createRoundedBackground("#ffffff", 2);
            gd.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#e6e6e6"));
            viewHolder.textView.setBackgroundDrawable(gd);
        }

        // A range of 1 to 20 shows "1 - 20"; 5 to 5 shows just "5".
        if (item.start != item.end) {
            viewHolder.textView.setText(item.start + " - " + item.end);
        } else {
            viewHolder.textView.setText(String.valueOf(item.end));
        }
        return convertView;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.notifyDataSetChanged();
    }

    public static class SortViewHolder{
        public TextView textView;

        public SortViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.csi_tv);
        }
    }
}
