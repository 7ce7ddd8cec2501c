/*
 * Renders one multiple-choice question as a tappable list of options, lets the user toggle any set
 * of them, and on commit grades the whole selection as one bitmask against the question's expected
 * answer. Options are built either as vertical rows or as horizontal rows of four slots. The
 * shared BitSet and the answered flag tie the tap handlers, grading, result painting and restore
 * logic together. A saved answer from the course's learning status, or one passed to setAnswer, is
 * decoded back into the BitSet before showResult repaints the options. After grading, the answer
 * is stored in the learning status and, depending on mode, posted to the server, and a feedback
 * dialog is opened.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.questionfeed.FeedDialogActivity;
import com.welrovex.jdxk.activity.questionfeed.HelpDialogActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.bean.Question;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostAnswerQuestionData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.BitSet;

public class ChoiceQuestionView extends LinearLayout implements android.view.View.OnClickListener {

	private TextView questionView;
	private LinearLayout choiceLayout;
	private Question question;
	private String[] options;
	/**
	 * Treated as zero-based option indices, matched one by one in isCorrectOption.
	 */
	private int[] correctOptions;
	/**
	 * Bit i set means option i is currently chosen; only bits 0 to 7 ever reach the answer value.
	 */
	private BitSet selectedOptions;
	private Button helpButton;
	private Button commitButton;

	private Context context;
	private Course course;
	private Course.LearnStatus learnStatus;
	private long courseId;

	/**
	 * 1 grades as soon as the view is built, 2 stores the answer locally but skips the server, and
	 * 3 neither restores a saved answer nor stores one.
	 */
	private int mode;
	/**
	 * Once true, every option tap handler ignores taps, which freezes the selection after grading.
	 */
	private boolean answered = false;
	/**
	 * Bitmask of chosen options with bit i for option i; 0 means nothing was chosen.
	 */
	private int answer;

	/**
	 * Only forwarded as extras to the feedback dialog.
	 */
	private boolean isNote = false;
	private boolean isMainPage = true;

	public ChoiceQuestionView(Context context, Question question, int mode, long courseId, Course course) {
		this(context, null, question, mode, courseId, course);
	}

	public ChoiceQuestionView(Context context, AttributeSet attrs, Question question, int mode, long courseId, Course course) {
		super(context, attrs);
		this.question = question;
		this.context = context;
		this.mode = mode;
		this.courseId = courseId;
		this.course = course;

		// Without a course, learnStatus stays null, which turns off both restoring and local
		// saving.
		if (this.course != null) {
			learnStatus = this.course.getLearnStatus();
		}

		this.correctOptions = question.getCorrcetAnswer();
		this.options = question.getOptions();
		this.selectedOptions = new BitSet();

		View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_view, this, true);

		this.questionView = (TextView) view.findViewById(R.id.question);
		questionView.setText(question.getQuestion());
		if (question.getQuestion().length() <= 0) {
			questionView.setVisibility(View.GONE);
		}
		this.choiceLayout = (LinearLayout) view.findViewById(R.id.choice_layout);

		// Any shape other than "horizontal", including null, gets the vertical layout.
		if ("horizontal".equals(question.getShape())) {
			setupHorizontalItems();
		} else {
			setupVerticalItems();
		}
		// The buttons must be looked up after the options are built and before restoreSavedAnswer,
		// because showResult touches both buttons and the option views.
		this.helpButton = (Button) view.findViewById(R.id.help);
		this.helpButton.setOnClickListener(this);
		this.commitButton = (Button) view.findViewById(R.id.commit);
		this.commitButton.setOnClickListener(this);

		if (question.getHelp().length() <= 0) {
			setHelp(false);
		}
		restoreSavedAnswer();

		// If nothing was restored, answer is still 0 here, so the result is graded against an
		// empty selection.
		if (mode == 1) {
			showResult();
		}
	}

	/**
	 * These field initializers run before the constructor body continues past super(), so
	 * setupHorizontalItems can already use them. Entry j is the slot j of each four-slot row.
	 */
	private int[] textIds = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
	private int[] imageIds = new int[] { R.id.image1, R.id.image2, R.id.image3, R.id.image4 };

	/**
	 * Adds exactly one child per option in order, so child i of choiceLayout is option i;
	 * updateVerticalResult depends on this.
	 */
	private void setupVerticalItems() {
		for (int i = 0; i < options.length; i++) {
			View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_item_vertica, null);
			final ImageView icon = (ImageView) view.findViewById(R.id.choice_item_title);
			final TextView content = (TextView) view.findViewById(R.id.choice_item_content);
			content.setText(options[i]);
			content.setLineSpacing(10, 1.1f);
			final int index = i;
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AppLogger.log("点中了了来了额乐乐乐乐");
					if (!answered) {
						if (selectedOptions.get(index)) {
							selectedOptions.set(index, false);
							icon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_light_disselect));
						} else {
							selectedOptions.set(index, true);
							icon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_light_select));
						}
						// The commit button's background shows whether anything is selected at
						// all.
						if (hasSelection()) {
							commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
						} else {
							commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button_hl));
						}
					}
				}
			});
			choiceLayout.addView(view);
		}
	}

	/**
	 * Each inflated row holds four slots, and option index = row start + slot. With 6 options, row
	 * 0 shows indexes 0 to 3 and row 1 shows 4 and 5.
	 */
	private void setupHorizontalItems() {
		for (int i = 0; i < options.length; i = i + 4) {
			View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_item_horizontal, null);
			for (int j = 0; j < 4; j++) {
				final int index = j + i;
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
				if (options.length > i + j) {
					RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(j);
					final TextView textView = (TextView) relativeLayout.findViewById(textIds[j]);
					ImageView imageView = (ImageView) relativeLayout.findViewById(imageIds[j]);
					imageView.setVisibility(View.INVISIBLE);
					textView.setText(options[index]);

					textView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!answered) {
								if (selectedOptions.get(index)) {
									selectedOptions.set(index, false);
									textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_disselect));
									textView.setTextColor(getResources().getColor(R.color.black));
								} else {
									selectedOptions.set(index, true);
									textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_select));
									textView.setTextColor(getResources().getColor(R.color.white));
								}
								if (hasSelection()) {
									commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
								} else {
									commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button_hl));
								}
							}
						}
					});
				} else {
					// Empty slots collapse in the first row, but in later rows they stay INVISIBLE
					// so the filled slots line up under the row above. In the 6-option example,
					// slots for 6 and 7 are invisible.
					if (i >= 4) {
						layout.getChildAt(j).setVisibility(View.INVISIBLE);
					} else {
						layout.getChildAt(j).setVisibility(View.GONE);
					}
				}
			}
			choiceLayout.addView(view);
		}
	}

	public void setHelp(boolean flag) {
		if (flag) {
			helpButton.setVisibility(View.VISIBLE);
		} else {
			helpButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Also called from restore and setAnswer. It marks the view answered and disables commit, then
	 * colours the result and offers the tips button only when feedback text exists.
	 */
	@SuppressWarnings("deprecation")
	private void showResult() {
		answered = true;
		commitButton.setBackgroundDrawable(null);
		commitButton.setClickable(false);
		// Compares the whole bitmask. With expected answer 5 (options 0 and 2), choosing only
		// option 0 gives 1, which counts as wrong.
		if (answer == question.getAnswer()) {
			commitButton.setText(getResources().getString(R.string.right_answer));
			commitButton.setTextColor(getResources().getColor(R.color.right));
			if (question.getCorrectFeedback().length() <= 0) {
				helpButton.setVisibility(View.GONE);
			} else {
				helpButton.setVisibility(View.VISIBLE);
				helpButton.setBackgroundResource(R.drawable.button);
				helpButton.setText(getResources().getString(R.string.tips));
			}
		} else {
			commitButton.setText(getResources().getString(R.string.wrong_answer));
			commitButton.setTextColor(getResources().getColor(R.color.wrong));
			if (question.getErrorFeedback().length() <= 0) {
				helpButton.setVisibility(View.GONE);
			} else {
				helpButton.setVisibility(View.VISIBLE);
				helpButton.setBackgroundResource(R.drawable.button);
				helpButton.setText(getResources().getString(R.string.tips));
			}
		}
		if ("horizontal".equals(question.getShape())) {
			updateHorizontalResult();
		} else {
			updateVerticalResult();
		}
	}

	/**
	 * Repaints each row: correct options get the "right" background, and icons switch to gray
	 * variants that still show what the user picked.
	 */
	private void updateVerticalResult() {
		for (int i = 0; i < options.length; i++) {
			View view = choiceLayout.getChildAt(i);
			final ImageView icon = (ImageView) view.findViewById(R.id.choice_item_title);
			final TextView content = (TextView) view.findViewById(R.id.choice_item_content);
			content.setText(options[i]);
			if (isCorrectOption(i)) {
				content.setBackgroundColor(getResources().getColor(R.color.right));
				content.setTextColor(getResources().getColor(R.color.white));
			}
			if (selectedOptions.get(i)) {
				icon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_gray_select));
			} else {
				icon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_gray_disselect));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateHorizontalResult() {
		// Row i, slot j maps to option j + i * 4. For example, row 1, slot 2 is option 6.
		for (int i = 0; i < choiceLayout.getChildCount(); i++) {
			View view = choiceLayout.getChildAt(i);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
			for (int j = 0; j < 4; j++) {
				int index = j + i * 4;
				if (index < options.length) {
					RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(j);
					TextView textView = (TextView) relativeLayout.findViewById(textIds[j]);
					textView.setText(options[index]);

					ImageView imageView = (ImageView) relativeLayout.findViewById(imageIds[j]);
					if (isCorrectOption(index)) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
					// Selected options get one drawable whether right or not; correctness is shown
					// only by the slot's image.
					if (selectedOptions.get(index)) {
						textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_wrong));
						textView.setTextColor(Color.parseColor("#6B6B6B"));
					} else {
						textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_disselect));
						textView.setTextColor(getResources().getColor(R.color.black));
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Casts context to Activity when opening dialogs, so the view must be created with an
		// Activity context.
		switch (v.getId()) {
			case R.id.commit:
				getMyAnswer();
				// A commit with nothing selected does nothing.
				if (answer != 0) {
					showResult();
					if (mode != 3) {
						submitAnswer();
					}
					Intent intent = new Intent(context, FeedDialogActivity.class);
					intent.putExtra("isMainPage", isMainPage);
					if (question.getAnswer() == answer) {
						intent.putExtra("array", question.getCorrectFeedback().toString());
						intent.putExtra("mode", "right");
						// With no feedback text, the result stays on screen and no dialog opens.
						if (question.getCorrectFeedback().length() <= 0) {
							return;
						}
					} else {
						intent.putExtra("array", question.getErrorFeedback().toString());
						intent.putExtra("mode", "wrong");
						if (question.getErrorFeedback().length() <= 0) {
							return;
						}
					}
					intent.putExtra("isNote", isNote);
					intent.putExtra("courseId", courseId);
					((Activity) context).startActivityForResult(intent, 0);
					((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
				}
				break;
			case R.id.help:
				// After grading, help reopens the same right or wrong feedback dialog as commit.
				if (answered) {
					Intent intent = new Intent(context, FeedDialogActivity.class);
					if (question.getAnswer() == answer) {
						intent.putExtra("array", question.getCorrectFeedback().toString());
						intent.putExtra("mode", "right");
					} else {
						intent.putExtra("array", question.getErrorFeedback().toString());
						intent.putExtra("mode", "wrong");
					}
					intent.putExtra("isNote", isNote);
					intent.putExtra("courseId", courseId);
					intent.putExtra("isMainPage", isMainPage);
					((Activity) context).startActivityForResult(intent, 0);
					((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
				} else {
					// Before grading, help shows the question's hint, started without waiting for
					// a result.
					Intent intent = new Intent(context, HelpDialogActivity.class);
					intent.putExtra("array", question.getHelp().toString());
					intent.putExtra("courseId", courseId);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
				}
				break;
		}
	}

	/**
	 * Linear scan of correctOptions; an empty array makes every option incorrect.
	 */
	private boolean isCorrectOption(int index) {
		boolean ans = false;
		for (int i = 0; i < correctOptions.length; i++) {
			if (correctOptions[i] == index) {
				ans = true;
				break;
			}
		}
		return ans;
	}

	/**
	 * Only runs with a learning status and outside mode 3. A stored non-zero answer is decoded
	 * into the BitSet and the view is graded at once.
	 */
	private void restoreSavedAnswer() {
		if (mode != 3 && learnStatus != null) {
			Course.Answer saved = learnStatus.getAnswer("" + question.getQuestionId());
			if (saved != null && saved.answer != 0) {
				answer = saved.answer;
				int savedAnswer = saved.answer;
				for (int i = 0; i < options.length; i++) {
					// Bit test for option i. With saved answer 5, i = 0 (t = 1) and i = 2 (t = 4)
					// are selected, while i = 1 (t = 2) is not.
					int t = (int) Math.pow(2, i);
					if (savedAnswer >= t && (t & savedAnswer) != 0) {
						selectedOptions.set(i, true);
					}
				}
				showResult();
			}
		}
	}

	/**
	 * Checks the same eight bits that getMyAnswer reads, so selections past option 7 do not count.
	 */
	private boolean hasSelection() {
		boolean has = false;
		for (int i = 7; i >= 0; i--) {
			if (selectedOptions.get(i)) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Reads bits 7 down to 0 into a binary string. Options 0 and 2 give "00000101", which parses
	 * to 5. Options beyond index 7 are dropped.
	 */
	private void getMyAnswer() {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 7; i >= 0; i--) {
			stringBuffer.append(CommonUtils.boolToString(selectedOptions.get(i)));
		}
		answer = Integer.parseInt(stringBuffer.toString(), 2);
	}

	private void submitAnswer() {
		// 保存到学习状态中
		Course.Answer answerData = new Course.Answer();
		answerData.answer = answer;
		answerData.questionId = question.getQuestionId();
		// Status 1 or 0 mirrors isRight, based on the whole-mask comparison.
		answerData.status = answer == question.getAnswer() ? 1 : 0;
		answerData.isRight = answer == question.getAnswer();
		answerData.type = 1;
		if (learnStatus != null) {
			learnStatus.putAnswer("" + question.getQuestionId(), answerData);
		}

		// The server response is not examined.
		if (mode != 2 && mode != 3) { // 保存到服务器上
			PostAnswerQuestionData data = new PostAnswerQuestionData();
			data.answer = answer;
			data.questionId = question.getQuestionId();
			data.courseId = courseId;
			data.type = 1;
			data.isRight = answer == question.getAnswer();
			ApiService.getInstance().answerQuestion(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
				@Override
				public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<BaseResponseData> response) {
				}
			});
		}
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * Decodes answer bits the same way as restoreSavedAnswer. It only adds selections and never
	 * clears bits already set, then grades the view.
	 */
	public void setAnswer(int answer) {
		this.answer = answer;
		for (int i = 0; i < options.length; i++) {
			int t = (int) Math.pow(2, i);
			if (this.answer >= t && (t & this.answer) != 0) {
				selectedOptions.set(i, true);
			}
		}
		showResult();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public void setIsNote(boolean isNote) {
		this.isNote = isNote;
	}

	public void setIsMainPage(boolean isMainPage) {
		this.isMainPage = isMainPage;
	}
}
