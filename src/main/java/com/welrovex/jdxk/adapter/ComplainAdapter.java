/*
 * Shows complaint reason strings as rows with a check box, where at most one row is checked: the
 * one whose index equals selectedPosition. getView reuses recycled rows through a
 * ComplainViewHolder kept in the view's tag. setSelectedPosition changes the choice and asks the
 * list to redraw, so each visible row checks its box against the new position.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class ComplainAdapter extends DataListAdapter<String>{

    /**
     * -1 matches no row index, so no box is checked until a position is chosen.
     */
    public int selectedPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String complain = getItem(position);
        ComplainViewHolder holder = null;
        if (convertView != null) {
            holder = (ComplainViewHolder) convertView.getTag();
        }else {
            convertView = View.inflate(parent.getContext(), R.layout.complain_adapter_item,null);
            holder = new ComplainViewHolder(convertView);
            convertView.setTag(holder);
        }

        // Only the last row hides its divider, so the list does not end with a separator line
        // below the final reason.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        if (selectedPosition == position) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.content.setText(complain);
        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public static class ComplainViewHolder {
        public TextView content;
        public CheckBox checkBox;
        public View divider;

        public ComplainViewHolder(View itemView) {
            content = (TextView) itemView.findViewById(R.id.cai_tv_complain);
            checkBox = (CheckBox) itemView.findViewById(R.id.cai_cb_complain);
            divider = itemView.findViewById(R.id.cai_view_select);
        }
    }
}
