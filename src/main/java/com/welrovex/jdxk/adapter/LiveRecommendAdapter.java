/*
 * Binds live-course rows for the recommended tab. Each call reuses or inflates a row and fills in
 * the cover, title, teacher, member count, price, start time and category. It then sets the status
 * area from CalendarUtils.getLiveState. Member count and price come from LiveListManager's group
 * info for the item's groupId when it exists, and from the item otherwise. Items appear in the
 * order given, and no divider marks where ended courses begin.
 */
package com.welrovex.jdxk.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

/**
 * 直播列表（推荐tab）Adapter
 */
public class LiveRecommendAdapter extends DataListAdapter<LiveListBean> {

    @Override
    public View getView(int positon, View view, ViewGroup parent) {
        final LiveListBean item = getItem(positon);
        // When group info exists, it overrides the item's own member count and price below.
        LiveListManager.GroupInfo2 groupInfo = LiveListManager.getInstance().getGroupInfo(item.groupId);
        LiveItemHolder holder;
        // Rows are recycled: a reused view carries its holder as a tag, and only a freshly
        // inflated view builds one.
        if (view != null) {
            holder = (LiveItemHolder) view.getTag();
        } else {
            view = View.inflate(parent.getContext(), R.layout.relative_live_list_item, null);
            holder = new LiveItemHolder(view);
            view.setTag(holder);
        }
        // Only the first row shows the header layout. Every row sets the visibility so a recycled
        // row does not keep it.
        if (positon == 0) {
            holder.showRootLayout.setVisibility(View.VISIBLE);
        } else {
            holder.showRootLayout.setVisibility(View.GONE);
        }

        // Image loading errors are caught and printed so the rest of the row still binds.
        try {
            ImageFetcher.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(item.cover, CommonUtils.dpToPx(40f)), CommonUtils.dpToPx(40f), -1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.titleView.setText(item.name);


        int memberCount = groupInfo == null ? item.memberCount : groupInfo.memberCount;
        // Separators work as follows: the teacher name ends with " ·" and the count starts with a
        // space, giving "Name ·" then " 12人报名 ·". With no teacher name, the count text stands
        // alone.
        holder.teacherView.setText(TextUtils.isEmpty(item.teacherName) ? "" : item.teacherName + " ·");
        holder.signCountView.setText(" " + memberCount + "人报名 ·");

        // Price is divided by 100 before formatting, so a stored 1990 is passed as 19.9. A zero or
        // negative price shows 免费 (free).
        float price = groupInfo == null ? item.price : groupInfo.price;
        if (price <= 0) {
            holder.priceView.setText("免费");
        } else {
            holder.priceView.setText("￥" + CommonUtils.formatTwoDecimals(price / 100f));
        }
        holder.liveTimeView.setText(CalendarUtils.formatTime(item.startTime, "MM-dd HH:mm"));
        holder.categoryView.setText(item.categoryName);
        //判断直播当前状态
        String liveState = CalendarUtils.getLiveState(item.startTime, item.endTime);
        // Ended rows show the ended status text and hide both the live badge and the start marker.
        if ("live_end".equalsIgnoreCase(liveState)) {
            holder.diffRootLayout.setVisibility(View.VISIBLE);
            holder.liveIngView.setVisibility(View.GONE);
            holder.startSkView.setVisibility(View.GONE);
            holder.diffDayView.setTextColor(Color.parseColor("#9B9B9B"));
            holder.diffDayView.setText("直播已结束");
        } else if ("live_ing".equalsIgnoreCase(liveState)) {
            holder.diffRootLayout.setVisibility(View.GONE);
            holder.liveIngView.setVisibility(View.VISIBLE);
        } else {
            holder.diffRootLayout.setVisibility(View.VISIBLE);
            holder.liveIngView.setVisibility(View.GONE);
            holder.startSkView.setVisibility(View.VISIBLE);
            holder.diffDayView.setTextColor(Color.parseColor("#0096FF"));
            holder.diffDayView.setText(liveState);
        }
        return view;
    }

    /**
     * Caches the views found by the relative-list ids; getView never changes the visibility of
     * endShowLayout.
     */
    public static class LiveItemHolder {
        public TextView titleView;// 标题
        public TextView teacherView;// 老师
        public TextView signCountView;// 报名人数
        public TextView priceView;// 价格
        public TextView startSkView;
        public TextView liveTimeView;// 直播时间
        public TextView categoryView;// 分类
        public TextView liveIngView;// 正在直播
        public TextView diffDayView;// xx天后直播
        public RoundedImageView avatarView;// 头像
        public RoundImageView smallAvatarView;// 小头像
        public LinearLayout diffRootLayout;// N天后直播
        public LinearLayout showRootLayout;// 正在直播/已结束
        public RelativeLayout endShowLayout;//已经结束的直播显示

        public LiveItemHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.rlli_tv_live_title);
            this.teacherView = (TextView) view.findViewById(R.id.rlli_tv_teachname);
            this.signCountView = (TextView) view.findViewById(R.id.rlli_tv_signcount);
            this.priceView = (TextView) view.findViewById(R.id.rlli_tv_price);
            this.startSkView = (TextView) view.findViewById(R.id.rlli_tv_start_sk);
            this.liveTimeView = (TextView) view.findViewById(R.id.rlli_tv_live_time);
            this.categoryView = (TextView) view.findViewById(R.id.rlli_tv_categroy);
            this.liveIngView = (TextView) view.findViewById(R.id.rlli_tv_live_ing);
            this.diffDayView = (TextView) view.findViewById(R.id.rlli_tv_diffday);
            this.avatarView = (RoundedImageView) view.findViewById(R.id.rlli_riv_avatar);
            this.smallAvatarView = (RoundImageView) view.findViewById(R.id.rlli_riv_small);
            this.diffRootLayout = (LinearLayout) view.findViewById(R.id.rlli_ll_diff_root);
            this.showRootLayout = (LinearLayout) view.findViewById(R.id.rlli_ll_show_root);
            this.endShowLayout = (RelativeLayout) view.findViewById(R.id.rlli_rl_endshow);
        }
    }
}
