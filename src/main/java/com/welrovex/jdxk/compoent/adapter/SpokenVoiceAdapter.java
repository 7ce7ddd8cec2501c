/*
 * RecyclerView adapter for a spoken dialogue whose lines are used up from the front. Item 0 is the
 * current line: unmasked, black text, and a progress wheel while its URL is playing. Later items
 * are shown greyed behind a mask. removeFirstVoice drops the head and counts removals, so
 * removedCount + position keeps each line's speaker side stable as the list shrinks. Playback
 * progress arrives through onProgress and redraws only item 0. setVoices replaces the list and
 * resets the count.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.widget.ProgressWheel;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;

public class SpokenVoiceAdapter extends RecyclerView.Adapter<SpokenVoiceAdapter.VoiceViewHolder> implements MediaManager.PlaybackListener {
	private Context context;
	private int mode;
	private ArrayList<SpokenVoice> voices;
	private Course course;
	private int avatarSize;
	private int contentWidth;
	private String selfAvatarUrl;
	private int progress;
	/**
	 * Number of heads removed since the last setVoices. Adding the adapter position to it gives
	 * the line's index in the full dialogue.
	 */
	private int removedCount = 0;

	public SpokenVoiceAdapter(Context c, int mode, Course course) {
		this.context = c;
		this.mode = mode;
		this.voices = new ArrayList<>();
		this.course = course;
		avatarSize = (int) context.getResources().getDimension(R.dimen.size_30dip);
		// Screen width minus 80dp and 40dp, used as left padding to push the own avatar to the
		// right side. For example, a 1080px screen at density 3 gives 1080 - 240 - 120 = 720px.
		contentWidth = CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(80.0F) - CommonUtils.dpToPx(40.0F);
		// The own avatar URL is read once at construction (group "last_login", key "avatar",
		// default ""), so later changes to it are not picked up.
		selfAvatarUrl = SharedPrefs.getInstance().getString("last_login",
				"avatar", "");
	}

	@Override
	public VoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.item_spoken_evaluate_recycler, parent, false);
		return new VoiceViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(VoiceViewHolder holder, int position) {
		SpokenVoice spokenVoice = voices.get(position);
		holder.contentView.setText(spokenVoice.getText());
		holder.tipView.setText(spokenVoice.getTip());
		if (spokenVoice.getTip() != null && spokenVoice.getTip().length() > 0) {
			holder.tipView.setVisibility(View.VISIBLE);
		} else {
			holder.tipView.setVisibility(View.GONE);
		}
		// Only the head row is shown active, and every other row is masked and greyed.
		if (position == 0) {
			holder.avatarMask.setVisibility(View.GONE);
			holder.contentView.setTextColor(Color.BLACK);
			holder.tipView.setTextColor(Color.BLACK);
		} else {
			holder.avatarMask.setVisibility(View.VISIBLE);
			holder.contentView.setTextColor(Color.parseColor("#D7D7D7"));
			holder.tipView.setTextColor(Color.parseColor("#D7D7D7"));
		}
		int realPosition = removedCount + position;
		// mode 0: no avatars; modes 1 and 2 alternate teacher and own lines, starting on opposite turns
		if (mode == 0) {
			holder.avatarFrame.setVisibility(View.GONE);
			holder.avatarFrame.setPadding(0, 0, 0, 0);
			holder.rootView.setGravity(Gravity.LEFT);
			holder.contentView.setGravity(Gravity.LEFT);
			holder.tipView.setGravity(Gravity.LEFT);
		} else if ((mode == 1 && realPosition % 2 == 0) ||
				(mode == 2 && realPosition % 2 != 0)) {
			holder.avatarFrame.setVisibility(View.VISIBLE);
			holder.avatarFrame.setPadding(0, 0, 0, 0);

			holder.rootView.setGravity(Gravity.LEFT);
			holder.contentView.setGravity(Gravity.LEFT);
			holder.tipView.setGravity(Gravity.LEFT);
			try {
				// The teacher avatar URL gets the avatar size as a width parameter. Fetch errors
				// are only printed.
				ImageFetcher3.getInstance().fetchImage(holder.avatarView,
						BitmapUtils.addImageWidthParam(course.teacherAvatar, avatarSize),
						avatarSize, R.drawable.avatar_default,
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((mode == 1 && realPosition % 2 != 0)
				|| (mode == 2 && realPosition % 2
				== 0)) {
			holder.avatarFrame.setVisibility(View.VISIBLE);
			// Padding by contentWidth moves the own avatar to the right edge, and the texts are
			// right-aligned to match.
			holder.avatarFrame.setPadding(contentWidth, 0, 0, 0);

			holder.contentView.setGravity(Gravity.RIGHT);
			holder.tipView.setGravity(Gravity.RIGHT);
			try {
				ImageFetcher3.getInstance().fetchImage(holder.avatarView,
						selfAvatarUrl, avatarSize, R.drawable.avatar_default,
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The wheel shows only on the head row, and only while the player is playing the same URL
		// as this line.
		if (position == 0 && com.welrovex.jdxk.compoent.MediaManager.getInstance().isPlaying() &&
				com.welrovex.jdxk.compoent.MediaManager.getInstance().getPlayingUrl().equals(spokenVoice.getUrl())) {
			holder.progressWheel.setVisibility(View.VISIBLE);
			holder.progressWheel.setProgress(progress);
		} else {
			holder.progressWheel.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return voices.size();
	}

	public void setVoices(ArrayList<SpokenVoice> voices) {
		this.removedCount = 0;
		this.voices.clear();
		this.voices.addAll(voices);
		notifyDataSetChanged();
	}

	/**
	 * Returns whether any lines remain after the removal. On an empty list it returns false and
	 * leaves removedCount unchanged.
	 */
	public boolean removeFirstVoice() {
		boolean more = false;
		if (voices.size() > 0) {
			removedCount++;
			voices.remove(0);
			notifyItemRemoved(0);
			// After removing item 0, the new head is rebound so it picks up the active styling and
			// the progress wheel.
			notifyItemChanged(0);
		}
		if (voices.size() > 0) {
			more = true;
		}
		return more;
	}

	public SpokenVoice getFirstVoice() {
		if (voices.size() > 0) {
			return voices.get(0);
		} else {
			return null;
		}
	}

	public int getRemovedCount() {
		return removedCount;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStopped() {

	}

	@Override
	public void onProgress(int percent, long total) {
		// Scales the value by 0.36. For example, 500 gives 180 and 1000 gives 360. Only the head
		// row is redrawn.
		progress = (int) (3.6F * percent / 10F);
		notifyItemChanged(0);
	}

	/**
	 * No notify call is made here, so the new mode shows only when rows are next bound.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Caches the child views of one row at creation, so binds do no lookups.
	 */
	public class VoiceViewHolder extends RecyclerView.ViewHolder {
		private RoundImageView avatarView;
		private TextView contentView, tipView;
		private LinearLayout rootView;
		private FrameLayout avatarFrame;
		private View avatarMask;
		private ProgressWheel progressWheel;

		public VoiceViewHolder(View itemView) {
			super(itemView);
			avatarView = (RoundImageView) itemView.findViewById(R.id.image_avatar);
			contentView = (TextView) itemView.findViewById(R.id.text_content);
			tipView = (TextView) itemView.findViewById(R.id.text_tip);
			rootView = (LinearLayout) itemView.findViewById(R.id.root);
			avatarFrame = (FrameLayout) itemView.findViewById(R.id.frame_avatar);
			avatarMask = itemView.findViewById(R.id.mask_avatar);
			progressWheel = (ProgressWheel) itemView.findViewById(R.id.progress);
		}
	}
}
