/*
 * Builds a fill-in-the-blank selection question: a sentence with blanks (BlankTextView) above a
 * pool of answer tags (AnswerTextView), with a bottom bar holding a commit button and a help
 * button. Both child views get a reference back to this view, and refreshContent enables commit
 * once no blank is left unselected. Commit runs submitAnswer, which grades every blank, stores the
 * answer in the course's learn status and, outside modes 2 and 3, posts it to the server.
 * showResult then grades again from that stored answer and locks the view. On construction,
 * restoreAnswer refills the blanks from a stored answer and shows its result at once.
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
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.bean.BlankItem;
import com.welrovex.jdxk.compoent.bean.BlankSelectQuestion;
import com.welrovex.jdxk.compoent.listener.BlankSelectListener;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.state.ItemAnimState;
import com.welrovex.jdxk.compoent.state.ItemState;
import com.welrovex.jdxk.compoent.widget.BlankTextView;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostAnswerQuestionData;
import com.welrovex.jdxk.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 填空选择题题型中的填空选择View
 */
public class BlankSelectView extends BaseBlankSelectCompoentView implements View.OnClickListener {
    private BlankTextView blankTextView;
    private AnswerTextView answerTextView;
    private FrameLayout answerContainer;
    private BlankSelectQuestion question;
    private Button commitButton;//提交答案
    private Button helpButton;//帮助button
    private Context context;
    /**
     * Mode 3 skips restoring a stored answer; modes 2 and 3 skip posting the answer to the server.
     */
    private int mode;
    private long courseId;
    private CheckListener answerCallback;
    /**
     * Stays null when no Course is passed; then no answer is restored or stored, and showResult
     * keeps the grade from submitAnswer.
     */
    private Course.LearnStatus learnStatus;
    private JSONObject answerJson;
    /**
     * Passed to the feedback activity as the "isMainPage" extra.
     */
    private boolean isMainPage=true;

    private boolean hasSubmitted = false;
    /**
     * Starts true and is only ever cleared, by submitAnswer and showResult; the commit handler
     * reads it after both have run to decide whether to open the feedback activity.
     */
    private boolean isAllRight = true;

    public BlankSelectView(Context context, BlankSelectQuestion question,
                           int mode, long courseId, Course course, CheckListener answerCallback,
                           JSONObject answerJson, AnswerTextView.OnTagClickListener tagClickListener, BlankSelectListener tagDisSelectListener) {
        this(context, null, question, mode, courseId, course, answerCallback, answerJson, tagClickListener, tagDisSelectListener);

    }

    public BlankSelectView(Context context, AttributeSet attrs,
                           BlankSelectQuestion question,
                           int mode, long courseId, Course course, CheckListener answerCallback,
                           JSONObject answerJson, AnswerTextView.OnTagClickListener tagClickListener, BlankSelectListener tagDisSelectListener) {
        super(context, attrs);
        this.question = question;
        this.answerCallback = answerCallback;
        this.tagClickListener=tagClickListener;
        this.tagDisSelectListener=tagDisSelectListener;
        this.mode = mode;
        this.courseId = courseId;
        this.context = context;
        this.answerJson=answerJson;
        if (course != null) {
            learnStatus = course.getLearnStatus();
        }
        // Runs last because initView ends in restoreAnswer, which needs question, learnStatus,
        // mode and both listeners already assigned.
        initView();
    }

    /**
     * These have no initializer, so the values the constructor assigns to them before initView are
     * kept.
     */
    private AnswerTextView.OnTagClickListener tagClickListener;
    private BlankSelectListener tagDisSelectListener;

    private void initView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        //空白管理器
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The spacer between the sentence and the tag pool is twice size_10dip high.
        layoutParams.height = (int) getResources().getDimension(R.dimen.size_10dip) * 2;//此处用来控制两个布局之间的距离
        //计算空白宽度
        int blankSize=0;
        int averageCounts=0;
        // The blank width is the average character count of the answer tags times the font size,
        // e.g. tags "ab" and "cdef" give 6/2 = 3 characters, which at font size 20 is 60 px.
        for (int i = 0; i < question.getBlankAnswers().size(); i++) {
            blankSize+=question.getBlankAnswers().get(i).getContent().length();
        }
        // Integer division truncates: lengths 2 and 3 give 5/2 = 2.
        averageCounts= blankSize/ question.getBlankAnswers().size();
        int blankWidth=averageCounts*question.getFontSize();

        // The width is clamped to between two characters and half of 85.3% of the screen width; on
        // a 1080 px screen maxWidth is 921, so the cap is 460, and an average of 1 character at
        // size 20 (20 px) is raised to 40.
        int maxWidth=(int)(0.853f* CommonUtils.getScreenSize()[0]);
        if(blankWidth>maxWidth/2){
            blankWidth=maxWidth/2;
        }else if(blankWidth<question.getFontSize() * 2){
            blankWidth=question.getFontSize() * 2;
        }
        blankTextView = new BlankTextView(getContext());
        blankTextView.setBlankWidth(blankWidth);
        blankTextView.setLayoutParams(params);
        blankTextView.setBlankItems(question.getBlankItems(), question.getFontSize());
        blankTextView.setClickable(true);
        blankTextView.setFocusable(true);
        blankTextView.setFocusableInTouchMode(true);
        blankTextView.setOnTagDisSelectListener(tagDisSelectListener);
        layout.addView(blankTextView);

