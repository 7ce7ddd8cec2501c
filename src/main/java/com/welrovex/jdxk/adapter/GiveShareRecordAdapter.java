/*
 * Fills one row of the gift-share history list, showing either an album cover or a live cover
 * according to the record type, the course and teacher names, the share time and a status line.
 * Rows are reused through a tagged view holder, so every field whose state differs between records
 * is set again on each bind.
 */
package com.welrovex.jdxk.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.Calendar;

public class GiveShareRecordAdapter extends DataListAdapter<GetGiveShareRecordListData.GiveShareRecordListData.DataBean> {


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GetGiveShareRecordListData.GiveShareRecordListData.DataBean item = getItem(position);
        GiveShareRecordViewHolder viewHolder;
        if (null != convertView) {
            viewHolder = (GiveShareRecordViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.give_share_activity_item, null);
            convertView.setTag((viewHolder = new GiveShareRecordViewHolder(convertView)));
        }
        // Only the first row shows the top spacer view; the others hide it, because a recycled row
        // may come from position 0.
        if(position == 0){
            viewHolder.topView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.topView.setVisibility(View.GONE);
        }

        // Type 1 shows the square album cover and type 2 the rounded live cover; any other type
        // leaves both covers as the recycled row had them.
        if (item.type == 1) {
            viewHolder.liveCover.setVisibility(View.GONE);
            viewHolder.albumCover.setVisibility(View.VISIBLE);
            try {
                // The cover URL is requested at 60 dp width; a load failure is printed and the row
                // is still bound.
                ImageFetcher3.getInstance().fetchImage(viewHolder.albumCover,
                        BitmapUtils.addImageWidthParam(item.cover, CommonUtils.dpToPx(60.0F)),
                        CommonUtils.dpToPx(60.0F), -1, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (item.type == 2) {
            viewHolder.liveCover.setVisibility(View.VISIBLE);
            viewHolder.albumCover.setVisibility(View.GONE);
            try {
                ImageFetcher3.getInstance().fetchImage(viewHolder.liveCover,
                        BitmapUtils.addImageWidthParam(item.cover, CommonUtils.dpToPx(60.0F)),
                        CommonUtils.dpToPx(60.0F), -1, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        viewHolder.liveName.setText(item.name);
        viewHolder.teacherName.setText(item.teacherName);
        viewHolder.shareTime.setText(CalendarUtils.getRelativeTime(item.createTime));
        // A positive count shows in green, for example count 3 gives "赠出3本"; otherwise the text is
        // grey and states whether the record has expired.
        if(item.count > 0){
            viewHolder.shareCount.setTextColor(Color.parseColor("#00cc00"));
            viewHolder.shareCount.setText("赠出" + item.count + "本");
        } else {
            // The current time in milliseconds is compared with expireDate, and only a time
            // strictly past it counts as expired.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            viewHolder.shareCount.setTextColor(Color.parseColor("#9B9B9B"));
            if(currentTime > item.expireDate){
                viewHolder.shareCount.setText("未赠出已过期");
            } else {
                viewHolder.shareCount.setText("未赠出");
            }
        }

        return convertView;
    }

    /**
     * Caches the child views of give_share_activity_item; both cover views are kept because each
     * row shows one of them.
     */
    public static class GiveShareRecordViewHolder{
        public View topView;
        public TextView liveName;
        public TextView teacherName;
        public TextView shareCount;
        public TextView shareTime;
        public RoundedImageView liveCover;
        public ImageView albumCover;

        public GiveShareRecordViewHolder(View view){
            topView = view.findViewById(R.id.gsai_top_view);

            liveName = (TextView)view.findViewById(R.id.gsai_tv_live_name);
            teacherName = (TextView)view.findViewById(R.id.gsai_tv_teacher_name);
            shareCount = (TextView)view.findViewById(R.id.gsai_tv_share_count);
            shareTime = (TextView)view.findViewById(R.id.gsai_tv_share_time);
            liveCover = (RoundedImageView)view.findViewById(R.id.gsai_live_cover);
            albumCover = (ImageView)view.findViewById(R.id.gsai_iv_album_cover);
        }
    }

}
