/*
 * Binds live-course beans, taken from DataListAdapter's getItem, to rows of my_live_list_item,
 * reusing rows through a view holder stored as each view's tag. Each bind loads the cover image
 * and fills in the title, teacher, start time, price and category. It then sets the status area
 * from the state string that CalendarUtils.getLiveState returns for the bean's start and end
 * times.
 */
package com.welrovex.jdxk.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

public class LiveListAdapter extends DataListAdapter<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LiveItemViewHolder liveItemViewHolder;

        GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean = getItem(position);
        // A recycled row already carries its holder in the tag set below. A new row is inflated
        // and given one.
        if (convertView != null) {
            view = convertView;
            liveItemViewHolder = (LiveItemViewHolder) view.getTag();
        } else {
            view = View.inflate(parent.getContext(), R.layout.my_live_list_item, null);
            liveItemViewHolder = new LiveItemViewHolder(view);
            view.setTag(liveItemViewHolder);
        }

        // Only the first row shows showRoot. The else branch is needed because a recycled row may
        // have been bound at position 0 before.
        if (position == 0) {
            liveItemViewHolder.showRoot.setVisibility(View.VISIBLE);
        } else {
            liveItemViewHolder.showRoot.setVisibility(View.GONE);
        }

        // Fetch errors are printed and ignored, so the rest of the row is still bound. 40dp in
        // pixels is used both as the width parameter added to the URL and as the size passed to
        // the fetcher.
        try {
            ImageFetcher.getInstance().fetchImage(liveItemViewHolder.avatar, BitmapUtils.addImageWidthParam(liveListBean.cover, CommonUtils.dpToPx(40.0F)), CommonUtils.dpToPx(40.0F), -1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        liveItemViewHolder.title.setText(liveListBean.name);
        // The teacher name gets a trailing space. signCount then starts with "· " followed by the
        // start time formatted as MM-dd HH:mm.
        liveItemViewHolder.teacherName.setText(liveListBean.teacherName + " ");
        liveItemViewHolder.signCount.setText("· " + CalendarUtils.formatTime(liveListBean.startTime, "MM-dd HH:mm"));

        // These three views are hidden on every bind. price and liveTime still receive their text
        // below, so showing them again needs only a visibility change.
        liveItemViewHolder.price.setVisibility(View.GONE);
        liveItemViewHolder.liveTime.setVisibility(View.GONE);
        liveItemViewHolder.startSkView.setVisibility(View.GONE);

        // Zero or a negative price shows "免费". Otherwise the price is divided by 100 before
        // formatting: 1990 becomes 19.9, which is then passed to formatTwoDecimals.
        if (liveListBean.price <= 0) {
            liveItemViewHolder.price.setText("免费");
        } else {
            liveItemViewHolder.price.setText("￥" + CommonUtils.formatTwoDecimals((double) (liveListBean.price / 100.0F)));
        }
        liveItemViewHolder.liveTime.setText(CalendarUtils.formatTime(liveListBean.startTime, "MM-dd HH:mm"));
        liveItemViewHolder.categoryName.setText(liveListBean.categoryName);

        // The state is matched case-insensitively against "live_end" and "live_ing". Any other
        // value is shown as text in its own right, in blue.
        String state = CalendarUtils.getLiveState(liveListBean.startTime, liveListBean.endTime);
        if ("live_end".equalsIgnoreCase(state)) {
            // Ended: the status row shows grey "直播已结束" and the live indicator is hidden.
            liveItemViewHolder.diffDayRoot.setVisibility(View.VISIBLE);
            liveItemViewHolder.liveIngView.setVisibility(View.GONE);
            liveItemViewHolder.diffDay.setTextColor(Color.parseColor("#9B9B9B"));
            liveItemViewHolder.diffDay.setText("直播已结束");
        } else if ("live_ing".equalsIgnoreCase(state)) {
            // Live now: endShowLayout and the status row are hidden, and only liveIngView is
            // shown.
            liveItemViewHolder.endShowLayout.setVisibility(View.GONE);
            liveItemViewHolder.diffDayRoot.setVisibility(View.GONE);
            liveItemViewHolder.liveIngView.setVisibility(View.VISIBLE);
        } else {
            // Any other state: endShowLayout and the live indicator are hidden, and the state
            // string itself is shown as the status text.
            liveItemViewHolder.endShowLayout.setVisibility(View.GONE);
            liveItemViewHolder.diffDayRoot.setVisibility(View.VISIBLE);
            liveItemViewHolder.liveIngView.setVisibility(View.GONE);
            liveItemViewHolder.diffDay.setTextColor(Color.parseColor("#0096FF"));
            liveItemViewHolder.diffDay.setText(state);
        }
        return view;
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    public static class LiveItemViewHolder {
        public TextView title;
        public TextView teacherName;
        public TextView signCount;
        public TextView price;
        public TextView startSkView;
        public TextView liveTime;
        public TextView categoryName;
        public TextView liveIngView;
        public TextView diffDay;
        public RoundedImageView avatar;
        public RoundImageView smallImage;
        public LinearLayout diffDayRoot;
        public LinearLayout showRoot;
        public RelativeLayout endShowLayout;

        public LiveItemViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.mlli_tv_live_title);
            teacherName = (TextView) view.findViewById(R.id.mlli_tv_teachname);
            signCount = (TextView) view.findViewById(R.id.mlli_tv_signcount);
            price = (TextView) view.findViewById(R.id.mlli_tv_price);
            startSkView = (TextView) view.findViewById(R.id.mlli_tv_start_sk);
            liveTime = (TextView) view.findViewById(R.id.mlli_tv_live_time);
            categoryName = (TextView) view.findViewById(R.id.mlli_tv_categroy);
            liveIngView = (TextView) view.findViewById(R.id.mlli_tv_live_ing);
            diffDay = (TextView) view.findViewById(R.id.mlli_tv_diffday);
            avatar = (RoundedImageView) view.findViewById(R.id.mlli_riv_avatar);
            smallImage = (RoundImageView) view.findViewById(R.id.mlli_riv_small);
            diffDayRoot = (LinearLayout) view.findViewById(R.id.mlli_ll_diff_root);
            showRoot = (LinearLayout) view.findViewById(R.id.mlli_ll_show_root);
            endShowLayout = (RelativeLayout) view.findViewById(R.id.mlli_rl_endshow);
        }
    }
}