        View blankManager = new View(getContext());
        blankManager.setLayoutParams(layoutParams);
        layout.addView(blankManager, layoutParams);

        //AnswerTextView存放容器
        int padding=(int)getResources().getDimension(R.dimen.size_15dip);
        answerContainer=new FrameLayout(getContext());
        answerContainer.setPadding(0,0,padding,padding);
        FrameLayout.LayoutParams answerParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        //答案容器
        answerTextView = new AnswerTextView(getContext());
        answerContainer.setBackgroundResource(R.drawable.bg_blank_select_answertext);
        answerParams.setMargins(padding/3,padding/3,padding,padding);
        answerTextView.setLayoutParams(answerParams);
        answerTextView.setTextSize(question.getFontSize());
        // The tag pool gets the blank view and this view so that picking a tag can fill a blank
        // and trigger refreshContent.
        answerTextView.setmBlankTextView(blankTextView);
        answerTextView.setBlankSelectCompoentView(this);
        answerTextView.setOnTagClickListener(tagClickListener);
        answerTextView.setTags(question.getBlankAnswers());
        answerContainer.addView(answerTextView, answerParams);
        layout.addView(answerContainer, params);
        // The link in the other direction lets the blank view hand a deselected tag back to the
        // pool.
        blankTextView.setBlankSelectCompoentView(this);
        blankTextView.setAnswerTextView(answerTextView);

        //底部View
        View commitBg = LayoutInflater.from(getContext()).inflate(R.layout.layout_blank_select_bottom, null);
        helpButton = (Button) commitBg.findViewById(R.id.help);
        commitButton = (Button) commitBg.findViewById(R.id.commit);
        helpButton.setVisibility(GONE);
        // setOnClickListener makes a View clickable, so the setClickable(false) below must come
        // after it to keep commit disabled until every blank is filled.
        commitButton.setOnClickListener(this);

        helpButton.setOnClickListener(this);
        commitButton.setClickable(false);//初始时提交button不可点击
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 3 * (int) getResources().getDimension(R.dimen.size_10dip);
        lp.gravity = Gravity.CENTER;
        commitBg.setLayoutParams(lp);
        layout.addView(commitBg, lp);


