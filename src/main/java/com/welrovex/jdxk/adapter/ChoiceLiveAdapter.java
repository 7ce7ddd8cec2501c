/*
 * Binds live-course rows for the choice tab, whose items are kept in two blocks: courses that have
 * not ended come first and ended ones after. addItems and resortList both go through sortLiveList,
 * which recomputes each item's state with CalendarUtils.getLiveState and rebuilds the order.
 * getView relies on that order to draw a divider only on the first ended row, by comparing each
 * item's state with the state of the item before it. Member count and price come from
 * LiveListManager's group info when it has an entry for the item's groupId, and from the item
 * itself otherwise.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 直播列表（精选tab）Adapter
 */
public class ChoiceLiveAdapter extends DataListAdapter<LiveListBean> {
    /**
     * Fills one row from the item at this position, then sets the status area from the item's live
     * state.
     */
    @Override
    public View getView(int positon, View view, ViewGroup parent) {
        final LiveListBean item = getItem(positon);
        // The previous item is read so the ended branch can tell whether this row starts the ended
        // block. A null previous item is treated below as the start of that block.
        final LiveListBean preItem = getItem(positon - 1);
        // When group info exists, it overrides the item's own member count and price below.
        LiveListManager.GroupInfo2 groupInfo = LiveListManager.getInstance().getGroupInfo(item.groupId);
        ChoiceLiveItemHolder holder;
        // Rows are recycled, so a reused view already carries its holder as a tag and only a
        // freshly inflated view builds a new one. Each visibility below is set on every call so a
        // recycled row does not keep the previous item's look.
        if (view != null) {
            holder = (ChoiceLiveItemHolder) view.getTag();
        } else {
            view = View.inflate(parent.getContext(), R.layout.choice_live_list_item, null);
            holder = new ChoiceLiveItemHolder(view);
            view.setTag(holder);
        }
        // Position 0 shows the header layout by default, and the ended branch below may override
        // this.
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
        // Group info's count wins when present. The teacher name gets a trailing space so it sits
        // in front of the "· N人报名 ·" text, and an empty name leaves the teacher view blank.
        int memberCount = groupInfo == null ? item.memberCount : groupInfo.memberCount;
        holder.teacherView.setText(TextUtils.isEmpty(item.teacherName) ? "" : item.teacherName + " ");
        holder.signCountView.setText("· " + memberCount + "人报名 ·");

        // Price is divided by 100 before formatting, so a stored 1990 is passed as 19.9. A zero or
        // negative price shows 免费 (free) instead.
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

            // The first ended row, whose previous item is missing or not ended, shows the header
            // and the ended divider, and every later ended row hides both. Example: for [B live, C
            // upcoming, A ended, D ended], A at position 2 sees C and shows the divider, while D
            // sees A and hides it.
            if (preItem != null) {
                if (preItem == null || "live_end".equalsIgnoreCase(CalendarUtils.getLiveState(preItem.startTime, preItem.endTime))) {
                    holder.showRootLayout.setVisibility(View.GONE);
                    holder.endShowLayout.setVisibility(View.GONE);
                } else {
                    holder.showRootLayout.setVisibility(View.VISIBLE);
                    holder.endShowLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.showRootLayout.setVisibility(View.VISIBLE);
                holder.endShowLayout.setVisibility(View.VISIBLE);
            }
        } else if ("live_ing".equalsIgnoreCase(liveState)) {
            holder.endShowLayout.setVisibility(View.GONE);
            holder.diffRootLayout.setVisibility(View.GONE);
            holder.liveIngView.setVisibility(View.VISIBLE);
        } else {
            holder.endShowLayout.setVisibility(View.GONE);
            holder.diffRootLayout.setVisibility(View.VISIBLE);
            holder.liveIngView.setVisibility(View.GONE);
            holder.startSkView.setVisibility(View.VISIBLE);
            holder.diffDayView.setTextColor(Color.parseColor("#0096FF"));
            holder.diffDayView.setText(liveState);
        }
        return view;
    }


    /**
     * New items are appended to the current list and the whole list is re-partitioned. The list is
     * then cleared before the sorted copy goes to the base addItems, so the base method receives a
     * copy that already holds both old and new items against an empty list.
     */
    @Override
    public void addItems(List<LiveListBean> list) {

        getList().addAll(list);

        List<LiveListBean> combineList = sortLiveList();
        getList().clear();
        super.addItems(combineList);
    }

    /**
     * 分类处理结束直播
     */
    private List<LiveListBean> sortLiveList() {
        // The two passes form a stable partition, so items keep their relative order within each
        // block. Example: [A ended, B live, C upcoming, D ended] becomes [B, C, A, D].
        ArrayList<LiveListBean> beForeList = new ArrayList<>();
        ArrayList<LiveListBean> endList = new ArrayList<>();
        ArrayList<LiveListBean> sortList = new ArrayList<>();
        for (LiveListBean liveListBean : getList()) {
            String liveState = CalendarUtils.getLiveState(liveListBean.startTime, liveListBean.endTime);
            if ("live_end".equalsIgnoreCase(liveState)) {
                endList.add(liveListBean);
            } else {
                beForeList.add(liveListBean);
            }
        }

        for (LiveListBean bforebean : beForeList) {
            sortList.add(bforebean);
        }
        for (LiveListBean endbean : endList) {
            sortList.add(endbean);
        }
        return sortList;
    }

    /**
     * 再次排序并刷新
     */
    public void resortList() {
        // Reorders the list in place and notifies the view, so visible rows rebind and getView
        // re-evaluates where the ended divider falls.
        List<LiveListBean> sortLiveList = sortLiveList();
        getList().clear();
        getList().addAll(sortLiveList);
        notifyDataSetChanged();
    }

    /**
     * Caches each row's views so that findViewById runs once per inflated row.
     */
    public static class ChoiceLiveItemHolder {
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

        /**
         * Looks up every view by the choice-layout ids. A cast fails if the layout gives an id a
         * different widget type.
         */
        public ChoiceLiveItemHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.clli_tv_live_title);
            this.teacherView = (TextView) view.findViewById(R.id.clli_tv_teachname);
            this.signCountView = (TextView) view.findViewById(R.id.clli_tv_signcount);
            this.priceView = (TextView) view.findViewById(R.id.clli_tv_price);
            this.startSkView = (TextView) view.findViewById(R.id.clli_tv_start_sk);
            this.liveTimeView = (TextView) view.findViewById(R.id.clli_tv_live_time);
            this.categoryView = (TextView) view.findViewById(R.id.clli_tv_categroy);
            this.liveIngView = (TextView) view.findViewById(R.id.clli_tv_live_ing);
            this.diffDayView = (TextView) view.findViewById(R.id.clli_tv_diffday);
            this.avatarView = (RoundedImageView) view.findViewById(R.id.clli_riv_avatar);
            this.smallAvatarView = (RoundImageView) view.findViewById(R.id.clli_riv_small);
            this.diffRootLayout = (LinearLayout) view.findViewById(R.id.clli_ll_diff_root);
            this.showRootLayout = (LinearLayout) view.findViewById(R.id.clli_ll_show_root);
            this.endShowLayout = (RelativeLayout) view.findViewById(R.id.clli_rl_endshow);
        }

    }
}
