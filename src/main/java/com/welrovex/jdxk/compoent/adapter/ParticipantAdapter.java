/*
 * Fills a ListView with a ranking of participants: 1-based place, nickname, time cost and avatar.
 * The participant array is cloned at construction, so the rows do not follow later edits to the
 * caller's array. Each row is inflated once, and its view lookups are cached in a holder stored in
 * the view's tag. Later binds of a recycled row only reset texts, colours and the avatar.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

public class ParticipantAdapter extends BaseAdapter {

	private Context context;
	private PostLinkQuestionAnswerData.QuestionLinkPartcipant[] participants;

	public ParticipantAdapter(Context c, PostLinkQuestionAnswerData.QuestionLinkPartcipant[] participants) {
		this.context = c;
		this.participants = participants.clone();
	}

	@Override
	public int getCount() {
		return participants.length;
	}

	@Override
	public Object getItem(int position) {
		return participants[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParticipantViewHolder holder;
		if (convertView == null) {
			holder = new ParticipantViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_question_link_report_partcipant, null);
			holder.positionView = (TextView) convertView.findViewById(R.id.text_pos);
			holder.nickView = (TextView) convertView.findViewById(R.id.text_nick);
			holder.timeView = (TextView)convertView.findViewById(R.id.text_time_cost);
			holder.avatarView = (RoundImageView)convertView.findViewById(R.id.image_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ParticipantViewHolder) convertView.getTag();
		}
		PostLinkQuestionAnswerData.QuestionLinkPartcipant participant = participants[position];
		// Places are shown 1-based, so position 0 reads "1".
		holder.positionView.setText(""+(position+1));
		// Positions 0 to 2 (places 1 to 3) are red and bold, and the rest are orange. Both
		// branches set the bold flag so a recycled row does not keep the previous style.
		if(position <=2){
			holder.positionView.setTextColor(Color.parseColor("#FF0000"));
			holder.positionView.getPaint().setFakeBoldText(true);
		} else {
			holder.positionView.setTextColor(Color.parseColor("#F5A623"));
			holder.positionView.getPaint().setFakeBoldText(false);
		}
		holder.nickView.setText(participant.nick);
		holder.timeView.setText(formatDuration(participant.duration));
		try {
			// The avatar is requested at 40dp, with that width added to the URL. A failure is only
			// printed, and the row is still returned.
			ImageFetcher3.getInstance().fetchImage(
					holder.avatarView,
					BitmapUtils.addImageWidthParam(participant.avatar, CommonUtils.dpToPx(40.0F)),
					CommonUtils.dpToPx(40.0F),
					R.drawable.avatar_default,
					false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	// milliseconds to seconds with two decimals, e.g. 12.50''
	private String formatDuration(long time){
		// The value is truncated, not rounded. For example, 12505 gives sec 12 and ms 505/10 = 50,
		// so "12.50''". 12050 gives ms 5, so "12.05''". 12004 gives ms 0, so "12.00''".
		long sec = time/1000;
		long ms = time%1000/10;
		if(ms >=10){
			return sec+"."+ms+"''";
		} else if(ms > 0){
			return sec+".0"+ms+"''";
		} else {
			return sec+".00''";
		}
	}
	
	/**
	 * Holds the four child views of one inflated row, so findViewById runs only at inflation.
	 */
	private class ParticipantViewHolder {
		TextView positionView;
		TextView nickView;
		TextView timeView;
		RoundImageView avatarView;
	}
}
