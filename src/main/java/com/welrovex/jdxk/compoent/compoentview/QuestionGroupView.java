/*
 * Shows a question group as a card: a title, a column of rich-text paragraphs built from the JSON
 * array, and buttons that open QuestionGroupDialog over the group's CheckpointPages. The finished
 * flag starts from whether the course's learn status already holds an answer for questionId. It
 * decides whether the start button reopens the original pages or the pages from getUnAnsweredPage,
 * shuffled if requested. The dialog reports back through onAnswerUpdated, which records the
 * answers on the course on the first submission, switches the card to its retake state and makes
 * the start button clickable again after each click blocked it.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.QuestionGroupDialog;
import com.welrovex.jdxk.compoent.bean.BaseQuestion;
import com.welrovex.jdxk.compoent.listener.AnswerListener;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionGroupView extends LinearLayout implements View.OnClickListener, AnswerListener {
    /**
     * Passed to the dialog as is; the retake path builds a separate array, so shuffling never
     * reorders this one.
     */
    private CheckpointPage[] pages;
    private BaseQuestion baseQuestion = new BaseQuestion();
    private String title;
    private JSONArray questions;
    TextView startButton;
    TextView reportButton;
    private int sourceType;
    /**
     * True once the group has a recorded answer; both button handlers read it, and buildUi and
     * onAnswerUpdated set it.
     */
    private boolean finished = false;
    private long questionId;
    private Course course;
    private boolean shuffle;

    public QuestionGroupView(Context context, String title, boolean shuffle, final CheckpointPage[] pages,
                             Course course, long questionId, int sourceType, JSONArray questions) {
        this(context, null, title, shuffle, pages, course, questionId, sourceType, questions);
    }

    /**
     * Every field must be assigned before buildUi, which reads title, questions, pages and course.
     */
    public QuestionGroupView(Context context, AttributeSet attrs, int defStyle, String title, boolean shuffle, final CheckpointPage[] pages,
                             Course course, long questionId, int sourceType, JSONArray questions) {
        super(context, attrs, defStyle);
        baseQuestion.setQuestionId(questionId);
        this.pages = pages;
        this.sourceType = sourceType;
        this.questionId = questionId;
        this.course = course;
        this.title = title;
        this.shuffle = shuffle;
        this.questions = questions;
        buildUi();
    }

    public QuestionGroupView(Context context, AttributeSet attrs, String title, boolean shuffle, final CheckpointPage[] pages,
                             Course course, long questionId, int sourceType, JSONArray questions) {
        this(context, attrs, 0, title, shuffle, pages, course, questionId, sourceType, questions);
    }

    private void buildUi() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_checkpoint_item_page);
        TextView tv = new TextView(getContext());
        tv.setTextColor(Color.WHITE);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        int p = CommonUtils.dpToPx(38);
        tv.setPadding(CommonUtils.dpToPx(10), p, CommonUtils.dpToPx(10), p);
        tv.setGravity(Gravity.CENTER);
        tv.getPaint().setFakeBoldText(true);
        tv.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        addView(tv, params);
        try {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setMinimumHeight(CommonUtils.dpToPx(150));
            // Each JSON entry becomes one paragraph. Entries for which the factory returns null
            // are skipped and add no spacer, and the first and last paragraphs get 20 dp outer
            // margins.
            for (int i = 0; i < questions.length(); i++) {
                JSONObject object = questions.getJSONObject(i);
                RichTextView richText = ComponentFactory.createLeftRichText(getContext(), object);
                if (richText != null) {
                    LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    p1.leftMargin = CommonUtils.dpToPx(30);
                    p1.rightMargin = CommonUtils.dpToPx(30);
                    if (i == 0) {
                        p1.topMargin = CommonUtils.dpToPx(20);
                    }
                    if (i == questions.length() - 1) {
                        p1.bottomMargin = CommonUtils.dpToPx(20);
                    }
                    richText.setLayoutParams(p1);
                    linearLayout.addView(richText, p1);
                    //段落之间按前后文字比例加入间隔
                    if (i != questions.length() - 1) {
                        // The spacer height is the mean of this paragraph's multiplier and the
                        // next entry's measured size, times 0.8, cut to whole pixels: 20 and 30
                        // give 25, so 20 px. A next size that is not positive leaves only the
                        // current multiplier.
                        float nextScale = ComponentFactory.measureFontSize(questions.getJSONObject(i + 1));
                        float shiftScale;
                        if (nextScale > 0) {
                            shiftScale = (richText.getMultiplier() + nextScale) / 2.0f;
                        } else {
                            shiftScale = richText.getMultiplier();
                        }
                        View v = new View(getContext());
                        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (shiftScale * 0.8f));
                        v.setLayoutParams(p2);
                        linearLayout.addView(v, p2);
                    }
                }
            }
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(lp);
            addView(linearLayout, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startButton = new TextView(getContext());
        startButton.setText("开始答题");
        startButton.getPaint().setFakeBoldText(true);
        startButton.setTextColor(Color.WHITE);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        startButton.setPadding(0, CommonUtils.dpToPx(16), 0, CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.leftMargin = CommonUtils.dpToPx(20);
        params1.rightMargin = CommonUtils.dpToPx(20);
        params1.bottomMargin = CommonUtils.dpToPx(25);
        startButton.setLayoutParams(params1);
        startButton.setOnClickListener(this);
        startButton.setGravity(Gravity.CENTER);
        startButton.setBackgroundResource(R.drawable.login_button_bg);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays unclickable until the dialog calls onAnswerUpdated.
                startButton.setClickable(false);
                CheckpointPage[] tempPages;
                // A finished group is retaken on the pages from getUnAnsweredPage, shuffled when
                // shuffle is set; an unfinished group opens the original pages in their stored
                // order.
                if(finished) {
                    tempPages = new CheckpointPage[pages.length];
                    for(int i = 0; i < pages.length; i ++) {
                        tempPages[i] = pages[i].getUnAnsweredPage();
                    }
                    if(shuffle) {
                        tempPages = shufflePages(tempPages);
                    }
                } else {
                    tempPages = pages;
                }
                QuestionGroupDialog dialog = new QuestionGroupDialog(getContext(), tempPages, false, sourceType, shuffle, questionId, course, true);
                dialog.setListener(QuestionGroupView.this);
                dialog.show();
            }
        });
        addView(startButton, params1);

        reportButton = new TextView(getContext());
        reportButton.setText("查看报告");
        reportButton.getPaint().setFakeBoldText(true);
        reportButton.setTextColor(Color.WHITE);
        reportButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        reportButton.setPadding(0, CommonUtils.dpToPx(16), 0, CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.leftMargin = CommonUtils.dpToPx(20);
        params2.rightMargin = CommonUtils.dpToPx(20);
        params2.bottomMargin = CommonUtils.dpToPx(25);
        reportButton.setLayoutParams(params1);
        reportButton.setGravity(Gravity.CENTER);
        reportButton.setBackgroundResource(R.drawable.login_button_bg);
        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the report also blocks the start button until the dialog reports back.
                startButton.setClickable(false);
                QuestionGroupDialog dialog = new QuestionGroupDialog(getContext(), pages, finished, sourceType, shuffle, questionId, course, false);
                dialog.setListener(QuestionGroupView.this);
                dialog.show();
            }
        });
        addView(reportButton, params2);

        // A stored answer under questionId opens the card in its retake state with the report
        // button shown; without a course the card always starts fresh.
        if(course != null && course.getLearnStatus().getAnswer(questionId + "") != null) {
            startButton.setText("再次练习");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            params1.bottomMargin = CommonUtils.dpToPx(10);
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setText("查看报告");
            reportButton.setTextColor(Color.BLACK);
            reportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            reportButton.setVisibility(View.VISIBLE);
            finished = true;
        } else {
            startButton.setText("开始答题");
            startButton.setTextColor(Color.WHITE);
            startButton.setBackgroundResource(R.drawable.login_button_bg);
            finished = false;
            reportButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

    }

    public BaseQuestion getBaseQuestion() {
        return baseQuestion;
    }

    /**
     * Only the first submission of an unfinished group is recorded: the per-question answers go
     * into the learn status, and a summary record of type 5 with isRight taken from allRight is
     * stored under questionId. Later calls and calls that are not submissions only make the start
     * button clickable again.
     */
    @Override
    public void onAnswerUpdated(boolean isSubmit, HashMap<String, Course.Answer> answers, boolean allRight) {

        if (!finished && isSubmit) {
            finished = true;
            if (course != null) {
                course.getLearnStatus().putQuestionGroupAnswers(answers);
                Course.Answer answerObj = new Course.Answer();
                answerObj.questionId = questionId;
                answerObj.type = 5;
                answerObj.isRight = allRight;
                course.getLearnStatus().putAnswer(questionId + "", answerObj);
            }

            startButton.setText("再次练习");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            finished = true;
            reportButton.setText("查看报告");
            reportButton.setTextColor(Color.BLACK);
            reportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            reportButton.setVisibility(View.VISIBLE);
        }
        startButton.setClickable(true);
    }

    //打乱小专题顺序
    public static CheckpointPage[] shufflePages(CheckpointPage[] models) {
        // Draws a random index from the unused prefix, copies that page to result[i], then moves
        // the last unused page into the drawn slot: for [A,B,C], drawing 1 gives result[0]=B and
        // models [A,C,C], and later draws use only indices 0–1. The input array is overwritten, so
        // callers must pass an array they no longer need.
        CheckpointPage[] result = new CheckpointPage[models.length];
        int length = models.length;
        for(int i = 0; i < length; i++) {
            Random random = new Random();
            int rand = random.nextInt(length - i);
            result[i] = models[rand];
            models[rand] = models[length - i -1];
        }
        return result;
    }
}
