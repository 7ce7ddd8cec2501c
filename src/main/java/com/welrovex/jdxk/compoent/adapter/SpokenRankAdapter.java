/*
 * Shows a ranked list of spoken-evaluation results, where each row can play that entry's recorded
 * voices one after another. playingPosition and playingVoiceIndex are shared by the row click
 * listener, playVoice and the playback callbacks. Clicking a row stops any playback and starts
 * that row's first voice, and clicking the playing row again stops it. onStopped chains through
 * the remaining voices, then resets both indexes to -1. Each state change calls
 * notifyDataSetChanged, so the play or stop icon follows playingPosition. The items array is kept
 * by reference.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.SpokenEvaluationDialog;
import com.welrovex.jdxk.compoent.bean.SpokenRankItemBean;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.widget.CircleTextDrawable;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

public class SpokenRankAdapter extends BaseAdapter implements MediaManager.PlaybackListener {

	private Context context;
	private SpokenRankItemBean[] items;

	/**
	 * -1 means no row is playing. Only the row whose position equals this value shows the stop
	 * icon.
	 */
	private int playingPosition = -1;
	/**
	 * Index into the voices of the item at playingPosition, or -1 when nothing is playing.
	 */
	private int playingVoiceIndex = -1;
	private SpokenEvaluationDialog.RankResetListener playListener;

	public SpokenRankAdapter(Context c, SpokenRankItemBean[] items) {
		this.context = c;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RankViewHolder holder;
		if (convertView == null) {
			holder = new RankViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_spoken_report_rank_list, null);
			holder.positionView = (TextView) convertView.findViewById(R.id.tv_position);
			holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
			holder.scoreView = (TextView)convertView.findViewById(R.id.tv_score);
			holder.avatarView = (RoundImageView)convertView.findViewById(R.id.image_avatar);
			holder.playStateView = (ImageView)convertView.findViewById(R.id.image_play_state);
			holder.playStateView.setOnClickListener(holder.clickListener);
			convertView.setTag(holder);
		} else {
			holder = (RankViewHolder) convertView.getTag();
		}
		// The position is stored on every bind, so the click listener, created once per holder,
		// acts on the row the view currently shows.
		holder.position = position;
		SpokenRankItemBean item = items[position];
		if(position >=0 && position < 3){
			holder.positionView.setTextColor(Color.parseColor("#FF0000"));
			holder.positionView.getPaint().setFakeBoldText(true);
		} else {
			holder.positionView.setTextColor(Color.parseColor("#F5A623"));
			holder.positionView.getPaint().setFakeBoldText(false);
		}
		// Places are 1-based. Positions 0 to 2 get the red bold style, and both branches reset the
		// bold flag for recycled rows.
		holder.positionView.setText(""+(position+1));
		holder.nameView.setText(item.nick);
		holder.scoreView.setText("" + item.score);
		try {
			ImageFetcher3.getInstance().fetchImage(
					holder.avatarView,
					BitmapUtils.addImageWidthParam(item.avatar, CommonUtils.dpToPx(40.0F)),
					CommonUtils
							.dpToPx(40.0F),
					R.drawable.avatar_default,
					false);
		}catch(Exception e){
			e.printStackTrace();
		}
		// A new green circle background is set on every bind.
		holder.playStateView.setBackgroundDrawable(new CircleTextDrawable(Color.parseColor("#00CC00")));
		// The icon depends only on playingPosition, so a notifyDataSetChanged after any state
		// change is enough to update every row.
		if(playingPosition == position){
			holder.playStateView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_spoken_stop_voice));
		} else {
			holder.playStateView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_spoken_start_voice));
		}
		return convertView;
	}

	private void playVoice(){
		// Playback starts only when both indexes point into their arrays. The reset listener is
		// notified just before the play call.
		if(playingPosition >= 0 && playingPosition < items.length){
			SpokenVoice[] voices = items[playingPosition].voices;
			if(voices != null && voices.length > 0 && playingVoiceIndex >= 0 && playingVoiceIndex <  voices.length){
				if(playListener != null){
					playListener.onRankReset();
				}
				com.welrovex.jdxk.compoent.MediaManager.getInstance().play(voices[playingVoiceIndex].getUrl(), this, 2);
			}
		}
	}

	/**
	 * The redraw lets rows reflect the playback that has just begun.
	 */
	@Override
	public void onStart() {
		notifyDataSetChanged();
	}

	// plays the next voice of the same item, or resets once all are done
	@Override
	public void onStopped() {
		if(playingPosition >= 0 && playingPosition < items.length){
			SpokenVoice[] voices = items[playingPosition].voices;
			if(voices != null && voices.length > 0){
				// Example: for an item with 3 voices, stopping voice 0 plays voice 1, then voice
				// 2. After voice 2 the index becomes 3, which is out of range, so the state
				// resets. Each play call passes this adapter again, which keeps the chain going.
				playingVoiceIndex ++;
				if(playingVoiceIndex >= 0 && playingVoiceIndex < voices.length){
					com.welrovex.jdxk.compoent.MediaManager.getInstance().play(voices[playingVoiceIndex].getUrl(), this, 2);
				} else {
					playingPosition = -1;
					playingVoiceIndex = -1;
					notifyDataSetChanged();
				}
			} else {
				// An item without voices, or a position that is no longer valid, clears the state
				// and redraws.
				playingPosition = -1;
				playingVoiceIndex = -1;
				notifyDataSetChanged();
			}
		} else{
			playingPosition = -1;
			playingVoiceIndex = -1;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onProgress(int progress, long total) {

	}

	/**
	 * Only the highlighted row changes. playingVoiceIndex is left as it is and no playback starts.
	 */
	public void setPlayingPosition(int position) {
		playingPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Listener told through onRankReset each time playVoice is about to start a voice.
	 */
	public void setPlayListener(SpokenEvaluationDialog.RankResetListener listener) {
		playListener = listener;
	}

	private class RankViewHolder {
		TextView positionView;
		TextView nameView;
		TextView scoreView;
		RoundImageView avatarView;
		ImageView playStateView;
		int position;

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking the playing row clears the state before stopPlayback. If the stop fires
				// onStopped, that call finds -1 and only resets instead of advancing to the next
				// voice.
				if (playingPosition == position) {
					playingPosition = -1;
					playingVoiceIndex = -1;
					com.welrovex.jdxk.compoent.MediaManager.getInstance().stopPlayback();
				} else {
					// State is cleared before stopping the old playback for the same reason, so a
					// stop callback from the previous row cannot advance the newly chosen one. The
					// new row then starts at voice 0.
					playingPosition = -1;
					playingVoiceIndex = -1;
					com.welrovex.jdxk.compoent.MediaManager.getInstance().stopPlayback();
					playingPosition = position;
					playingVoiceIndex = 0;
					playVoice();
					notifyDataSetChanged();
				}
			}
		};
	}
}
