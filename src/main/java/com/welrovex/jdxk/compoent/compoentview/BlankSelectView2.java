/*
 * Builds a fill-in-the-blank question view, stacked vertically: a BlankTextView holding the
 * sentence and its blanks, an AnswerTextView of answer tags to choose from, and a bottom bar with
 * commit and help buttons. The two child views hold references to each other and back to this
 * view, and refreshContent enables commit only when no question blank is left unselected.
 * Committing stores an Answer in the CheckpointPage. showResult then grades the answer read back
 * from that page against each blank's rightAnswer, and puts both child views in their finished
 * state. When the view is built, a finished page's stored answer is replayed into the blanks
 * unless the answer type is 3, and giveUp stores an empty answer before showing the result.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.questionfeed.BlankSelectFeedActivity;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course.Answer;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.bean.BlankItem;
import com.welrovex.jdxk.compoent.bean.BlankSelectQuestion;
import com.welrovex.jdxk.compoent.listener.BlankSelectListener;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.compoent.state.ItemAnimState;
import com.welrovex.jdxk.compoent.state.ItemState;
import com.welrovex.jdxk.compoent.widget.BlankTextView;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;
import com.welrovex.jdxk.utils.CommonUtils;

import org.json.JSONObject;

public class BlankSelectView2 extends BaseBlankSelectCompoentView implements View.OnClickListener {

    private BlankSelectQuestion mBlankSelectQuestion;

    private AnswerTextView      answerView;
    private BlankTextView       blankTextView;
    private FrameLayout         answerContainer;

    private Button              helpButton;
    private Button              commitButton;

    /**
     * Sent as the isMainPage extra when help is tapped; changed only through setIsMainPage.
     */
    private boolean             isMainPage    = true;

    private boolean             hasCommitted  = false;

    private CheckpointPage checkpointPage;

    private CheckListener       blankAnswerListener;

    private BlankSelectListener tagDisSelectListener;

    private AnswerTextView.OnTagClickListener tagClickListener;

    /**
     * Answer type given at construction; the value 3 stops restoreAnswer from replaying a stored
     * answer.
     */
    private int                 type;

    private long timestamp;

    /**
     * Serialized into the help activity's json extra, so it must be non-null by the time help is
     * tapped.
     */
    private JSONObject answerJson;

    /**
     * Used to launch the help activity; onClick casts it to Activity, so the view must be created
     * with an Activity context.
     */
    private Context context;

    // 选词填空提交监听
    private TimeListener submitListener;

    /**
     * Delegates with null attributes. The other constructor stores every argument before
     * initViews, which reads the question, the listeners and the page, so that order must be kept.
     */
    public BlankSelectView2(Context context, BlankSelectQuestion question, int answerType, long time, CheckpointPage page, CheckListener listener, JSONObject data, AnswerTextView.OnTagClickListener tagClick, BlankSelectListener disSelectListener, TimeListener submit) {
        this(context, null, question, answerType, time, page, listener, data, tagClick, disSelectListener, submit);
    }

    public BlankSelectView2(Context context, AttributeSet attrs, BlankSelectQuestion question, int answerType, long time, CheckpointPage page, CheckListener listener, JSONObject data, AnswerTextView.OnTagClickListener tagClick, BlankSelectListener disSelectListener, TimeListener submit) {
        super(context, attrs);
        mBlankSelectQuestion = question;
        blankAnswerListener = listener;
        tagDisSelectListener = disSelectListener;
        tagClickListener = tagClick;
        type = answerType;
        timestamp = time;
        this.context = context;
        answerJson = data;
        checkpointPage = page;
        submitListener = submit;
        initViews();
    }

    /**
     * Builds the children top to bottom and then restores any stored answer. The blank width is
     * the average answer length in characters times the font size. It is clamped to at least two
     * font sizes and at most half of 85.3% of the screen width.
     */
    private void initViews() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams spaceParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        spaceParams.height = (int) getResources().getDimension(R.dimen.size_10dip) * 2;
        int totalLen = 0;
        // The answer list must not be empty, because its size is the divisor below.
        for (int i = 0; i < mBlankSelectQuestion.getBlankAnswers().size(); i++) {
            BlankAnswer answer = mBlankSelectQuestion.getBlankAnswers().get(i);
            totalLen += answer.getContent().length();
        }
        // Integer division happens before the multiply. Example: answers of 2, 3 and 4 characters
        // give 9 / 3 = 3, and with font size 20 that is 60. Lengths totalling 10 would still give
        // 3, since 10 / 3 truncates.
        totalLen = totalLen / mBlankSelectQuestion.getBlankAnswers().size() * mBlankSelectQuestion.getFontSize();
        int screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        screenWidth = (int) (screenWidth * 0.853f);
        // Example on a 1080 px screen: 1080 * 0.853 = 921 and half of that is 460, with a floor of
        // 40 at font size 20, so 60 is kept unchanged.
        if (totalLen > (screenWidth / 2)) {
            totalLen = screenWidth / 2;
        } else if (totalLen < (mBlankSelectQuestion.getFontSize() * 2)) {
            totalLen = mBlankSelectQuestion.getFontSize() * 2;
        }
        blankTextView = new BlankTextView(getContext());
        blankTextView.setBlankWidth(totalLen);
        blankTextView.setLayoutParams(params);
        blankTextView.setBlankItems(mBlankSelectQuestion.getBlankItems(), mBlankSelectQuestion.getFontSize());
        blankTextView.setClickable(true);
        blankTextView.setFocusable(true);
        blankTextView.setFocusableInTouchMode(true);
        blankTextView.setOnTagDisSelectListener(tagDisSelectListener);

        content.addView(blankTextView);

        View spaceView = new View(getContext());
        spaceView.setLayoutParams(spaceParams);
        content.addView(spaceView, spaceParams);

        int padding = (int) getResources().getDimension(R.dimen.size_15dip);
        answerContainer = new FrameLayout(getContext());
        answerContainer.setPadding(0, 0, padding, padding);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        answerView = new AnswerTextView(getContext());
        answerContainer.setBackgroundResource(R.drawable.bg_blank_select_answertext);
        params1.setMargins(padding / 3, padding / 3, padding, padding);
        answerView.setLayoutParams(params1);
        answerView.setTextSize(mBlankSelectQuestion.getFontSize());
        answerView.setmBlankTextView(blankTextView);
        answerView.setBlankSelectCompoentView(this);
        answerView.setOnTagClickListener(tagClickListener);
        answerView.setTags(mBlankSelectQuestion.getBlankAnswers());
        answerContainer.addView(answerView, params1);
        content.addView(answerContainer, params);

        // Both links must exist before restoreAnswer runs, because it updates tags in the answer
        // view and refreshes the blank view.
        blankTextView.setBlankSelectCompoentView(this);
        blankTextView.setAnswerTextView(answerView);

        View bottom = LayoutInflater.from(getContext()).inflate(R.layout.layout_blank_select_bottom, null);
        helpButton = (Button) bottom.findViewById(R.id.help);
        commitButton = (Button) bottom.findViewById(R.id.commit);
        helpButton.setVisibility(View.GONE);
        commitButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        // Commit starts out unclickable; refreshContent turns it on once every question blank is
        // filled.
        commitButton.setClickable(false);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = (int) getResources().getDimension(R.dimen.size_10dip) * 3;
        params2.gravity = Gravity.CENTER;
        bottom.setLayoutParams(params2);
        content.addView(bottom, params2);

        addView(content);
        // Runs last because it writes into the blanks and tags of the views built above.
        restoreAnswer();
    }

    @Override
    public void onClick(View v) {
        // Help opens BlankSelectFeedActivity for a result, passing the answer json. Commit stores
        // the answer, grades it, then reports the question id to submitListener if one was given.
        switch (v.getId()) {
        case R.id.help:
            Intent intent = new Intent(context, BlankSelectFeedActivity.class);
            intent.putExtra("json", answerJson.toString());
            intent.putExtra("isMainPage", isMainPage);
            ((Activity) context).startActivityForResult(intent, 0);
            ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            break;
        case R.id.commit:
            // Must come before showResult, which grades the answer stored in the checkpoint page
            // rather than reading the blanks directly.
            submitAnswer();
            showResult();
            if (submitListener != null) {
                submitListener.onTimeChanged(mBlankSelectQuestion.getQuestionId());
            }
            break;
        }
    }

    /**
     * For each stored string j, picks the first tag whose content matches and is still unselect,
     * puts it in question blank j, and marks both as selected. Stored strings past the blank count
     * are skipped. Example: stored ["cat","cat"] with two "cat" tags fills blank 0 from the first
     * tag and blank 1 from the second, because the first is no longer unselect. A string with no
     * free matching tag leaves its blank as it was.
     */
    private void restoreAnswer() {
        if (type != 3) {
            if (checkpointPage != null) {
                if (checkpointPage.isFinished()) {
                    Answer answer = checkpointPage.getAnswers().get(mBlankSelectQuestion.getQuestionId() + "");
                    if (answer != null && answer.blankAnswer != null) {
                        for (int j = 0; j < answer.blankAnswer.length; j++) {
                            String str = answer.blankAnswer[j];
                            if (j < mBlankSelectQuestion.getQuestionBlankItems().size()) {
                                BlankItem item = mBlankSelectQuestion.getQuestionBlankItems().get(j);
                                for (int m = 0; m < mBlankSelectQuestion.getBlankAnswers().size(); m++) {
                                    BlankAnswer selectedTag = mBlankSelectQuestion.getBlankAnswers().get(m);
                                    if (selectedTag.getContent().equals(str) && selectedTag.getState() == ItemAnimState.unselect) {
                                        item.content = str;
                                        item.answer = selectedTag;
                                        item.state = ItemState.selected;
                                        selectedTag.setState(ItemAnimState.selected);
                                        answerView.updateTagState(selectedTag);
                                        blankTextView.refresh();
                                        break;
                                    }
                                }
                            }
                        }

                        // Reached only for a finished page whose stored answer has blank contents,
                        // and it locks the question at once.
                        showResult();
                    }
                }
            }
        }
    }

    /**
     * finished stays true unless some non-null question blank is still unselect. Null items are
     * ignored, and a question with zero blanks enables commit.
     */
    @Override
    public void refreshContent() {
        boolean finished = true;
        for (BlankItem item : mBlankSelectQuestion.getQuestionBlankItems()) {
            finished = item != null && item.state == ItemState.unselect ? false : finished;
        }
        if (finished) {
            commitButton.setBackgroundResource(R.drawable.button);
            commitButton.setClickable(true);
            commitButton.setOnClickListener(this);
        } else {
            commitButton.setBackgroundResource(R.drawable.button_hl);
            commitButton.setClickable(false);
        }
    }

    /**
     * Starts true and is only ever set to false, by submitAnswer or showResult, so after one wrong
     * grading it stays false for the life of the view.
     */
    private boolean isAllRight = true;

    /**
     * Locks the question: the blank view goes to mode 1, the answer view is marked finished and
     * the commit button loses its background and clickability. It then compares each question
     * blank's rightAnswer with the stored string at the same index.
     */
    private void showResult() {
        hasCommitted = true;
        blankTextView.setMode(1);
        answerView.setFinished(true);
        commitButton.setBackgroundResource(0);
        commitButton.setClickable(false);
        // Without checkpointPage or a stored answer the question is marked wrong; a stored answer
        // must have a non-null blankAnswer.
        Answer answer = checkpointPage != null ? checkpointPage.getAnswers().get(mBlankSelectQuestion.getQuestionId() + "") : null;
        int mainQuestionCount = mBlankSelectQuestion.getQuestionBlankItems().size();
        for (int i = 0; i < mainQuestionCount; i++) {
            // A stored array shorter than the blank list marks the question wrong and ends the
            // loop. Example: 3 blanks with stored ["a","b"] fail when i is 2.
            if (answer != null && i < answer.blankAnswer.length) {
                BlankItem blankItem = mBlankSelectQuestion.getQuestionBlankItems().get(i);
                if (!blankItem.rightAnswer.equals(answer.blankAnswer[i])) {
                    isAllRight = false;
                }
            } else {
                isAllRight = false;
                break;
            }
        }

        // A right result shows the right-answer text in the right colour and hides help. A wrong
        // one shows the wrong-answer text and makes the help button visible, labelled with the
        // answer string.
        if (isAllRight) {
            commitButton.setText(getResources().getString(R.string.right_answer));
            commitButton.setTextColor(getResources().getColor(R.color.right));
            helpButton.setVisibility(View.GONE);
        } else {
            commitButton.setText(getResources().getString(R.string.wrong_answer));
            commitButton.setTextColor(getResources().getColor(R.color.wrong));
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setBackgroundResource(R.drawable.button);
            helpButton.setText(getResources().getString(R.string.answer));
        }
    }

    public void giveUp() {
        // The give-up answer, with no blank contents, is stored first, so showResult marks it
        // wrong.
        if (checkpointPage != null) {
            Answer answer = new Answer();
            answer.isRight = false;
            answer.questionId = mBlankSelectQuestion.getQuestionId();
            answer.type = 1;
            answer.blankAnswer = new String[0];
            checkpointPage.putAnswer(mBlankSelectQuestion.getQuestionId(), answer);
        }
        showResult();
    }

    /**
     * Grades every item the blank view holds by comparing rightAnswer with the chosen content as
     * strings, and records the per-blank strings and flags. Status is 1 when isAllRight holds and
     * 0 otherwise. The result replaces any answer stored for this question id, so checkpointPage
     * must be non-null here.
     */
    private void submitAnswer() {
        int count = blankTextView.getBlankItems().size();
        Answer answer = new Answer();
        String[] answers = new String[count];
        boolean[] isRights = new boolean[count];
        for (int i = 0; i < count; i++) {
            BlankItem item = blankTextView.getBlankItems().get(i);
            boolean isRight = item.rightAnswer.equals(item.content);
            answers[i] = item.content;
            isRights[i] = isRight;
            if (!isRight) {
                isAllRight = false;
            }
        }
        answer.blankAnswer = answers;
        answer.blankAnswersIsRight = isRights;
        answer.questionId = mBlankSelectQuestion.getQuestionId();
        // isAllRight may already be false from an earlier grading, and then this answer is stored
        // as wrong even if every blank matches.
        answer.status = isAllRight ? 1 : 0;
        answer.isRight = isAllRight;
        answer.type = 2;
        checkpointPage.putAnswer(mBlankSelectQuestion.getQuestionId(), answer);
    }

    public BlankSelectQuestion getmBlankSelectQuestion() {
        return mBlankSelectQuestion;
    }

    /**
     * Affects only the extra sent on later help taps.
     */
    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }
}
