/*
 * Builds a vertical checkpoint card from a title, a JSON array of rich-text items and a question
 * key, and lets the learner open a spoken-evaluation dialog from it. The constructors store every
 * argument before initViews runs, because the layout code reads them. initViews looks in the
 * course's learn status for an answer under the question key and picks one of two looks:
 * unanswered, with only the start button, or answered, with a restyled start button plus a report
 * button. Both buttons open SpokenEvaluationDialog with this view as its AnswerListener, and
 * onAnswerUpdated switches to the answered look once the dialog reports success.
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
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.SpokenEvaluationDialog;
import com.welrovex.jdxk.compoent.bean.BaseQuestion;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.compoent.listener.AnswerListener;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 闯关Item
 */
public class CheckpointItemView extends LinearLayout implements View.OnClickListener, AnswerListener {

    private Course course;
    private String title;
    /**
     * One JSON object per content line; each becomes a RichTextView through ComponentFactory.
     */
    private JSONArray items;
    /**
     * True once the course holds an answer for questionKey or the dialog reports success; it is
     * read each time a dialog is built.
     */
    private boolean answered = false;
    private BaseQuestion baseQuestion = new BaseQuestion();
    /**
     * Converted to a string to look up the stored answer, and passed to every dialog.
     */
    private long questionKey;

    TextView startButton;
    TextView reportButton;
    private ArrayList<SpokenVoice> spokenVoices;
    /**
     * Passed through unchanged to SpokenEvaluationDialog.
     */
    private int mode;

    public CheckpointItemView(Context context, String title, long questionKey, JSONArray items, ArrayList<SpokenVoice> spokenVoices,
                              int modle, Course course) {
        this(context, null, title, questionKey, items, spokenVoices, modle, course);
    }

    public CheckpointItemView(Context context, AttributeSet attrs, String title, long questionKey, JSONArray items,
                              ArrayList<SpokenVoice> spokenVoices, int mode, Course course) {
        this(context, attrs, 0, title, questionKey, items, spokenVoices, mode, course);
    }

