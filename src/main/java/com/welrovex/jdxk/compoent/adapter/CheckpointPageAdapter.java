/*
 * Builds one view per checkpoint page for a pager-style container. Each getView call creates a new
 * RelativeLayout with the page background and puts a CompoentLayout inside it, set up as a
 * question group with a scroll hint. It then binds the page at that position with the scroll
 * listener, result listener and session id stored at construction. The pages array is cloned in
 * the constructor, so later edits to the caller's array change neither the count nor the items.
 * convertView is ignored, so no view is reused between calls.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.widget.CustomScorollView;

public class CheckpointPageAdapter extends PageAdapter {

	private Context context;
	private CheckpointPage[] pages;
	private boolean enabled;
	private TimeListener resultListener;
	private CustomScorollView.OnScrollOutTouchListener scrollListener;
	private long sessionId;

	/**
	 * One match-parent LayoutParams instance is created once and applied to every page's
	 * CompoentLayout.
	 */
	private FrameLayout.LayoutParams layoutParams;

	public CheckpointPageAdapter(Context c, CheckpointPage[] pages,
			CustomScorollView.OnScrollOutTouchListener scrollListener, TimeListener listener,
			boolean enabled, long sessionId) {
		this.context = c;
		this.pages = pages.clone();
		this.scrollListener = scrollListener;
		this.resultListener = listener;
		this.enabled = enabled;
		this.sessionId = sessionId;

		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	public Object getItem(int position) {
		return pages[position];
	}

	@Override
	public View getView(View convertView, int position, boolean enabled) {
		// A new container is built on every call, even when convertView is given.
		RelativeLayout container = new RelativeLayout(context);
		container.setBackgroundResource(R.drawable.bg_checkpoint_item_page);

		CompoentLayout layout = new CompoentLayout(context);
		layout.setQuestionGroup(true);
		layout.setLayoutParams(layoutParams);
		layout.setBackColor(Color.TRANSPARENT);
		layout.createScrollHint();

		container.addView(layout);

		// An out-of-range position returns the background-only container with an unbound layout
		// instead of throwing.
		if (position >= 0 && position < pages.length) {
			// The enabled value passed on is getView's parameter, not the field set in the
			// constructor.
			if (container.getChildAt(0) instanceof CompoentLayout) {
				((CompoentLayout) container.getChildAt(0)).bindCheckpoint(
						pages[position], scrollListener, resultListener,
						enabled, sessionId);
			}
		}
		return container;
	}
}
