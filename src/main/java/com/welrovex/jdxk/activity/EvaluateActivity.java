/*
 * Screen for rating a course with stars and text, which can also submit the course's recorded
 * answers as one JSON request. onCreate reads the "course" and "getCache" extras, attaches helper
 * listener classes to the views, watches the root view's layout and schedules a task on a Timer
 * after 200 ms. A prompt dialog is built on first use and reused afterwards. A static reference to
 * the newest instance lets finishCurrent close it from other code.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.PostAllAnswerQuesitonData;
import com.welrovex.jdxk.widget.CustomEditText;
import com.welrovex.jdxk.widget.RatingBar;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateActivity extends BaseActivity {

    /**
     * Holds the live instance so that finishCurrent can close it from elsewhere. A newer instance
     * overwrites it, and onDestroy clears it only while it still refers to that instance.
     */
    private static EvaluateActivity current;
    FrameLayout rootView;
    CustomEditText evaluateEdit;
    private Button checkButton;
    private RatingBar starRating;
    private TextView tipText;
    private ScrollView scrollLayout;
    AlertDialog promptDialog;
    private TextView messageText;

    int retryCount = 0;

    /**
     * Receives the delayed message -1000 that onActivityResult posts three seconds after showing
     * the error layout.
     */
    Handler handler = new EvaluateHandler(this);
    int tickCount = 0;

    Course course;
    /**
     * Read from the "getCache" extra using its own value as the default, so it stays false when
     * the extra is absent.
     */
    boolean fromCache;

    /**
     * Does nothing when no instance is open or the last one has been destroyed.
     */
    public static void finishCurrent() {
        if (current != null) {
            current.finish();
        }
    }

    /**
     * The first call builds and shows the dialog, and later calls show it again. The text is set
     * after either branch because messageText exists only once createPromptDialog has run.
     */
    final void showPrompt(String message) {
        if (promptDialog == null) {
            createPromptDialog();
        } else {
            promptDialog.show();
        }
        messageText.setText(message);
    }

    /**
     * show is called before the content view is set and the width is changed, so both apply to the
     * window already on screen. The width comes from R.dimen.dialog_width.
     */
    private void createPromptDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.exercise_promt_dialog, null);
        messageText = (TextView) view.findViewById(R.id.message);
        promptDialog = new AlertDialog.Builder(EvaluateActivity.this)
                .create();
        promptDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new PromptSureListener(this));
        view.findViewById(R.id.cancle).setOnClickListener(new PromptCancelListener(this));
        promptDialog.setContentView(view);
        Window dialogWindow = promptDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Builds {courseId, answerList} with one object per answer, holding questionId, answer, type,
     * blankAnswers, blankAnswerIsRight and isRight. A null blank array is sent as an empty array;
     * for example, a choice answer with no blanks gives "blankAnswers": []. A JSONException on one
     * item drops only that item.
     */
    final void submitAnswers() {
        showLoading();
        JSONObject answers = new JSONObject();
        try {
            Course.Answer[] allAnswers = course.answers;
            answers.put("courseId", course.id);
            JSONArray answerItems = new JSONArray();
            int answerLength = allAnswers.length;
            for (int i = 0; i < answerLength; i++) {
                try {
                    Course.Answer tempAnswer = allAnswers[i];
                    allAnswers[i] = tempAnswer;
                    JSONObject answerItem = new JSONObject();
                    answerItem.put("questionId", tempAnswer.questionId);
                    answerItem.put("answer", tempAnswer.answer);
                    answerItem.put("type", tempAnswer.type);
                    JSONArray blankAnswers = new JSONArray();
                    if (tempAnswer.blankAnswer != null) {
                        for (int j = 0; j < tempAnswer.blankAnswer.length; j++) {
                            blankAnswers.put(tempAnswer.blankAnswer[j]);
                        }
                    }
                    answerItem.put("blankAnswers", blankAnswers);
                    JSONArray blankAnswerIsRights = new JSONArray();
                    if (tempAnswer.blankAnswersIsRight != null) {
                        for (int j = 0; j < tempAnswer.blankAnswersIsRight.length; j++) {
                            blankAnswerIsRights
                                    .put(tempAnswer.blankAnswersIsRight[j]);
                        }
                    }
                    answerItem.put("blankAnswerIsRight", blankAnswerIsRights);
                    answerItem.put("isRight", tempAnswer.isRight);
                    answerItems.put(answerItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            answers.put("answerList", answerItems);
            PostAllAnswerQuesitonData allAnswerQuesitonData = new PostAllAnswerQuesitonData();
            allAnswerQuesitonData.jsonObject = answers;
            // The result goes to SubmitAnswersCallback; the loading dialog shown at the start is
            // not dismissed in this method.
            RequestManager.getInstance().request(allAnswerQuesitonData,
                    new SubmitAnswersCallback(this));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    public void showLoading() {
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 202 with result -1000 is handled: it shows the error layout and posts -1000
        // to the handler after 3000 ms.
        if (requestCode == 202 && resultCode == -1000) {
            findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(-1000, 3000L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "评价页";
        pageType = 1;
        // Registered before any view is set up, so finishCurrent can reach this instance from this
        // point on.
        current = this;
        Intent intent = getIntent();
        fromCache = intent.getBooleanExtra("getCache", fromCache);
        course = (Course) intent.getSerializableExtra("course");
        setContentView(R.layout.activity_evaluate);
        checkButton = (Button) findViewById(R.id.check_btn);
        starRating = (RatingBar) findViewById(R.id.star);
        View leftView = findViewById(R.id.title_left);
        leftView.setOnClickListener(new EvaluateTitleLeftListener(this));
        View outView = findViewById(R.id.out);
        outView.setOnClickListener(new EvaluateOutsideClickListener(this));
        starRating.setOnRatingChangeListener(new RatingChangeListener(this));
        checkButton.setOnClickListener(new CheckButtonClickListener(this));
        scrollLayout = (ScrollView) findViewById(R.id.scroll_layout);
        evaluateEdit = (CustomEditText) findViewById(R.id.et_evlaute);
        tipText = (TextView) findViewById(R.id.tv_evlatue);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new RootLayoutListener(this));
        // The task runs on the Timer's own thread 200 ms after creation, not on the main thread.
        new Timer().schedule(new EvaluateDelayTask(this), 200L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
    }
}
