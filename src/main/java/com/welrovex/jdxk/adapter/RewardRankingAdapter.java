/*
 * Lists reward rankings in the order given, marking the first row with a cup and prefixing each
 * name with its 1-based rank. It starts empty; setRankings swaps in new contents, and getView
 * reuses rows through RewardViewHolder.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.LiveRewardRanking;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;

public class RewardRankingAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LiveRewardRanking> rankings;

	public RewardRankingAdapter(Context context) {
		this.context = context;
		rankings = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return rankings.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return rankings.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RewardViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chatroom_reward, null);
			viewHolder = new RewardViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_student_name);
			viewHolder.rewardView = (TextView) convertView.findViewById(R.id.text_reward_price);
			viewHolder.cupView = (ImageView) convertView.findViewById(R.id.image_cup);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RewardViewHolder) convertView.getTag();
		}

		LiveRewardRanking ranking = rankings.get(position);
		// Only the first row shows the cup; INVISIBLE rather than GONE keeps its space on the
		// other rows, so every row has the same layout.
		if (position == 0) {
			viewHolder.cupView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.cupView.setVisibility(View.INVISIBLE);
		}
		// Position 0 shows as "1.name".
		viewHolder.nameView.setText((position + 1) + "." + ranking.name);
		// reward is in hundredths: 250 becomes 2.5 and is shown after "￥ " through
		// formatTwoDecimals.
		double price = ranking.reward / 100.0;
		viewHolder.rewardView.setText("￥ " + CommonUtils.formatTwoDecimals(price));
		return convertView;
	}

	public void setRankings(ArrayList<LiveRewardRanking> rankings) {
		// A null list is ignored and the old rankings stay; no notifyDataSetChanged is called, so
		// the caller must trigger the redraw.
		if (rankings != null) {
			this.rankings.clear();
			this.rankings.addAll(rankings);
		}
	}

	private class RewardViewHolder {
		TextView nameView;
		TextView rewardView;
		ImageView cupView;
	}
}
