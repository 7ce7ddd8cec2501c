/*
 * Shows a fill-in-the-blank question as a stack of tappable blank fields, lays them out one per
 * row or two per row depending on the question's shape, and grades them on commit. Text never
 * comes from typing here: tapping a blank hands a ResultListener to the host's CommentListener,
 * and the host writes the answer back through onResult, which re-checks whether the commit button
 * may be enabled. Committing sets the shared submitted flag, grades every blank into isRight and
 * blankRight, saves the answer in the course's learn status, optionally posts it to the server and
 * opens a feedback dialog. A saved answer found at construction is graded and displayed at once,
 * leaving the view in its submitted state.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.questionfeed.FeedDialogActivity;
import com.welrovex.jdxk.activity.questionfeed.HelpDialogActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.bean.BlankQuestion;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.listener.ResultListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostAnswerQuestionData;

import org.json.JSONArray;

/**
 * The view is its own click listener for the help and commit buttons; each blank field gets its
 * own listener instead.
 */
public class BlankQuestionView extends LinearLayout implements View.OnClickListener {
    private BlankQuestion question;
    private Context context;
    private LinearLayout choiceLayout;

    private Button helpButton;
    private Button commitButton;
    /**
     * Expected text per blank, in display order; its length fixes how many blanks exist and
     * indexes userAnswers and blankRight.
     */
    private String[] correctAnswers;
    /**
     * Stays null until grading copies typed text in or restoreAnswers loads a saved array, which
     * may be shorter than correctAnswers.
     */
    private String[] userAnswers;
    /**
     * Once true, blank listeners ignore taps and results, and a second commit tap does nothing.
     */
    private boolean submitted = false;
    /**
     * Starts true and is only ever cleared by grading, so one wrong or failed blank makes the
     * whole question wrong.
     */
    private boolean isRight = true;
    /**
     * Empty until grading replaces it with one entry per blank, so submitAnswer posts an empty
     * list if nothing was graded.
     */
    private boolean blankRight[] = {};

    private CommentListener callback;

    private Course course;
    private Course.LearnStatus learnStatus;
    /**
     * Controls the flow: 1 shows results immediately after construction, 2 saves the answer
     * locally without posting it, and 3 neither restores a saved answer nor saves one.
     */
    private int mode;
    private long courseId;
    /**
     * Forwarded as an intent extra to the feedback dialog, so setIsMainPage and setIsNote must run
     * before the user can tap help or commit.
     */
    private boolean isMainPage = true;
    private boolean isNote = false;

    public BlankQuestionView(Context context, AttributeSet attrs, BlankQuestion question,
                             int mode, long courseId, CommentListener callback, Course course) {
        super(context, attrs);
        this.question = question;
        this.context = context;
        this.mode = mode;
        this.courseId = courseId;
        this.callback = callback;
        this.course = course;
        if (course != null) {
            learnStatus = course.getLearnStatus();
        }
        // Must be read before the blanks are built, since both layout methods size their loops
        // from this array.
        correctAnswers = question.getAnswers();
        View view = LayoutInflater.from(context).inflate(R.layout.compoent_blank_question_view, this, true);
        choiceLayout = (LinearLayout) view.findViewById(R.id.choice_layout);
        // Only the exact shape value "double" selects the two-per-row layout; any other value,
        // including null, gives one blank per row.
        if ("double".equals(question.getShape())) {
            initHorizontalBlanks();
        } else {
            initVerticalBlanks();
        }

        helpButton = (Button) view.findViewById(R.id.help);
        helpButton.setOnClickListener(this);
        commitButton = (Button) view.findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
        // Commit starts disabled; updateCommitButton enables it only once every blank holds
        // non-blank text.
        commitButton.setClickable(false);
        // Hides help when the question has no help content; after submission showResult reuses the
        // same button for feedback tips.
        if (question.getHelp().length() <= 0) {
            setHelp(false);
        }
        // Restoring runs after the blanks exist because grading reads and writes their TextViews
        // by child index.
        restoreAnswers();
        // In mode 1 results are shown even with nothing saved; then userAnswers stays null, the
        // lookup throws inside grading's try block, and each blank is marked wrong and blanked.
        if (mode == 1) {
            showResult();
        }
    }