    public CheckpointItemView(Context context, AttributeSet attrs, int defStyleAttr, String title, long questionKey, JSONArray items,
                              ArrayList<SpokenVoice> spokenVoices, int mode, Course course) {
        super(context, attrs, defStyleAttr);
        this.course = course;
        this.questionKey = questionKey;
        this.title = title;
        this.items = items;
        this.spokenVoices = spokenVoices;
        this.mode = mode;
        // Must stay last, because initViews reads every field assigned above.
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_checkpoint_item_page);
        //题目标题
        TextView titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setPadding(CommonUtils.dpToPx(10), CommonUtils.dpToPx(38), CommonUtils.dpToPx(10), CommonUtils.dpToPx(38));
        titleView.setGravity(Gravity.CENTER);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        addView(titleView, layoutParams);
        //问题内容
        try {
            // If reading any item throws, the catch below skips the remaining items and this block
            // is never added, though the title and buttons still appear.
            LinearLayout itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(VERTICAL);
            // Keeps the content area at least 150dp tall even when there are few or no items.
            itemsLayout.setMinimumHeight(CommonUtils.dpToPx(150));
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                // A null result adds nothing for this item, neither the view nor a spacer after
                // it.
                RichTextView view = ComponentFactory.createLeftRichText(getContext(), object);
                if (view != null) {
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                            .LayoutParams.WRAP_CONTENT);
                    lp1.leftMargin = CommonUtils.dpToPx(30);
                    lp1.rightMargin = CommonUtils.dpToPx(30);
                    // Only the first and last items get 20dp outer margins, so a single item gets
                    // both.
                    if (i == 0) {
                        lp1.topMargin = CommonUtils.dpToPx(20);
                    }
                    if (i == items.length() - 1) {
                        lp1.bottomMargin = CommonUtils.dpToPx(20);
                    }
                    view.setLayoutParams(lp1);
                    itemsLayout.addView(view, lp1);
                    if (i != items.length() - 1) {
                        JSONObject nextObject = items.getJSONObject(i + 1);
                        // The spacer height averages this item's text size and the next item's
                        // measured size, then takes 0.8 of that. For example, 40 and 30 average to
                        // 35, giving 28 pixels. A measured size of 0 or less falls back to this
                        // item alone, so 40 gives 32.
                        float nextMultiplier = ComponentFactory.measureFontSize(nextObject);
                        float multiplier;
                        if (nextMultiplier > 0) {
                            multiplier = (view.getMultiplier() + nextMultiplier) / 2;
                        } else {
                            multiplier = view.getMultiplier();
                        }
                        View spaceView = new View(getContext());
                        LinearLayout.LayoutParams splitLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((int)
                                (multiplier * 0.8f)));
                        spaceView.setLayoutParams(splitLp);
                        itemsLayout.addView(spaceView, splitLp);
                    }
                }
            }
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
            itemsLayout.setLayoutParams(layoutParams1);
            addView(itemsLayout, layoutParams1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //底部开始按钮
        startButton = new TextView(getContext());
        startButton.setText("开始");
        startButton.getPaint().setFakeBoldText(true);
        startButton.setTextColor(Color.WHITE);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        startButton.setPadding(0, CommonUtils.dpToPx(16), 0, CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        lp2.leftMargin = CommonUtils.dpToPx(20);
        lp2.rightMargin = CommonUtils.dpToPx(20);
        lp2.bottomMargin = CommonUtils.dpToPx(25);
        startButton.setLayoutParams(lp2);
        startButton.setGravity(Gravity.CENTER);
        startButton.setBackgroundResource(R.drawable.login_button_bg);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answered flag fills two argument positions, so an answered item opens the
                // dialog with both set to true.
                SpokenEvaluationDialog dialog = new SpokenEvaluationDialog(getContext(), answered, questionKey, course,
                        spokenVoices, mode, answered);
                dialog.setResultListener(CheckpointItemView.this);
                dialog.show();
            }
        });
        addView(startButton, lp2);

        reportButton = new TextView(getContext());
        reportButton.setText("查看报告");
        reportButton.getPaint().setFakeBoldText(true);
        reportButton.setTextColor(Color.WHITE);
        reportButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        reportButton.setPadding(0, CommonUtils.dpToPx(16), 0, CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        lp3.leftMargin = CommonUtils.dpToPx(20);
        lp3.rightMargin = CommonUtils.dpToPx(20);
        lp3.bottomMargin = CommonUtils.dpToPx(25);
        reportButton.setLayoutParams(lp2);
        reportButton.setGravity(Gravity.CENTER);
        reportButton.setBackgroundResource(R.drawable.login_button_bg);
        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as the start button except that the last argument is fixed to false;
                // this button is visible only in the answered state.
                SpokenEvaluationDialog dialog = new SpokenEvaluationDialog(getContext(), answered, questionKey, course,
                        spokenVoices, mode, false);
                dialog.setResultListener(CheckpointItemView.this);
                dialog.show();
            }
        });
        addView(reportButton, lp3);
        // A stored answer for questionKey means this item was done before; a null course always
        // gives the unanswered look.
        if (course != null && course.getLearnStatus().getAnswer("" + questionKey) != null) {
            startButton.setText("再次练习");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            // lp2 is the object the start button already holds, so shrinking its bottom margin
            // here still applies at the first layout pass.
            lp2.bottomMargin = CommonUtils.dpToPx(10);

            reportButton.setVisibility(VISIBLE);
            reportButton.setText("查看报告");
            reportButton.setTextColor(Color.BLACK);
            reportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            reportButton.setVisibility(VISIBLE);
            answered = true;
        } else {
            startButton.setText("开始");
            startButton.setTextColor(Color.WHITE);
            startButton.setBackgroundResource(R.drawable.login_button_bg);
            reportButton.setVisibility(GONE);
            answered = false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Returns the instance created with the field; nothing in this class replaces or fills it.
     */
    public BaseQuestion getBaseQuestion() {
        return baseQuestion;
    }

    @Override
    public void onAnswerUpdated(boolean result, HashMap<String, Course.Answer> answers, boolean correct) {
        // Acts only on the first successful update; later updates and failures change nothing, and
        // the answers map and correct flag are not read. Unlike the constructor path, the start
        // button's bottom margin stays at 25dp.
        if (!answered && result) {
            answered = true;
            startButton.setText("再次练习");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            answered = true;
            reportButton.setText("查看报告");
            reportButton.setTextColor(Color.BLACK);
            reportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            reportButton.setVisibility(VISIBLE);
        }
    }
}
