/*
 * Binds live-stream recommendation cards in a RecyclerView on top of RecyclerDataAdapter, which
 * supplies the items through getItem. Each card shows a cover, the title, and either the teacher
 * name or a label for streams the stored user created. It also has a live or upcoming/ended status
 * area and a joined badge. LiveRecommendViewHolder looks up the child views once, when the holder
 * is created.
 */
package com.welrovex.jdxk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

public class LiveRecommendAdapter2 extends RecyclerDataAdapter<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> {

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout attributes on the item layout's root are not
        // applied by the inflater.
        View view = View.inflate(parent.getContext(), R.layout.chice_live_recommend_item, null);
        return new LiveRecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        LiveRecommendViewHolder viewHolder = (LiveRecommendViewHolder) holder;
        final GetLiveRecommedListData.LiveRecommedListData.LiveListBean item = getItem(position);


        // Reads the stored uid, -1 when none is stored; it is compared with item.creatorId below.
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);//获取当前用户

        try {
            // The cover URL gets a width of 60 dp in pixels and is stored on the view under
            // R.id.recycle_image before fetchRecycledImage runs with avatar_default passed along.
            String icon = BitmapUtils.addImageWidthParam(item.cover, CommonUtils.dpToPx(60));
            viewHolder.avatarView.setTag(R.id.recycle_image, icon);
            ImageFetcher.getInstance().fetchRecycledImage(viewHolder.avatarView, icon, CommonUtils.dpToPx(60), R.drawable.avatar_default, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        viewHolder.liveNameView.setText(item.name);//设置直播标题
        // Streams created by the stored user show 我发起的直播 instead of the teacher name.
        if (item.creatorId == uid) {
            viewHolder.teacherNameView.setText("我发起的直播");
        } else {
            viewHolder.teacherNameView.setText(item.teacherName);
        }
        // Only live_end and live_ing are matched, ignoring case; any other value from getLiveState
        // is shown as is in leftTextView next to the HH:mm start time.
        String state = CalendarUtils.getLiveState(item.startTime, item.endTime);
        // Each branch sets the live badge and the status layout both ways, so a recycled holder
        // does not keep the previous item's state.
        if ("live_end".equalsIgnoreCase(state)) {//直播已结束
            viewHolder.liveIngView.setVisibility(View.GONE);
            viewHolder.noStartLayout.setVisibility(View.VISIBLE);
            viewHolder.leftTextView.setVisibility(View.GONE);
            viewHolder.rightTextView.setText("直播已结束");
        } else if ("live_ing".equalsIgnoreCase(state)) {//正在直播
            viewHolder.liveIngView.setVisibility(View.VISIBLE);
            viewHolder.noStartLayout.setVisibility(View.GONE);
        } else {//即将开播
            viewHolder.liveIngView.setVisibility(View.GONE);
            viewHolder.noStartLayout.setVisibility(View.VISIBLE);
            viewHolder.leftTextView.setVisibility(View.VISIBLE);
            viewHolder.leftTextView.setText(state);
            viewHolder.rightTextView.setText(CalendarUtils.formatTime(item.startTime, "HH:mm"));
        }


        // Only isMember == 1 shows the joined badge; any other value hides it.
        if (item.isMember == 1) {//已加入
            viewHolder.signedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.signedView.setVisibility(View.GONE);
        }
    }

    public static class LiveRecommendViewHolder extends RecyclerView.ViewHolder {

        public TextView liveIngView, liveNameView, teacherNameView, leftTextView, rightTextView;
        public RelativeLayout noStartLayout;
        public RoundedImageView avatarView, signedView;


        public LiveRecommendViewHolder(View itemView) {
            super(itemView);
            liveIngView = (TextView) itemView.findViewById(R.id.clri_tv_live_ing);
            liveNameView = (TextView) itemView.findViewById(R.id.riv_tv_live_name);
            teacherNameView = (TextView) itemView.findViewById(R.id.riv_teacher_name);
            leftTextView = (TextView) itemView.findViewById(R.id.tv_rl_textview_left);
            rightTextView = (TextView) itemView.findViewById(R.id.tv_rl_textview_right);
            noStartLayout = (RelativeLayout) itemView.findViewById(R.id.clri_rl_live_nostart);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.riv_avatar);
            signedView = (RoundedImageView) itemView.findViewById(R.id.riv_rounded_signed);

        }
    }
}