    public BlankQuestionView(Context context, BlankQuestion question, int mode, long courseId, CommentListener callback, Course course) {
        this(context, null, question, mode, courseId, callback, course);
    }

    //竖排填空 - 一个空、两个空、三个空等
    private void initVerticalBlanks() {
        // Adds one row per blank, so child i of choiceLayout is blank i; isVerticalFilled and
        // checkVerticalAnswers depend on that order.
        for (int i = 0; i < correctAnswers.length; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.compoent_blank_item_vertica, null);

            final TextView titleView = (TextView) view.findViewById(R.id.blank_item_title);
            final TextView contentView = (TextView) view.findViewById(R.id.blank_item_content);

            // A lone blank gets a plain icon with no number, while several blanks are numbered
            // from 1, e.g. three blanks show 1, 2, 3.
            if (correctAnswers.length <= 1) {
                titleView.setText((i+1)+"");
                titleView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_one_title_icon));
                titleView.setText("");
            } else {
                titleView.setText((i+1)+"");
                titleView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_choice_title));
            }

            // The host calls back through this listener: onResult fills the blank and re-evaluates
            // commit, and onSuccess(true/false) switches the focus background on or off.
            final ResultListener listener = new ResultListener() {
                @Override
                public void onResult(String result) {
                    if (result != null && !submitted) {
                        contentView.setText(result);
                        updateCommitButton();
                    }
                }
                @Override
                public void onSuccess(boolean show) {
                    if (!submitted) {
                        if (show) {
                            contentView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_has_focus));
                        } else {
                            // On losing focus, a filled blank gets a flat light background and an
                            // empty one gets the empty-input drawable.
                            if (contentView.getText() != null && contentView.getText().length() > 0) {
                                contentView.setBackgroundColor(Color.parseColor("#FAFAFA"));
                            } else {
                                contentView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_empty_input_bg));
                            }
                        }
                    }
                }
            };
            // Passes the blank's current text, or "" when empty, so the host can prefill its
            // input; without a callback tapping does nothing.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && !submitted) {
                        String str = "";
                        if (contentView.getText() != null && contentView.getText().toString().length() >= 1) {
                            str = contentView.getText().toString();
                        }
                        callback.onReply(listener, str);
                    }
                }
            });

            choiceLayout.addView(view);
        }
    }

    //横排填空 - 两个空、三个空等
    private void initHorizontalBlanks() {
        // Each inflated row carries blanks i and i+1, so row r holds blanks 2r and 2r+1; five
        // answers give rows (1,2), (3,4), (5, hidden).
        for (int i = 0; i < correctAnswers.length; i += 2) {
            View mView = LayoutInflater.from(context).inflate(R.layout.compoent_blank_item_horizontal, null);
            TextView titleView1 = (TextView) mView.findViewById(R.id.blank_item_title1);
            final TextView contentView1 = (TextView) mView.findViewById(R.id.blank_item_content1);
            titleView1.setText((i + 1)+"");

            final ResultListener listener1 = new ResultListener() {
                @Override
                public void onResult(String result) {
                    if (result != null && !submitted) {
                        contentView1.setText(result);
                        updateCommitButton();
                    }
                }
                @Override
                public void onSuccess(boolean show) {
                    if (!submitted) {
                        if (show) {
                            contentView1.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_has_focus));
                        } else {
                            if (contentView1.getText() != null && contentView1.getText().length() > 0) {
                                contentView1.setBackgroundColor(Color.parseColor("#FAFAFA"));
                            } else {
                                contentView1.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_empty_input_bg));
                            }
                        }
                    }
                }
            };
            contentView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener1 is always non-null here, so the guard effectively only checks
                    // submitted; the callback is null-checked separately.
                    if (listener1 != null && !submitted) {
                        String str = "";
                        if (contentView1.getText() != null && contentView1.getText().toString().length() >= 1) {
                            str = contentView1.getText().toString();
                        }
                        if(callback != null) {
                            callback.onReply(listener1, str);
                        }
                    }
                }
            });

            TextView titleView2 = (TextView) mView.findViewById(R.id.blank_item_title2);
            final TextView contentView2 = (TextView) mView.findViewById(R.id.blank_item_content2);
            LinearLayout blankLayout2 = (LinearLayout) mView.findViewById(R.id.blank_layout2);
            // With an odd blank count the last row's right half is made INVISIBLE, not GONE, so
            // the left blank keeps the same width as in full rows, and it gets no listener.
            if (i + 1 >= correctAnswers.length) {   // 判断右边是否还有空
                blankLayout2.setVisibility(View.INVISIBLE);
            } else {
                blankLayout2.setVisibility(View.VISIBLE);
                final ResultListener listener2 = new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        if (result != null && !submitted) {
                            contentView2.setText(result);
                            updateCommitButton();
                        }
                    }
                    @Override
                    public void onSuccess(boolean show) {
                        if (!submitted) {
                            if (show) {
                                contentView2.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_has_focus));
                            } else {
                                if (contentView2.getText() != null && contentView2.getText().length() > 0) {
                                    contentView2.setBackgroundColor(Color.parseColor("#FAFAFA"));
                                } else {
                                    contentView2.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.blank_empty_input_bg));
                                }
                            }
                        }
                    }
                };
                contentView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener2 != null && !submitted) {
                            String str = "";
                            if (contentView2.getText() != null && contentView2.getText().toString().length() >= 1) {
                                str = contentView2.getText().toString();
                            }
                            if(callback != null) {
                                callback.onReply(listener2, str);
                            }
                        }
                    }
                });
                titleView2.setText((i + 2)+"");
            }

            choiceLayout.addView(mView);
        }
    }


    /**
     * Switches between VISIBLE and GONE, so a hidden help button takes up no space in the layout.
     */
    public void setHelp(boolean show) {
        if (show) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after every host result; the enabled state uses one drawable and the disabled state
     * another, loaded with the application context.
     */
    private void updateCommitButton() {
        boolean filter = false;
        if ("double".equals(question.getShape())) {
            filter = isHorizontalFilled();
        } else {
            filter = isVerticalFilled();
        }
        if (filter) {
            commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button));
            commitButton.setClickable(true);
        } else {
            commitButton.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.button_hl));
            commitButton.setClickable(false);
        }
    }

    // 判断竖排填空是否做完，便于设置按钮可否点击
    private boolean isVerticalFilled() {
        // Fails on the first blank whose trimmed text is empty; isDo only becomes true after at
        // least one filled blank, so a question with zero answers never enables commit.
        boolean isDo = false;
        for (int i = 0; i < correctAnswers.length; i++) {
            TextView textView = ((TextView) choiceLayout.getChildAt(i).findViewById(R.id.blank_item_content));
            if (textView.getText() != null && textView.getText().toString().trim().length() >= 1) {
                isDo = true;
            } else {
                return false;
            }
        }
        return isDo;
    }

    // 判断横排填空是否做完，便于设置按钮可否点击

    private boolean isHorizontalFilled() {
        // Walks blanks two at a time to match the row layout, checking the right slot only when
        // blank i+1 exists.
        boolean isDo = false;
        for (int i = 0; i < correctAnswers.length; i += 2) {
            // Because i advances by 2 it is always even, so the row index is simply i/2; e.g. i=4
            // reads row 2.
            int num = i / 2;
            if (i % 2 != 0) {
                num = 1;
            }
            View view = choiceLayout.getChildAt(num);

            TextView textView1 = ((TextView) view.findViewById(R.id.blank_item_content1));
            if (textView1.getText() != null && textView1.getText().toString().trim().length() >= 1) {
                isDo = true;
            } else {
                return false;
            }
            if (i + 1 >= correctAnswers.length) {
                continue;
            }
            TextView textView2 = ((TextView) view.findViewById(R.id.blank_item_content2));
            if (textView2.getText() != null && textView2.getText().toString().trim().length() >= 1) {
                isDo = true;
            } else {
                return false;
            }
        }
        return isDo;
    }

    // 显示判定的结果
    private void showResult() {
        // Set before grading so listeners stop reacting; also reached from restoreAnswers and mode
        // 1 without a commit tap.
        submitted = true;
        // Clearing the background and click handling turns the commit button into a plain result
        // label.
        commitButton.setBackgroundDrawable(null);
        commitButton.setClickable(false);
        if ("double".equals(question.getShape())) {
            checkHorizontalAnswers();
        } else {
            checkVerticalAnswers();
        }
        // A right answer shows tips only when correct feedback exists; a wrong answer always shows
        // tips, which open the error feedback with the expected answers.
        if (isRight) {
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
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setBackgroundResource(R.drawable.button);
            helpButton.setText(getResources().getString(R.string.tips));
        }
    }


    // 恢复上次回答的结果
    private void restoreAnswers() {
        // Looks up the saved answer by the question id as a string, the same key submitAnswer
        // writes.
        if (mode != 3 && learnStatus != null) {
            Course.Answer answer = learnStatus.getAnswer(question.getQuestionId() + "");
            // A saved array longer than the blank count is ignored; a shorter one is accepted, and
            // missing indices throw inside grading and count as wrong.
            if (answer != null && answer.blankAnswer != null && answer.blankAnswer.length <= correctAnswers.length) {
                userAnswers = answer.blankAnswer;
                showResult();
            }
        }
    }

    // 判断竖排填空答案是否正确
    private void checkVerticalAnswers() {
        // Rebuilt on each grading so its length always matches the current blank count.
        blankRight = new boolean[correctAnswers.length];
        for (int i = 0; i < correctAnswers.length; i++) {
            TextView textView = ((TextView) choiceLayout.getChildAt(i).findViewById(R.id.blank_item_content));
            // Text currently shown in a blank overrides any restored value at the same index; the
            // array is created lazily on the first non-empty blank.
            if (textView.getText() != null && textView.getText().length() > 0) {
                if (userAnswers == null) userAnswers = new String[correctAnswers.length];
                userAnswers[i] = textView.getText().toString();
            }
            // Array lookups that fail, e.g. null userAnswers or a short restored array, land in
            // the catch below and mark the blank wrong.
            try {
                String userAnswer = userAnswers[i];
                if(isAnswerCorrect(correctAnswers[i],userAnswer)) {
                    textView.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                    textView.setTextColor(getResources().getColor(R.color.white));
                    blankRight[i] = true;
                } else {
                    blankRight[i] = false;
                    isRight = false;
                    textView.setBackgroundColor(getResources().getColor(R.color.gray));
                    textView.setTextColor(getResources().getColor(R.color.text_black));
                }
                if (userAnswer != null) {
                    textView.setText(userAnswer);
                } else {
                    textView.setText("");
                }

            } catch (Exception e) {
                // A failed blank is shown grey with empty text and clears isRight, but its
                // blankRight entry stays false from the fresh array.
                e.printStackTrace();
                isRight = false;
                textView.setBackgroundColor(getResources().getColor(R.color.gray));
                textView.setTextColor(getResources().getColor(R.color.text_black));
                textView.setText("");
            }
        }
    }

    // 判断横排填空答案是否正确
    private void checkHorizontalAnswers() {
        // Same grading as the vertical version, but blanks are reached as the left and right slot
        // of row i/2.
        blankRight = new boolean[correctAnswers.length];
        for (int i = 0; i < correctAnswers.length; i += 2) {
            int num = i / 2;
            if (i % 2 != 0) {
                num = 1;
            }
            View view = choiceLayout.getChildAt(num);
            TextView textView1 = ((TextView) view.findViewById(R.id.blank_item_content1));
            try {
                if (textView1.getText() != null && textView1.getText().length() > 0) {
                    if (userAnswers == null) userAnswers = new String[correctAnswers.length];
                    userAnswers[i] = textView1.getText().toString();
                }
                String userAnswer = userAnswers[i];
                if(isAnswerCorrect(correctAnswers[i],userAnswer)) {
                    textView1.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                    textView1.setTextColor(getResources().getColor(R.color.white));
                    blankRight[i] = true;
                } else {
                    blankRight[i] = false;
                    isRight = false;
                    textView1.setBackgroundColor(getResources().getColor(R.color.gray));
                    textView1.setTextColor(getResources().getColor(R.color.text_black));
                }
                if (userAnswer != null) {
                    textView1.setText(userAnswer);

                } else {
                    textView1.setText("");
                }

            } catch (Exception e) {
                isRight = false;
                textView1.setBackgroundColor(getResources().getColor(R.color.gray));
                textView1.setTextColor(getResources().getColor(R.color.text_black));
                textView1.setText("");
            }
            // The last row of an odd-count question has no right blank, so grading stops after its
            // left one.
            if (i + 1 >= correctAnswers.length) {
                continue;
            }

            TextView textView2 = ((TextView) view.findViewById(R.id.blank_item_content2));
            try {
                if (textView2.getText() != null && textView2.getText().length() > 0) {
                    if (userAnswers == null) userAnswers = new String[correctAnswers.length];
                    userAnswers[i + 1] = textView2.getText().toString();

                }
                String userAnswer = userAnswers[i + 1];
                if(isAnswerCorrect(correctAnswers[i+1],userAnswer)) {
                    blankRight[i + 1] = true;
                    textView2.setBackgroundColor(getResources().getColor(R.color.blank_answer_right));
                    textView2.setTextColor(getResources().getColor(R.color.white));
                } else {
                    blankRight[i + 1] = false;
                    isRight = false;
                    textView2.setBackgroundColor(getResources().getColor(R.color.gray));
                    textView2.setTextColor(getResources().getColor(R.color.text_black));
                }
                if (userAnswer != null) {
                    textView2.setText(userAnswer);
                } else {
                    textView2.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                isRight = false;
                textView2.setBackgroundColor(getResources().getColor(R.color.gray));
                textView2.setTextColor(getResources().getColor(R.color.text_black));
                textView2.setText("");
            }

        }
    }

    /**
     * 判断答案是否正确
     */
    private boolean isAnswerCorrect(String corAnswer, String myAnswer) {
        // Null on either side compares as empty text, so a missing saved answer only matches an
        // empty expected answer.
        String useMyAnswer = myAnswer == null ? "" : myAnswer;

        String useCorAnswer = corAnswer == null ? "" : corAnswer;
        useCorAnswer = normalizeAnswer(useCorAnswer);
        useMyAnswer = normalizeAnswer(useMyAnswer);

        return useMyAnswer.equals(useCorAnswer);

    }

    // 将全角符号替换为对应的半角符号
    private String normalizeAnswer(String sAnswer) {
        // The first 15 entries are full-width or CJK symbols and the last 15 are their ASCII
        // counterparts at the same offset, e.g. "，" maps to "," and "×" maps to "*".
        String mapStr[] = {"！", "，", "。", "；", "？", "\u3000", "／", "＋", "－", "＝", "×", "％", "（", "）", "｜",
                "!", ",", ".", ";", "?", " ", "/", "+", "-", "=", "*", "%", "(", ")", "|"
        };

        // Pairs entry i with entry i+15; replaceAll treats each full-width symbol as a regex
        // pattern, which none of these characters break.
        for (int i = 0; i < mapStr.length / 2; i++) {
            sAnswer = sAnswer.replaceAll(
                    mapStr[i],
                    mapStr[mapStr.length / 2 + i]
            );
        }

        return sAnswer.trim();
    }

    @Override
    public void onClick(View view) {
        // The context must be an Activity, since both branches cast it to start the dialog and set
        // its transition.
        switch (view.getId()) {
            case R.id.help: {
                // 当题目已提交时，help按钮切换为提示按钮，用来查看答案解析
                if (submitted) {
                    Intent i = new Intent(context, FeedDialogActivity.class);
                    if (isRight) {
                        i.putExtra("array", question.getCorrectFeedback().toString());
                        i.putExtra("mode", "right");
                    } else {
                        i.putExtra("array", question.getErrorFeedback().toString());
                        i.putExtra("mode", "wrong");
                        i.putExtra("answers", question.getAnswers());
                    }
                    i.putExtra("isNote", isNote);
                    i.putExtra("courseId", courseId);
                    i.putExtra("isMainPage", isMainPage);
                    ((Activity) context).startActivityForResult(i, 0);
                    ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);

                } else {
                    // 显示帮助内容
                    Intent i = new Intent(context, HelpDialogActivity.class);
                    i.putExtra("array", question.getHelp().toString());
                    i.putExtra("courseId", courseId);
                    context.startActivity(i);
                    ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
                }

                break;
            }
            case R.id.commit: {
                // Ignores taps after submission, including a view restored in its submitted state.
                if (submitted) {
                    break;
                }
                // Set immediately, not inside the delayed task, so blanks and further taps are
                // blocked during the 200 ms wait.
                submitted = true;
                // Lets the host drop any pending input requests before the result is shown.
                if (callback != null) {
                    callback.cancelRequests();
                }
                // 显示结果并提交
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Grading must run before submitAnswer, which reads userAnswers,
                        // blankRight and isRight produced here.
                        showResult();
                        if (mode != 3) {
                            submitAnswer();
                        }
                        Intent i = new Intent(context, FeedDialogActivity.class);
                        i.putExtra("isMainPage", isMainPage);
                        if (isRight) {
                            i.putExtra("array", question.getCorrectFeedback().toString());
                            i.putExtra("mode", "right");
                            // A right answer with no correct feedback stops here, so no dialog
                            // opens; a wrong answer always opens one.
                            if (question.getCorrectFeedback().length() <= 0) {
                                return;
                            }
                        } else {
                            i.putExtra("array", question.getErrorFeedback().toString());
                            i.putExtra("mode", "wrong");
                            i.putExtra("answers", question.getAnswers());
                        }
                        i.putExtra("isNote", isNote);
                        i.putExtra("courseId", courseId);
                        ((Activity) context).startActivityForResult(i, 0);
                        ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
                    }
                }, 200);
                break;
            }
        }
    }

    // 作答完毕，网络提交结果
    private void submitAnswer() {
        // Builds the record restoreAnswers reads back later; status mirrors isRight as 1 or 0, and
        // type 2 tags it as a blank question.
        Course.Answer answer = new Course.Answer();
        answer.blankAnswer = userAnswers;
        answer.blankAnswersIsRight = blankRight;
        answer.questionId = question.getQuestionId();
        if (isRight) {
            answer.status = 1;
        } else {
            answer.status = 0;
        }
        answer.isRight = isRight;
        answer.type = 2;
        // Saved into the in-memory learn status under the question id string, so a rebuilt view
        // for this question shows the graded state.
        if (learnStatus != null) {
            learnStatus.putAnswer(question.getQuestionId() + "", answer);
        }
        // Mode 2 keeps the answer local; other modes post each blank's text and correctness as
        // JSON arrays in blank order.
        if (mode != 2) {
            PostAnswerQuestionData postQuestionData = new PostAnswerQuestionData();
            JSONArray tempAnswer = new JSONArray();
            for (int i = 0; i < userAnswers.length; i++) {
                tempAnswer.put(userAnswers[i]);
            }
            postQuestionData.blankAnswers = tempAnswer;
            postQuestionData.questionId = question.getQuestionId();
            postQuestionData.courseId = courseId;

            JSONArray mBlankRigth = new JSONArray();
            for (int i = 0; i < blankRight.length; i++) {
                mBlankRigth.put(blankRight[i]);
            }
            postQuestionData.blankAnswersIsRight = mBlankRigth;
            postQuestionData.type = 2;
            postQuestionData.answer = 0;
            postQuestionData.isRight = isRight;

            // The response is ignored, so a failed post leaves the local learn status unchanged
            // and shows nothing to the user.
            ApiService.getInstance().answerQuestion(postQuestionData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int errorNo, String errorMsg, BaseResponse<BaseResponseData> response) {

                }
            });
        }
    }

    public BlankQuestion getQuestion() {
        return this.question;
    }

    /**
     * Passes touches to the default dispatch unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only forwarded as the "isNote" extra when a feedback dialog opens.
     */
    public void setIsNote(boolean value) {
        isNote = value;
    }

    public void setIsMainPage(boolean value) {
        isMainPage = value;
    }
}
