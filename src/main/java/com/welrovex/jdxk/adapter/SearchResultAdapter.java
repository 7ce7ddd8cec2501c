/*
 * Draws a mixed search result list made of section titles (SearchListTitle) and Course rows, with
 * items and count coming from DataListAdapter. There are two view types, and each view keeps its
 * holder in a tag stored under a key for its type. A recycled view built for the other type has no
 * holder under that key, so a new view is inflated. A course row indents its divider when the next
 * item is also a course and draws it full width otherwise.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.SearchListTitle;
import com.welrovex.jdxk.utils.CommonUtils;

public class SearchResultAdapter extends DataListAdapter<Object> {
    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        // Objects that are neither Course nor SearchListTitle also map to type 0.
        if (obj instanceof Course) {
            return 0;
        } else if (obj instanceof SearchListTitle) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, so the list keeps a
        // separate recycle pool for titles and for courses.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        Object obj = getItem(position);
        SearchItemViewHolder holder = null;
        // holder is stored under a per-view-type tag key
        if (convertView == null || convertView.getTag(2130837882 + itemType) == null) {
            // Reached when there is no view, or the view was built for the other type and so has
            // no holder under this type's key.
            holder = new SearchItemViewHolder();
            if (itemType == 1) {
                convertView = View.inflate(parent.getContext(), R.layout.trystudyadapter_item_title, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tit_tv_ablum_name);
                holder.viewCountView = (TextView) convertView.findViewById(R.id.tit_tv_renqi);
            } else if (itemType == 0) {
                convertView = View.inflate(parent.getContext(), R.layout.trystudyadapter_item_course, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tic_course_name);
                holder.dividerView = convertView.findViewById(R.id.tic_divide);
            }

            convertView.setTag(2130837882 + itemType, holder);
        } else {
            holder = (SearchItemViewHolder) convertView.getTag(2130837882 + itemType);
        }

        if (itemType == 1) {
            SearchListTitle title = (SearchListTitle) obj;
            holder.titleView.setText(title.title);
            holder.viewCountView.setText("人气" + title.viewCount);
        } else if (itemType == 0) {
            Course course = (Course) obj;
            holder.nameView.setText(course.name);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
            // Example: if positions 3 and 4 are both courses, row 3's divider starts 20dp in. If
            // position 4 is a title, or row 3 is the last item, the divider is flush.
            if (position < getCount() - 1 && itemType == getItemViewType(position + 1)) {
                params.leftMargin = CommonUtils.dpToPx(20.0F);
            } else {
                params.leftMargin = 0;
            }
            // The same params object is set back so the new margin is applied. Both branches
            // assign the margin, so a recycled row never keeps an old indent.
            holder.dividerView.setLayoutParams(params);

        }

        return convertView;
    }

    private static class SearchItemViewHolder {
        public TextView nameView;
        public TextView viewCountView;
        public TextView titleView;
        public View dividerView;
    }
}
