/*
 * Renders one choice question as tappable options, one per row or four per row, and grades the
 * learner's pick. Selections live in a BitSet, and getMyAnswer packs bits 0–7 into an int mask
 * that is compared with question.getAnswer(). When there is at most one correct index and the
 * expected mask is nonzero, the first tap grades at once; otherwise the commit button drives
 * grading. Grading runs showResult, which sets answered to lock further taps, turns the commit
 * button into a result label and redraws the options with correct-answer markers. The mask is then
 * stored on the CheckpointPage and the TimeListener is notified, and saved masks are unpacked back
 * into the BitSet when the page is finished.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.bean.Question;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.BitSet;

public class ChoiceQuestionView2 extends LinearLayout implements View.OnClickListener{
    private Question question;
    private Context context;
    /**
     * Bit i is set while option i is chosen; only bits 0–7 are read when packing or checking the
     * selection, so options past the eighth never count.
     */
    private BitSet selected;
    /**
     * Set by showResult; once true, every option tap is ignored.
     */
    private boolean answered = false;

    /**
     * Indices of the correct options, read only to place the check marker when the options are
     * redrawn.
     */
    private int [] correctAnswers;
    /**
     * Notified after each graded answer is stored; may be null.
     */
    private TimeListener answerListener;
    /**
     * Packed bitmask of the chosen options, -1 until it is computed or restored.
     */
    private int answer = -1;
    private boolean isNote = false;
    /**
     * Holds the answer records; when null, answers are neither saved nor restored.
     */
    private CheckpointPage page;

    private Button helpButton;
    private Button commitButton;

    private TextView questionView;
    private LinearLayout choiceLayout;
    /**
     * True when a tap grades immediately; false means grading waits for the commit button.
     */
    private boolean instantAnswer = true;
    private String [] options;
    /**
     * Mode 1 shows the graded view right after construction; mode 3 skips restoring a saved
     * answer.
     */
    private int mode;
    private boolean isMainPage = true;
    private long sourceId;

    public ChoiceQuestionView2(Context context, Question question, int mode, long sourceId, CheckpointPage page, Course course, TimeListener listener) {
        this(context, null, question, mode, sourceId, page, course, listener);
    }

    /**
     * Per-slot view ids inside one horizontal row of four: slot i of any row uses textIds[i] and
     * imageIds[i].
     */
    private int [] textIds = new int []{R.id.text1, R.id.text2, R.id.text3, R.id.text4};
    private int [] imageIds = new int []{R.id.image1, R.id.image2, R.id.image3, R.id.image4};


    /**
     * The options must be built before restoreAnswer and showResult run, because both redraw the
     * child views that the build step added.
     */
    public ChoiceQuestionView2(Context context, AttributeSet attrs, final Question question, int mode, long sourceId, CheckpointPage page, Course course, TimeListener listener) {
        super(context, attrs);
        this.answerListener = listener;
        this.page = page;
        this.question = question;
        this.context = context;
        this.mode = mode;
        this.sourceId = sourceId;
        correctAnswers = question.getCorrcetAnswer();
        options = question.getOptions();
        selected = new BitSet();

        View v = LayoutInflater.from(context).inflate(R.layout.compoent_choice_view, this, true);
        questionView = (TextView)v.findViewById(R.id.question);
        questionView.setText(question.getQuestion());
        if(question.getQuestion().length() <= 0) {
            questionView.setVisibility(View.GONE);
        }
        choiceLayout = (LinearLayout)v.findViewById(R.id.choice_layout);
        // showResult runs the same shape check to pick its refresh method, so the refresh always
        // matches the layout that was built.
        if("horizontal".equals(question.getShape())) {
            buildHorizontalChoices();
        } else {
            buildVerticalChoices();
        }

        helpButton = (Button)v.findViewById(R.id.help);
        helpButton.setOnClickListener(this);
        helpButton.setVisibility(GONE);
        commitButton = (Button)v.findViewById(R.id.commit);
        commitButton.setOnClickListener(this);

        // More than one correct index, or an expected mask of 0, needs an explicit submit; with a
        // mask of 0 the button is enabled at once because hasSelection treats such a question as
        // always answered.
        if((question.getCorrcetAnswer() != null && question.getCorrcetAnswer().length > 1) ||
                question.getAnswer() == 0) {
            instantAnswer = false;
            commitButton.setVisibility(View.VISIBLE);
            if(question.getAnswer() == 0) {
                commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
                commitButton.setClickable(true);
            }
        } else {
            instantAnswer = true;
            commitButton.setVisibility(View.GONE);
        }
        //加载已保存的用户答案
        restoreAnswer();

        // Mode 1 locks the options and shows the graded view whether or not restoreAnswer found a
        // saved answer.
        if(mode == 1) {
            showResult();
        }
    }

    public boolean isInstantAnswer() {
        return instantAnswer;
    }



    /**
     * Adds one row per option with an 8 dp top margin, so a row's child index in choiceLayout
     * equals its option index, which refreshVerticalChoices relies on.
     */
    private void buildVerticalChoices() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = CommonUtils.dpToPx(8);
        for(int index = 0; index < options.length; index ++) {
            View view = LayoutInflater.from(context).inflate(R.layout.compoent_checkpoint_choice_item_vertica, null);
            final ImageView imageView = (ImageView)view.findViewById(R.id.choice_item_right);
            final TextView tv = (TextView)view.findViewById(R.id.choice_item_content);
            tv.setText(options[index]);
            tv.setLineSpacing(10, 1.1f);
            final int a = index;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!answered) {
                        if(selected.get(a)) {
                            selected.set(a, false);
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_checkpoint_choice));
                            tv.setTextColor(getResources().getColor(R.color.text_black));
                        } else {
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_checkpoint_choice_select));
                            selected.set(a, true);
                            tv.setTextColor(Color.WHITE);
                        }
                        if(instantAnswer) {
                            // With something selected, the view grades at once; answer != 0 skips
                            // grading when none of options 0–7 is chosen.
                            if(hasSelection()) {
                                getMyAnswer();
                                if (answer != 0) {
                                    showResult();

                                    //保存答案
                                    if (page != null) {
                                        Course.Answer answerObj = new Course.Answer();
                                        answerObj.answer = answer;
                                        answerObj.isRight = (answer == question.getAnswer());
                                        answerObj.questionId = question.getQuestionId();
                                        // Every answer record this view writes uses type 5.
                                        answerObj.type = 5;
                                        page.putAnswer(question.getQuestionId(), answerObj);
                                    }

                                    if (answerListener != null) {
                                        // Fires only after the record is put on the page, so the
                                        // listener sees the stored answer.
                                        answerListener.onTimeChanged(question.getQuestionId());
                                    }
                                }
                            }
                        } else {
                            // In commit mode a tap only swaps the commit button's background:
                            // button while something is chosen, button_hl when the selection is
                            // empty.
                            if(hasSelection()) {
                                commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
                            } else {
                                commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button_hl));
                            }
                        }
                    }
                }
            });
            view.setLayoutParams(params);
            choiceLayout.addView(view, params);
        }
    }

    /**
     * Lays out four options per inflated row, so row r holds options 4r to 4r+3. Unused slots in
     * the first row are GONE so fewer than four options share that row, while unused slots in
     * later rows are INVISIBLE to keep the columns aligned; with 6 options, row 1 shows options 4
     * and 5 and keeps slots 2 and 3 invisible.
     */
    private void buildHorizontalChoices() {
        for(int index = 0; index < options.length; index += 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.compoent_choice_item_horizontal, null);
            for (int i = 0; i < 4; i++) {
                final int a = i + index;
                LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.layout);
                if(options.length > index + i) {
                    RelativeLayout rl = (RelativeLayout)linearLayout.getChildAt(i);
                    final TextView textView = (TextView)rl.findViewById(textIds[i]);
                    ImageView imageView = (ImageView)rl.findViewById(imageIds[i]);
                    // The correct-answer marker stays hidden until refreshHorizontalChoices runs
                    // after grading.
                    imageView.setVisibility(INVISIBLE);
                    textView.setText(options[a]);
                    // Here only the text view takes clicks, not the whole slot; the toggle and
                    // grading steps match the vertical list.
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!answered) {
                                if(selected.get(a)) {
                                    selected.set(a, false);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_disselect));
                                    textView.setTextColor(getResources().getColor(R.color.black));
                                } else {
                                    selected.set(a, true);
                                    textView.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.choice_horizontal_select));
                                    textView.setTextColor(getResources().getColor(R.color.white));
                                }
                                if(instantAnswer) {
                                    if(hasSelection()) {
                                        getMyAnswer();
                                        if (answer != 0) {
                                            showResult();

                                            //保存答案
                                            if (page != null) {
                                                Course.Answer answerObj = new Course.Answer();
                                                answerObj.answer = answer;
                                                answerObj.isRight = (answer == question.getAnswer());
                                                answerObj.questionId = question.getQuestionId();
                                                answerObj.type = 5;
                                                page.putAnswer(question.getQuestionId(), answerObj);
                                            }

                                            if (answerListener != null) {
                                                answerListener.onTimeChanged(question.getQuestionId());
                                            }
                                        }
                                    }
                                } else {
                                    if(hasSelection()) {
                                        commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
                                    } else {
                                        commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button_hl));
                                    }
                                }
                            }
                        }
                    });

                } else {
                    if(index >= 4) {
                        linearLayout.getChildAt(i).setVisibility(INVISIBLE);
                    } else {
                        linearLayout.getChildAt(i).setVisibility(GONE);
                    }
                }
            }
            choiceLayout.addView(view);
        }
    }

    public void setHelp(boolean b) {
        if(b) {
            helpButton.setVisibility(VISIBLE);
        } else {
            helpButton.setVisibility(GONE);
        }
    }

    /**
     * Grades by comparing the whole packed mask with question.getAnswer(), so a multi-choice
     * answer is right only when the exact set matches: expected 5 (options 0 and 2) against a
     * chosen 1 is wrong. The commit button becomes a non-clickable result label, and the help
     * button shows only when the matching feedback text is non-empty.
     */
    private void showResult() {
        answered = true;
        commitButton.setBackgroundDrawable(null);
        commitButton.setClickable(false);
        commitButton.setVisibility(VISIBLE);
        if(answer == question.getAnswer()) {
            commitButton.setText(getResources().getString(R.string.right_answer));
            commitButton.setTextColor(getResources().getColor(R.color.right));
            if(question.getCorrectFeedback().length() <= 0) {
                helpButton.setVisibility(GONE);
            } else {
                helpButton.setVisibility(VISIBLE);
                helpButton.setBackgroundResource(R.drawable.button);
                helpButton.setText(getResources().getString(R.string.tips));
            }
        } else {
            commitButton.setText(getResources().getString(R.string.wrong_answer));
            commitButton.setTextColor(getResources().getColor(R.color.wrong));
            if(question.getErrorFeedback().length() <= 0) {
                helpButton.setVisibility(GONE);
            } else {
                helpButton.setVisibility(VISIBLE);
                helpButton.setBackgroundResource(R.drawable.button);
                helpButton.setText(getResources().getString(R.string.tips));
            }
        }
        // An expected mask of 0 replaces the right or wrong text set above with the submitted
        // label.
        if(question.getAnswer() == 0) {
            commitButton.setText("已提交");
            commitButton.setTextColor(getResources().getColor(R.color.right));
        }

        if("horizontal".equals(question.getShape())) {
            refreshHorizontalChoices();
        } else {
            refreshVerticalChoices();
        }
    }

    /**
     * Shows the image on every correct option and gives every selected option the
     * bg_checkpoint_choice_wrong background, correct or not; unselected rows go back to the plain
     * background.
     */
    private void refreshVerticalChoices() {
        for(int index = 0; index < options.length; index ++) {
            View view = choiceLayout.getChildAt(index);
            final ImageView imageView = (ImageView)view.findViewById(R.id.choice_item_right);
            final TextView tv = (TextView)view.findViewById(R.id.choice_item_content);
            tv.setText(options[index]);
            if(isCorrectIndex(index)) {
                imageView.setVisibility(VISIBLE);
            } else {
                imageView.setVisibility(INVISIBLE);
            }
            if(selected.get(index)) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_checkpoint_choice_wrong));
            } else {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_checkpoint_choice));
            }
        }
    }

    /**
     * Walks the rows in layout order and maps row i, slot j to option j + i*4, so row 1, slot 2 is
     * option 6; slots past the last option were hidden at build time and are skipped.
     */
    private void refreshHorizontalChoices() {
        for(int i = 0; i < choiceLayout.getChildCount(); i++) {
            View v = choiceLayout.getChildAt(i);
            LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.layout);
            for (int j = 0; j < 4; j ++) {
                int index = j + i*4;
                if(index < options.length) {
                    RelativeLayout rl = (RelativeLayout) linearLayout.getChildAt(j);
                    TextView textView = (TextView)rl.findViewById(textIds[j]);
                    textView.setText(options[index]);
                    ImageView imageView = (ImageView)rl.findViewById(imageIds[j]);
                    if(isCorrectIndex(index)) {
                        imageView.setVisibility(VISIBLE);
                    } else {
                        imageView.setVisibility(INVISIBLE);
                    }
                    if(selected.get(index)) {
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
        switch (v.getId()) {
            case R.id.commit:
                // Reads the selection at press time, so every toggle made before the press counts.
                getMyAnswer();
                // A question with an expected mask of 0 is accepted with an empty selection and is
                // always recorded as right.
                if (answer != 0 || question.getAnswer() == 0) {
                    showResult();

                    //保存答案
                    if (page != null) {
                        Course.Answer answerObj = new Course.Answer();
                        answerObj.answer = answer;
                        answerObj.isRight = (answer == question.getAnswer());
                        if (question.getAnswer() == 0) {
                            answerObj.isRight = true;
                        }
                        answerObj.questionId = question.getQuestionId();
                        answerObj.type = 5;
                        page.putAnswer(question.getQuestionId(), answerObj);
                    }

                    if (answerListener != null) {
                        answerListener.onTimeChanged(question.getQuestionId());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear scan of correctAnswers; duplicate entries make no difference.
     */
    private boolean isCorrectIndex(int index) {
        for(int i = 0; i < correctAnswers.length; i ++) {
            if(correctAnswers[i] == index) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs only outside mode 3 and only for a finished page. It looks up the record by the
     * question id as a string, unpacks its mask into selected (5 sets options 0 and 2), then shows
     * the result even when no record exists for this question.
     */
    private void restoreAnswer() {
        if(mode != 3) {
            if(page != null && page.isFinished()) {
                Course.Answer answerObj = page.getAnswers().get(question.getQuestionId() + "");
                if (answerObj != null) {
                    answer = answerObj.answer;
                    int a = answerObj.answer;
                    for (int i = 0; i < options.length; i++) {
                        // b is 2^i; for a negative saved value such as -1, the a >= b check leaves
                        // every option unselected.
                        int b = (int) Math.pow(2, i);
                        if (a >= b && (a & b) != 0) {
                            selected.set(i, true);
                        }
                    }
                }
                showResult();
            }
        }
    }

    /**
     * An expected mask of 0 counts as answered with nothing chosen; otherwise only options 0–7 are
     * checked, the same eight bits that getMyAnswer packs.
     */
    private boolean hasSelection(){
        if(question.getAnswer() == 0) {
            return true;
        }
        for(int i = 7; i >= 0; i --) {
            if(selected.get(i)) {
                return true;
            }
        }
        return false;
    }

    //将选中项按位拼成二进制答案
    private void getMyAnswer() {
        // Bits go in from 7 down to 0, so option i becomes the 2^i bit: options 1 and 3 give
        // "00001010", which parses to 10. The result is always between 0 and 255.
        StringBuffer sb = new StringBuffer();
        for(int i = 7; i >= 0; i --) {
            sb.append(CommonUtils.boolToString(selected.get(i)));
        }
        answer = Integer.parseInt(sb.toString(), 2);
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Only this field changes; options, correctAnswers and the built views still come from the
     * question passed to the constructor.
     */
    public void setQuestion(Question question) {
        this.question = question;
    }

    /**
     * Unpacks the mask the same way restoreAnswer does and grades it at once; bits already set in
     * selected stay set, and the decoded bits are added to them.
     */
    public void setAnswer(int answer) {
        this.answer = answer;
        int a = answer;
        for (int i = 0; i < options.length; i++) {
            int b = (int) Math.pow(2, i);
            if (a >= b && (a & b) != 0) {
                selected.set(i, true);
            }
        }
        showResult();
    }

    /**
     * Grades and stores whether or not anything is selected. If the view was already graded, the
     * existing answer is kept instead of being re-read from the selection, so repeated calls write
     * the same record; isRight is forced true for an expected mask of 0.
     */
    public void saveAnswer() {
        if(!answered) {
            getMyAnswer();
        }
        showResult();

        //保存答案
        if (page != null) {
            Course.Answer answerObj = new Course.Answer();
            answerObj.answer = answer;
            answerObj.isRight = (answer == question.getAnswer());
            if (question.getAnswer() == 0) {
                answerObj.isRight = true;
            }
            answerObj.questionId = question.getQuestionId();
            answerObj.type = 5;
            page.putAnswer(question.getQuestionId(), answerObj);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return  super.dispatchTouchEvent(ev);
    }

    public void setIsNote(boolean isNote) {
        this.isNote = isNote;
    }

    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }
}
