/*
 * Builds the rows of a list of recommended live sessions: a round cover image, the session name,
 * the teacher name and the category. Storage of the items and getItem come from DataListAdapter,
 * so this class only inflates and binds rows. Views are recycled through a holder kept in the view
 * tag.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.widget.RoundImageView;

public class LiveShareAdapter extends DataListAdapter<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before any view work; the typed getItem of DataListAdapter returns the bean without
        // a cast.
        GetLiveRecommedListData.LiveRecommedListData.LiveListBean item = getItem(position);
        LiveShareViewHolder holder = null;
        if (convertView != null) {
            holder = (LiveShareViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.select_live_share_item, null);
            holder = new LiveShareViewHolder(convertView);
            convertView.setTag(holder);
        }
        // Any exception from the image fetch is printed and swallowed, so the text fields are
        // still bound.
        try {
            ImageFetcher.getInstance().fetchImage(holder.avatar, item.cover, -1, -1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first row shows the top view. Both branches set visibility, because a recycled
        // view may still hold the other state.
        if (position == 0) {
            holder.topView.setVisibility(View.VISIBLE);
        } else {
            holder.topView.setVisibility(View.GONE);
        }
        holder.liveName.setText(item.name);
        holder.teacherName.setText(item.teacherName);
        holder.categoryName.setText(item.categoryName);
        return convertView;
    }

    public static class LiveShareViewHolder {
        public View topView;
        public TextView liveName;
        public TextView teacherName;
        public TextView categoryName;
        public RoundImageView avatar;

        /**
         * The view lookups run once for each inflated view and are reused on every later bind.
         */
        public LiveShareViewHolder(View rootView) {
            topView = rootView.findViewById(R.id.slsi_top_view);
            liveName = (TextView) rootView.findViewById(R.id.slsi_tv_live_name);
            teacherName = (TextView) rootView.findViewById(R.id.slsi_tv_teacher_name);
            categoryName = (TextView) rootView.findViewById(R.id.slsi_tv_category);
            avatar = (RoundImageView) rootView.findViewById(R.id.slsi_riv_avatar);
        }

    }

}
