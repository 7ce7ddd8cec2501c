/*
 * Builds a vertical card for a group of linked questions: a title banner, rich-text rows built
 * from a JSON array, a rank line and two buttons that open QuestionLinkDialog. The constructor
 * stores its arguments and runs initViews, which lays out the children and picks the button state
 * from whether the course already holds an answer for questionId. It then requests the current and
 * best participant from ApiService, and the response reaches refreshRankText through
 * reportHandler. The dialog reports back through onLinkAnswer, which stores the answer once,
 * switches the buttons to their retry state and redraws the rank line. myParticipant,
 * bestParticipant and hasReported are shared by the network callback, the dialog callback and both
 * click handlers.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.QuestionLinkPage;
import com.welrovex.jdxk.compoent.QuestionLinkDialog;
import com.welrovex.jdxk.compoent.bean.BaseQuestion;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.compoent.listener.LinkAnswerListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxk.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckpointPageView extends LinearLayout implements LinkAnswerListener {

    TextView startButton;
    TextView rankReportButton;
    TextView rankText;
    /**
     * Participant entries from the server or the dialog; refreshRankText shows myParticipant when
     * present and falls back to bestParticipant, and bestParticipant is also handed to each
     * dialog.
     */
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant myParticipant;
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant bestParticipant;

    /**
     * Becomes true when the course already holds an answer for questionId or after the first
     * finished run; it guards the one-time storing of the answer and is passed to the ranking
     * dialog.
     */
    private boolean hasReported = false;
    // Refreshes the rank line on the main thread once the report has arrived
    private Handler reportHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With neither participant set, the rank line is left as it was, which is hidden right
            // after construction.
            if (bestParticipant != null || myParticipant != null) {
                refreshRankText();
            }
        }
    };
    /**
     * Carries only the question id and is returned by getBaseQuestion.
     */
    private BaseQuestion baseQuestion = new BaseQuestion();

    private QuestionLinkPage[] linkPages;
    private int pageType;
    private long questionId;
    private Course course;
    private String groupTitle;
    private boolean practiceFlag;
    private JSONArray checkpointItems;
    private long groupId;

    public CheckpointPageView(Context context, AttributeSet attrs, int defStyleAttr, String groupTitle, boolean practiceFlag, QuestionLinkPage[] questionLinkPages, Course course, long questionId, int pageType, JSONArray checkpointItems,long groupId) {
        // Every field must be assigned before initViews runs, because it reads groupTitle,
        // checkpointItems, course, questionId and the rest while building children.
        super(context, attrs, defStyleAttr);
        baseQuestion.setQuestionId(questionId);
        this.linkPages = questionLinkPages;
        this.pageType = pageType;
        this.questionId = questionId;
        this.course = course;
        this.groupTitle = groupTitle;
        this.practiceFlag = practiceFlag;
        this.checkpointItems = checkpointItems;
        this.groupId = groupId;
        initViews();
    }

    public CheckpointPageView(Context context, String groupTitle, boolean practiceFlag, QuestionLinkPage[] questionLinkPages, Course course, long questionId, int pageType, JSONArray checkpointItems,long groupId) {
        // Delegates with null attributes, which then passes a default style of 0.
        this(context,null,groupTitle,practiceFlag,questionLinkPages,course,questionId,pageType,checkpointItems,groupId);
    }

    public CheckpointPageView(Context context, AttributeSet attrs, String groupTitle, boolean practiceFlag, QuestionLinkPage[] questionLinkPages, Course course, long questionId, int pageType, JSONArray checkpointItems,long groupId) {
        this(context,attrs,0,groupTitle,practiceFlag,questionLinkPages,course,questionId,pageType,checkpointItems,groupId);
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(R.drawable.bg_checkpoint_item_page);
        TextView topView = new TextView(getContext());
        topView.setTextColor(Color.WHITE);
        topView.setText(groupTitle);
        topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        topView.setPadding(CommonUtils.dpToPx(10),CommonUtils.dpToPx(38),CommonUtils.dpToPx(10),CommonUtils.dpToPx(38));
        topView.setGravity(Gravity.CENTER);
        topView.getPaint().setFakeBoldText(true);
        topView.setBackgroundResource(R.drawable.bg_compoent_checkpoint_top);
        LinearLayout.LayoutParams topViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        topView.setLayoutParams(topViewLP);
        addView(topView, topViewLP);
        // Any JSON error, or a null checkpointItems, jumps to the catch before itemsLayout is
        // added, so no rows appear but the rank line and buttons are still built below.
        try {
            LinearLayout itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(VERTICAL);
            itemsLayout.setMinimumHeight(CommonUtils.dpToPx(150));
            for (int i = 0; i < checkpointItems.length(); i++) {
                JSONObject object = checkpointItems.getJSONObject(i);
                RichTextView itemView = ComponentFactory.createLeftRichText(getContext(), object);
                // A row the factory cannot build is skipped with no spacer, and the first and last
                // margins follow JSON indexes, so a skipped item 0 leaves no top margin on the
                // first shown row.
                if (itemView != null) {
                    LinearLayout.LayoutParams itemViewLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    itemViewLP.leftMargin = CommonUtils.dpToPx(30);
                    itemViewLP.rightMargin = CommonUtils.dpToPx(30);
                    if (i == 0) {
                        itemViewLP.topMargin = CommonUtils.dpToPx(20);
                    }
                    if (i == checkpointItems.length() - 1) {
                        itemViewLP.bottomMargin = CommonUtils.dpToPx(20);
                    }
                    itemView.setLayoutParams(itemViewLP);
                    itemsLayout.addView(itemView, itemViewLP);
                    if (i != checkpointItems.length() - 1) {
                        // Spacer between items, sized from this item and the next one
                        float nextFontSize = ComponentFactory.measureFontSize(checkpointItems.getJSONObject(i + 1));
                        float height;
                        // Example: next font size 18 and multiplier 14 give height 16, and the
                        // spacer is (int)(16 * 0.8) = 12; with a next size of 0 or less it is
                        // (int)(14 * 0.8) = 11, since the cast truncates.
                        if (nextFontSize > 0) {
                            height = (nextFontSize + itemView.getMultiplier()) / 2f;
                        } else {
                            height = itemView.getMultiplier();
                        }
                        View blank = new View(getContext());
                        LinearLayout.LayoutParams blankLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(height * 0.8f));
                        blank.setLayoutParams(blankLP);
                        itemsLayout.addView(blank, blankLP);
                    }


                }
            }
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemsLayout.setLayoutParams(lp);
            addView(itemsLayout, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts hidden with the trophy icon attached; refreshRankText later decides visibility
        // and whether the icon stays.
        rankText = new TextView(getContext());
        rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        rankText.setTextColor(Color.parseColor("#9b9b9b"));
        Drawable rankDrawable = ContextCompat.getDrawable(getContext(),R.drawable.icon_chatroom_reward);
        rankDrawable.setBounds(0,0,CommonUtils.dpToPx(12),CommonUtils.dpToPx(12));
        rankText.setCompoundDrawablePadding(CommonUtils.dpToPx(5));
        rankText.setCompoundDrawables(rankDrawable,null,null,null);
        FrameLayout.LayoutParams rankTextLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rankTextLP.topMargin = CommonUtils.dpToPx(20);
        rankText.setLayoutParams(rankTextLP);
        rankText.setVisibility(View.GONE);
        addView(rankText,rankTextLP);


        startButton = new TextView(getContext());
        startButton.setText("开始答题");
        startButton.getPaint().setFakeBoldText(true);
        startButton.setTextColor(Color.WHITE);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        startButton.setPadding(0,CommonUtils.dpToPx(16),0,CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams startButtonLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        startButtonLP.leftMargin = CommonUtils.dpToPx(20);
        startButtonLP.rightMargin = CommonUtils.dpToPx(20);
        startButtonLP.bottomMargin = CommonUtils.dpToPx(25);
        startButtonLP.topMargin = CommonUtils.dpToPx(20);
        startButton.setLayoutParams(startButtonLP);
        startButton.setGravity(Gravity.CENTER);
        startButton.setBackgroundResource(R.drawable.login_button_bg);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start dialog always gets false where the ranking dialog gets hasReported,
                // and true where the ranking dialog gets false; both report back to this view.
                QuestionLinkDialog dialog = new QuestionLinkDialog(getContext(), linkPages, false, pageType, practiceFlag, questionId, course,true,groupId,bestParticipant);
                dialog.setResultListener(CheckpointPageView.this);
                dialog.show();
            }
        });
        addView(startButton, startButtonLP);

        rankReportButton = new TextView(getContext());
        rankReportButton.setText("查看榜单");
        rankReportButton.getPaint().setFakeBoldText(true);
        rankReportButton.setTextColor(Color.WHITE);
        rankReportButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        rankReportButton.setPadding(0,CommonUtils.dpToPx(16),0,CommonUtils.dpToPx(16));
        LinearLayout.LayoutParams rankReportButtonLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rankReportButtonLP.leftMargin = CommonUtils.dpToPx(20);
        rankReportButtonLP.rightMargin = CommonUtils.dpToPx(20);
        rankReportButtonLP.bottomMargin = CommonUtils.dpToPx(25);
        rankReportButton.setLayoutParams(startButtonLP);
        rankReportButton.setGravity(Gravity.CENTER);
        rankReportButton.setBackgroundResource(R.drawable.login_button_bg);
        rankReportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionLinkDialog dialog = new QuestionLinkDialog(getContext(), linkPages, hasReported, pageType, practiceFlag, questionId, course,false,groupId,bestParticipant);
                dialog.setResultListener(CheckpointPageView.this);
                dialog.show();
            }
        });
        addView(rankReportButton, rankReportButtonLP);

        // The stored answer is looked up under questionId as a string, the same key onLinkAnswer
        // writes to. Because startButtonLP is the object already passed to addView, lowering its
        // bottom margin here takes effect when the card is laid out.
        if (course != null && course.getLearnStatus().getAnswer(questionId + "") != null) {
            startButton.setText("再次冲榜");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            startButtonLP.bottomMargin = CommonUtils.dpToPx(10);
            rankReportButton.setVisibility(View.VISIBLE);
            rankReportButton.setText("查看榜单");
            rankReportButton.setTextColor(Color.BLACK);
            rankReportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            rankReportButton.setVisibility(View.VISIBLE);
            hasReported = true;
        } else {
            startButton.setText("开始答题");
            startButton.setTextColor(Color.WHITE);
            startButton.setBackgroundResource(R.drawable.login_button_bg);
            hasReported = false;
            rankReportButton.setVisibility(GONE);
        }

        // Issued last so that rankText exists before the response can reach the handler that
        // writes to it.
        getQuestionGroupReport();
    }

    private void refreshRankText(){
        // The user's own entry wins over the best entry when both are present.
        PostLinkQuestionAnswerData.QuestionLinkPartcipant participant = null;
        if(myParticipant != null){
            participant = myParticipant;
        }else if(bestParticipant != null){
            participant = bestParticipant;
        }
        if(participant != null){
            rankText.setVisibility(View.VISIBLE);
            // Own entry shows rank and time, e.g. rank 3 with 12345 ms reads as place 3 and "12.3"
            // seconds; otherwise the best player's nick and time are shown.
            if(myParticipant != null){
                rankText.setText("我的排名: 第" + participant.rank + "名 " + formatDuration(participant.duration) + "秒");
            }else{
                rankText.setText("全场最佳:" + participant.nick + " " + formatDuration(participant.duration) + "秒");
            }

            // The trophy icon is shown only when the displayed entry is rank 1, and cleared for
            // any other rank.
            if(participant.rank == 1){
                Drawable rankDrawable = ContextCompat.getDrawable(getContext(),R.drawable.icon_chatroom_reward);
                rankDrawable.setBounds(0,0,CommonUtils.dpToPx(12),CommonUtils.dpToPx(12));
                rankText.setCompoundDrawablePadding(CommonUtils.dpToPx(5));
                rankText.setCompoundDrawables(rankDrawable,null,null,null);
            }else{
                rankText.setCompoundDrawables(null,null,null,null);
            }

        }else{
            rankText.setVisibility(View.GONE);
        }
    }

    private void getQuestionGroupReport() {
        PostLinkQuestionAnswerData messageData = new PostLinkQuestionAnswerData();
        JSONObject json = new JSONObject();
        try {
            // If course is null, reading course.id throws inside the try, so the request goes out
            // carrying only questionId.
            json.put("questionId",questionId);
            json.put("courseId",course.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageData.jsonObject = json;
        ApiService.getInstance().linkQuestionAnswer(messageData, new BaseRequest.BaseResponseListener<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData> baseResponse) {
                // Failed responses or missing data leave both participants untouched; on success
                // both are overwritten, even with null values. The update is posted to
                // reportHandler rather than applied directly to the views.
                if (responseCode == BaseResponse.RESPONSE_CODE_OK && baseResponse.data != null) {
                    myParticipant = baseResponse.data.mine;
                    bestParticipant = baseResponse.data.best;
                    reportHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    public BaseQuestion getBaseQuestion(){
        return baseQuestion;
    }

    @Override
    public void onLinkAnswer(boolean hasFinished, Course.Answer answer, boolean isBest, PostLinkQuestionAnswerData.QuestionLinkPartcipant best,PostLinkQuestionAnswerData.QuestionLinkPartcipant mine) {
        // Runs only for the first finished run: the answer is saved into the course so a later
        // rebuild of this card starts in the retry state.
        if (!hasReported && hasFinished) {
            hasReported = true;
            if(course != null) {
                course.getLearnStatus().putAnswer(questionId + "", answer);
            }
            startButton.setText("再次冲榜");
            startButton.setTextColor(Color.BLACK);
            startButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            ((LinearLayout.LayoutParams)startButton.getLayoutParams()).bottomMargin = CommonUtils.dpToPx(10);
            rankReportButton.setText("查看榜单");
            rankReportButton.setTextColor(Color.BLACK);
            rankReportButton.setBackgroundResource(R.drawable.bg_question_group_btn_check_report);
            rankReportButton.setVisibility(VISIBLE);
            hasReported = true;
        }
        // Buttons are made clickable again after every callback, whether or not the run finished.
        startButton.setClickable(true);
        rankReportButton.setClickable(true);
        // Unlike the network response, null values here keep the previous participants instead of
        // clearing them.
        if(best != null){
            bestParticipant = best;
        }
        if(mine != null){
            myParticipant = mine;
        }
        refreshRankText();
    }

    // Formats milliseconds as seconds with one decimal digit
    private String formatDuration(long duration){
        // Example: 12345 ms gives 12 seconds and 345 / 100 = 3 tenths, so "12.3"; tenths are
        // truncated, so 12399 also gives "12.3".
        long seconds =  duration / 1000;
        long leftMilSeconds = duration % 1000 / 100;
        String durationText;
        // Only a negative duration reaches the else branch: -1500 gives seconds -1 and tenths -5,
        // so the result is "-1.0".
        if(leftMilSeconds >= 0){
            durationText = seconds + "." + leftMilSeconds;
        }else {
            durationText = seconds + ".0";
        }
        return durationText;
    }
}