        addView(layout);
        // Runs after every child exists, because restoring updates tags and blanks, and showResult
        // restyles both buttons.
        restoreAnswer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // submitAnswer must run first: it stores the answer that showResult reads back, and
            // both of them may clear isAllRight before it is checked.
            case R.id.commit:
                submitAnswer();//提交答案
                showResult();
                if (!isAllRight) {
                    wrongAnswer();
                }
                break;
            // The help button is only made visible by showResult when the answer is wrong, and it
            // opens the same feedback screen.
            case R.id.help:
                wrongAnswer();
                break;
            default:
                break;
        }

    }
    /**
     * Opens the feedback activity with the answer JSON, requesting a result with code 0 so that
     * the hosting Activity receives it; context must be an Activity for these casts.
     */
    private void wrongAnswer(){
        Intent intent = new Intent(context, BlankSelectFeedActivity.class);
        intent.putExtra("json",answerJson.toString());
        intent.putExtra("isMainPage",isMainPage);
        ((Activity)context).startActivityForResult(intent,0);
        ((Activity)context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
    }



    //恢复答案
    private void restoreAnswer() {
        // Nothing to restore in mode 3 or without a learn status.
        if (mode == 3 || learnStatus == null) {
            return;
        }
        Course.Answer answer = learnStatus.getAnswer("" + question.getQuestionId());
        if (answer == null || answer.blankAnswer == null) {
            return;
        }
        // Stored answer i fills blank i; extra stored answers beyond the number of blanks are
        // ignored.
        for (int i = 0; i < answer.blankAnswer.length; i++) {
            String content = answer.blankAnswer[i];
            if (i < question.getQuestionBlankItems().size()) {
                BlankItem blankItem = question.getQuestionBlankItems().get(i);
                for (int j = 0; j < question.getBlankAnswers().size(); j++) {
                    BlankAnswer tmpBlankAnswer = question.getBlankAnswers().get(j);
                    // Only an unselected tag with equal content is used, so two blanks stored as
                    // "a" take two separate "a" tags; if none is left, that blank stays empty.
                    if (tmpBlankAnswer.getContent().equals(content)) {
                        if (tmpBlankAnswer.getState() == ItemAnimState.unselect) {
                            blankItem.content = content;
                            blankItem.answer = tmpBlankAnswer;
                            blankItem.state = ItemState.selected;
                            tmpBlankAnswer.setState(ItemAnimState.selected);
                            answerTextView.updateTagState(tmpBlankAnswer);
                            blankTextView.refresh();
                            break;
                        }
                    }
                }
            }

        }

        // A restored question is shown as already answered, with commit locked.
        showResult();
    }

    @Override
    public void refreshContent() {
        // An empty blank list counts as finished, so commit becomes enabled.
        boolean finished = true;
        BlankItem tmpItem = null;
        Iterator<BlankItem> iterator = question.getQuestionBlankItems().iterator();
        while (iterator.hasNext()) {
            tmpItem = iterator.next();
            // Null items count as filled; one unselected blank keeps the result false.
            finished = (tmpItem == null || tmpItem.state != ItemState.unselect) && finished;
        }
        if (finished) {
            commitButton.setBackgroundResource(R.drawable.button);
            commitButton.setClickable(true);
            // Registered again because a listener is what enables the click on an Android View.
            commitButton.setOnClickListener(this);
        } else {
            commitButton.setBackgroundResource(R.drawable.button_hl);
            commitButton.setClickable(false);
        }
    }
    public void setIsMainPage(boolean isMainPage){
        this.isMainPage=isMainPage;
    }


    /**
     * Checks the stored answer for this question when learnStatus holds one; otherwise keeps the
     * result from submitAnswer. Storing fewer answers than there are blanks counts as wrong.
     */
    private void showResult() {
        // Locks the view: the blanks switch to mode 1, the tag pool is finished, and commit loses
        // its background and its click.
        hasSubmitted = true;
        blankTextView.setMode(1);
        answerTextView.setFinished(true);
        commitButton.setBackgroundResource(0);
        commitButton.setClickable(false);
        Course.Answer answer = learnStatus == null ? null : learnStatus.getAnswer("" + question.getQuestionId());
        String[] answers = answer == null ? null : answer.blankAnswer;
        // With no stored answer the loop runs zero times; e.g. 3 blanks but 2 stored answers
        // clears isAllRight at i = 2.
        for (int i = 0, size = answers == null ? 0 : question.getQuestionBlankItems().size(); i < size; i++) {
            if (i >= answers.length) {
                isAllRight = false;
                break;
            }
            if (!question.getQuestionBlankItems().get(i).rightAnswer.equals(answers[i])) {
                isAllRight = false;
            }
        }
        if (isAllRight) {
            commitButton.setText(getResources().getString(R.string.right_answer));
            commitButton.setTextColor(getResources().getColor(R.color.right));
            helpButton.setVisibility(GONE);
        } else {
            commitButton.setText(getResources().getString(R.string.wrong_answer));
            commitButton.setTextColor(getResources().getColor(R.color.wrong));
            helpButton.setVisibility(VISIBLE);
            helpButton.setBackgroundResource(R.drawable.button);
            helpButton.setText(getResources().getString(R.string.answer));
        }


    }

    //提交答案
    private void submitAnswer() {
        // Grades the items held by blankTextView, comparing each item's content with its
        // rightAnswer; a blank whose content differs, including an empty one, counts as wrong.
        int size = blankTextView.getBlankItems().size();
        Course.Answer answer = new Course.Answer();
        String[] blankAnswers = new String[size];
        boolean[] isRights = new boolean[size];
        BlankItem item;
        for (int i = 0; i < size; i++) {
            item = blankTextView.getBlankItems().get(i);
            boolean isRight = item.rightAnswer.equals(item.content);
            blankAnswers[i] = item.content;
            isRights[i] = isRight;
            if (!isRight) {
                isAllRight = false;
            }
        }
        answer.blankAnswer = blankAnswers;
        answer.blankAnswersIsRight = isRights;
        answer.questionId = question.getQuestionId();
        // Status is 1 when every blank is right and 0 otherwise; type 2 marks this question form,
        // and the posted data uses the same type.
        answer.status = isAllRight ? 1 : 0;
        answer.isRight = isAllRight;
        answer.type = 2;
        // Storing the answer here is what lets showResult read it back right after.
        if (learnStatus != null) {
            learnStatus.putAnswer("" + question.getQuestionId(), answer);
        }
        // The post sends the blank contents and their per-blank results as JSON arrays in blank
        // order.
        if (mode != 2 && mode != 3) {
            PostAnswerQuestionData postAnswerQuestionData = new PostAnswerQuestionData();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < blankAnswers.length; i++) {
                jsonArray.put(blankAnswers[i]);
            }
            postAnswerQuestionData.blankAnswers = jsonArray;
            postAnswerQuestionData.questionId = question.getQuestionId();
            postAnswerQuestionData.courseId = courseId;
            JSONArray array = new JSONArray();
            for (int i = 0; i < isRights.length; i++) {
                array.put(isRights[i]);
            }
            postAnswerQuestionData.blankAnswersIsRight = array;
            postAnswerQuestionData.type = 2;
            postAnswerQuestionData.answer = 0;
            postAnswerQuestionData.isRight = isAllRight;
            // The response and its error code are ignored; the stored grade stands whatever the
            // server returns.
            ApiService.getInstance().answerQuestion(postAnswerQuestionData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int errorCode, String errorDesc, BaseResponse<BaseResponseData> response) {
                }
            });
        }

    }

    public BlankSelectQuestion getmBlankSelectQuestion() {
        return question;
    }
}
