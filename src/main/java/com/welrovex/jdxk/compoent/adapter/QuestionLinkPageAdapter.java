/*
 * Builds the pages of a timed word-linking quiz, each with a QuestionLinkView, a timer view and a
 * page-number label. When a page is first inflated, the holder wires the error and finish
 * listeners into the question view. It also registers the timer view with the QuestionLinkDialog
 * timer controller. Recycled views skip that setup, so each inflated timer view is registered
 * once. Every call then binds that page's words, the label and the best participant last given
 * through setBestParticipant. The pages array is cloned at construction.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.QuestionLinkPage;
import com.welrovex.jdxk.compoent.QuestionLinkDialog;
import com.welrovex.jdxk.compoent.listener.RefreshListener;
import com.welrovex.jdxk.compoent.listener.SubmitListener;
import com.welrovex.jdxk.compoent.widget.QuestionLinkPageTimerView;
import com.welrovex.jdxk.compoent.widget.QuestionLinkView;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;

public class QuestionLinkPageAdapter extends PageAdapter {

	private Context context;
	private QuestionLinkPage[] pages;
	private boolean enabled;
	private SubmitListener finishListener;
	private RefreshListener errorListener;
	private QuestionLinkDialog timerController;
	private FrameLayout.LayoutParams layoutParams;
	private PostLinkQuestionAnswerData.QuestionLinkPartcipant bestParticipant;

	public QuestionLinkPageAdapter(Context c, QuestionLinkPage[] pages,
	                               boolean enabled, QuestionLinkDialog timerController,
	                               SubmitListener finishListener,
	                               RefreshListener errorListener) {
		this.context = c;
		this.pages = pages.clone();
		this.enabled = enabled;
		this.timerController = timerController;
		this.finishListener = finishListener;
		this.errorListener = errorListener;

		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public View getView(View convertView, int position, boolean enabled) {
		PageViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.page_question_link, null);
			holder = new PageViewHolder();
			holder.questionView = (QuestionLinkView) convertView.findViewById(R.id.questionlinkview);
			holder.timerView = (QuestionLinkPageTimerView) convertView.findViewById(R.id.timer_view);
			holder.questionView.setErrorListener(this.errorListener);
			holder.questionView.setFinishListener(this.finishListener);
			holder.pageNumView = (TextView) convertView.findViewById(R.id.text_page_num);
			// Registration happens only at inflation, so a reused timer view keeps receiving the
			// controller's updates for whatever page it shows later.
			timerController.addTimeListener(holder.timerView);
			convertView.setTag(holder);
		} else {
			holder = (PageViewHolder) convertView.getTag();
		}

		// For an out-of-range position, the view is returned with whatever content it was last
		// bound to.
		if (position < pages.length && position >= 0) {
			holder.questionView.setWords(pages[position].getWords());
			// For example, position 1 of 5 pages reads "第2组 共5组".
			holder.pageNumView.setText("第" + (position + 1) + "组 共" + pages.length + "组");
			// bestParticipant is read at bind time, so setBestParticipant affects only pages bound
			// after it. It stays null until it is set.
			holder.timerView.setBest(bestParticipant);
		}
		return convertView;
	}

	public void setBestParticipant(PostLinkQuestionAnswerData.QuestionLinkPartcipant bestParticipant) {
		this.bestParticipant = bestParticipant;
	}

	private class PageViewHolder {
		QuestionLinkView questionView;
		QuestionLinkPageTimerView timerView;
		TextView pageNumView;
	}
}
