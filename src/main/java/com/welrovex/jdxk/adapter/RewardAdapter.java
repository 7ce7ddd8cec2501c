/*
 * Builds one row per reward entry, showing the giver's name, the amount and a small avatar. Each
 * call inflates a fresh view, because the base getView receives no recycled view.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

public class RewardAdapter extends RewardListAdapter<RewardAdapter.RewardItem> {

    @Override
    public View getView(int positon, ViewGroup parent) {
        RewardItem rewardItem = getItem(positon);
        View rootView = View.inflate(parent.getContext(), R.layout.live_reward_ada_item, null);
        RoundImageView awardAvatar = (RoundImageView) rootView.findViewById(R.id.lrai_riv_avatar);
        TextView username = (TextView) rootView.findViewById(R.id.lrai_tv_username);
        TextView rewardAmount = (TextView) rootView.findViewById(R.id.lrai_tv_reward_amount);
        username.setText(rewardItem.username);
        // The amount is stored in hundredths and divided by 100 before formatting, so 250 is
        // passed as 2.5.
        String formatTwoDecimals = CommonUtils.formatTwoDecimals(rewardItem.rewardCents / 100d);
        rewardAmount.setText(formatTwoDecimals);
        try {
            // The size from the 15dip dimension serves as both the URL width parameter and the
            // fetch size, and R.drawable.avatar_default is passed to the fetcher. Errors are
            // printed, and the row is still returned.
            int size = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.size_15dip);
            ImageFetcher3.getInstance().fetchImage(awardAvatar, BitmapUtils.addImageWidthParam(rewardItem.avatarUrl, size), size, R.drawable.avatar_default, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * One reward record; rewardCents holds the amount in hundredths of the displayed unit.
     */
    public static class RewardItem {
        public int rewardCents;
        public String username;
        public String avatarUrl;
    }
}
