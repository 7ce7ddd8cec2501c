/*
 * Fills one row of a share's detail list with the recipient's avatar, nickname and relative share
 * time, reusing row views through a tagged view holder.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

public class GiveShareDetailAdapter extends DataListAdapter<GetGiveShareRecordListData.GiveShareRecordListData.DataBean.RecordsBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GetGiveShareRecordListData.GiveShareRecordListData.DataBean.RecordsBean item = getItem(position);
        GiveShareDetailViewHolder viewHolder;
        // Recycled rows carry their holder in the tag, so findViewById runs only when a row is
        // first inflated.
        if(null != convertView){
            viewHolder = (GiveShareDetailViewHolder)convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.give_share_detail_item, null);
            convertView.setTag((viewHolder = new GiveShareDetailViewHolder(convertView)));
        }

        // The avatar URL is given a 30 dp width parameter to match the view; a failure is printed
        // and the text fields are still filled.
        try{
            ImageFetcher3.getInstance().fetchImage(viewHolder.avatar,
                    BitmapUtils.addImageWidthParam(item.avatar, CommonUtils.dpToPx(30.0F)),
                    CommonUtils.dpToPx(30.0F), -1, false);
        }catch (Exception e){
            e.printStackTrace();
        }

        viewHolder.userName.setText(item.nick);
        // createTime is shown relative to now rather than as a date.
        viewHolder.shareTime.setText(CalendarUtils.getRelativeTime(item.createTime));

        return convertView;
    }

    /**
     * Caches the three child views of give_share_detail_item.
     */
    public static class GiveShareDetailViewHolder{
        public TextView userName;
        public TextView shareTime;
        public RoundedImageView avatar;

        public GiveShareDetailViewHolder(View view){
            userName = (TextView)view.findViewById(R.id.gsdi_tv_user_name);
            shareTime = (TextView)view.findViewById(R.id.gsdi_tv_share_time);
            avatar = (RoundedImageView)view.findViewById(R.id.gsdi_live_cover);
        }
    }

}
