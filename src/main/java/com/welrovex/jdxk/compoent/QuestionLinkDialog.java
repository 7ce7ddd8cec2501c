/*
 * Shows a full-screen popup that walks the user through a series of matching-question cards, times
 * the attempt, submits it to the server and then shows the user's result, a review of the page
 * words and a ranking. A handler tick every 100 ms feeds elapsed time to registered
 * TimerListeners; onRefresh adds a penalty by moving startTime back, and onSubmit advances the
 * cards until the last one, which records endTime and posts the answer. Server replies are handed
 * to the handler as message 0 (result), -1 (error) or 2 (best participant), so view updates run on
 * the handler's thread. Dismissing the popup drops all pending messages, which also ends the tick
 * loop.
 */
package com.welrovex.jdxk.compoent;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Course.Answer;
import com.welrovex.jdxk.bean.QuestionLinkPage;
import com.welrovex.jdxk.bean.Word;
import com.welrovex.jdxk.compoent.adapter.ParticipantAdapter;
import com.welrovex.jdxk.compoent.adapter.QuestionLinkPageAdapter;
import com.welrovex.jdxk.compoent.adapter.WordAdapter;
import com.welrovex.jdxk.compoent.listener.LinkAnswerListener;
import com.welrovex.jdxk.compoent.listener.RefreshListener;
import com.welrovex.jdxk.compoent.listener.SubmitListener;
import com.welrovex.jdxk.compoent.listener.TimerListener;
import com.welrovex.jdxk.compoent.widget.JDXKSlideCardView;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hands itself to the card adapter in its listener arguments so card pages can reach onRefresh and
 * onSubmit.
 */
public class QuestionLinkDialog implements RefreshListener, SubmitListener {

    private QuestionLinkPage[] pages;
    private View contentView;
    private PopupWindow popup;
    private QuestionLinkPageAdapter cardAdapter;
    private WordAdapter wordAdapter;
    private ParticipantAdapter rankAdapter;
    private JDXKSlideCardView slideCardView;
    private RelativeLayout reportLayout;
    private FrameLayout contentFrame;

    private ListView contentList;
    private FrameLayout loadingFrame;
    private TextView titleText;
    private RoundImageView avatarImage;
    private TextView nameText;
    private TextView timeCostText;
    private TextView rankText;
    private TextView reviewText;
    private TextView reloadText;
    private ImageView closeButton;
    private FrameLayout errorFrame;
    private ArrayList<TimerListener> timeListeners;
    /**
     * Set in show and shifted back by onRefresh penalties; endTime minus startTime is the duration
     * sent with the answer.
     */
    private long startTime;
    private long endTime;
    private PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData responseData;
    private Context context;
    /**
     * True when opened for an already answered question or once a result is shown; it suppresses
     * the duration field and controls the close button and its report.
     */
    private boolean submitted;
    /**
     * True only when opened already submitted; makes showResult open the ranking directly instead
     * of the word review.
     */
    private boolean loadingResult = false;
    private long questionId;
    private long courseId;
    private Course course;
    private LinkAnswerListener resultListener;
    private boolean allowRetry;
    private boolean isRight = true;
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant best;
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant myResult;
    /**
     * Penalty in milliseconds applied by onRefresh; zero or less disables it.
     */
    private long pausedDuration;

    public QuestionLinkDialog(Context context, QuestionLinkPage[] pages, boolean submited, int rightcnt, boolean allowRetry,
                              long questionId, Course course, boolean resend, long pausedDuration, PostLinkQuestionAnswerData.QuestionLinkPartcipant best) {
        this.context = context;
        this.pages = pages;
        this.submitted = submited;
        this.allowRetry = allowRetry;
        this.questionId = questionId;
        this.course = course;
        this.pausedDuration = pausedDuration;
        this.best = best;
        if (course != null) {
            this.courseId = course.id;
        }
        initView(resend);
        // The handler field is initialised before this body runs, so this message can start the
        // tick loop; the first tick arrives after 100 ms.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Error: hide loading, reveal the error frame with its reload link and toast the
                // message.
                case -1:
                    loadingFrame.setVisibility(View.GONE);
                    errorFrame.setVisibility(View.VISIBLE);
                    ToastHelper.showToast(context, (String) msg.obj);
                    break;
                case 0:
                    showResult();
                    break;
                case 1:
                    // timer
                    updateTimeListeners();
                    // Each tick reschedules itself, so the loop runs until onDismiss removes all
                    // messages.
                    handler.sendEmptyMessageDelayed(1, 100);
                    break;
                case 2:
                    // Pushes the best participant fetched by loadBestAnswer into the cards.
                    cardAdapter.setBestParticipant(best);
                    break;
            }
        }
    };

    private void initView(boolean resend) {
        timeListeners = new ArrayList<TimerListener>();
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_questionlink_view, null);
        contentFrame = (FrameLayout) contentView.findViewById(R.id.frame);
        popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Removing every pending message stops the tick loop and keeps late results or
                // errors from touching the dismissed views.
                handler.removeCallbacksAndMessages(null);
            }
        });
        loadingFrame = (FrameLayout) contentView.findViewById(R.id.frame_loading);
        errorFrame = (FrameLayout) contentView.findViewById(R.id.frame_error);
        slideCardView = (JDXKSlideCardView) contentView.findViewById(R.id.slidecardview);
        slideCardView.setDragable(false);
        reportLayout = (RelativeLayout) contentView.findViewById(R.id.frame_questionlink_report);
        closeButton = (ImageView) contentView.findViewById(R.id.image_close);
        timeCostText = (TextView) contentView.findViewById(R.id.text_time_cost);
        avatarImage = (RoundImageView) contentView.findViewById(R.id.image_avatar);
        nameText = (TextView) contentView.findViewById(R.id.text_name);
        rankText = (TextView) contentView.findViewById(R.id.text_rank);
        contentList = (ListView) contentView.findViewById(R.id.list_content);
        View footer = new View(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(80)));
        contentList.addFooterView(footer);
        titleText = (TextView) contentView.findViewById(R.id.text_list_title);
        reviewText = (TextView) contentView.findViewById(R.id.text_review);
        reloadText = (TextView) contentView.findViewById(R.id.text_reload);
        // ORs the underline flag into the existing paint flags so the others are kept.
        reloadText.getPaint().setFlags(reloadText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        reloadText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retrying after an error repeats submitAnswer with the same state.
                errorFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                submitAnswer();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing also stops the shared audio; the listener hears of a correct answer only
                // when a submission exists and its result has arrived.
                popup.dismiss();

                MediaManager.getInstance().stopPlayback();
                if (resultListener != null && submitted && responseData != null) {
                    Answer answer = new Answer();
                    answer.questionId = questionId;
                    answer.isRight = true;
                    resultListener.onLinkAnswer(submitted, answer, true, best, myResult);
                }
            }
        });
        slideCardView.setCardMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(50), CommonUtils.dpToPx(20),
                CommonUtils.dpToPx(50));
        slideCardView.setVerticalOffset(CommonUtils.dpToPx(20));
        cardAdapter = new QuestionLinkPageAdapter(context, pages, allowRetry, this, this, this);
        cardAdapter.setBestParticipant(best);
        slideCardView.setAdapter(cardAdapter, 0);
        // An already answered question not being retried skips the cards and fetches the result at
        // once; otherwise the cards are shown and the best answer is fetched only if the caller
        // did not supply one.
        if (submitted && !resend) {
            loadingResult = true;
            loadingFrame.setVisibility(View.VISIBLE);
            slideCardView.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            submitAnswer();
        } else {
            if (best == null) {
                loadBestAnswer();
            }
            if (submitted) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            reportLayout.setVisibility(View.GONE);
        }
    }

    public void show() {
        popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // Timing starts when the popup becomes visible, not when it is built.
        startTime = System.currentTimeMillis();
    }

    private void submitAnswer() {
        PostLinkQuestionAnswerData data = new PostLinkQuestionAnswerData();
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", questionId);
            json.put("courseId", courseId);
            if (!submitted) {
                // Sent only on a first submission: startTime 10000 and endTime 52300 give 42300
                // ms, and onRefresh penalties are included because they moved startTime back.
                json.put("duration", (endTime - startTime));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        data.jsonObject = json;
        ApiService.getInstance().linkQuestionAnswer(data,
                new BaseRequest.BaseResponseListener<LinkQuestionAnswerResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorno, String appmsg,
                                           BaseResponse<LinkQuestionAnswerResponseData> bean) {
                        // Success needs the OK code and a data body; anything else becomes message
                        // -1.
                        if (errorno == BaseResponse.RESPONSE_CODE_OK && bean.data != null) {
                            responseData = bean.data;
                            // best and mine are copied only when data is present. Message 0 is
                            // sent only when data is present.
                            if (bean.data != null) {
                                best = bean.data.best;
                                myResult = bean.data.mine;
                            }
                            handler.sendEmptyMessage(0);
                        }
                        else {
                            Message msg = handler.obtainMessage();
                            msg.what = -1;
                            // Falls back to the default failure text when the server message is
                            // null or empty.
                            msg.obj = (appmsg == null || appmsg.length() <= 0) ? "提交答案失败" : appmsg;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    public void setResultListener(LinkAnswerListener resultListener) {
        this.resultListener = resultListener;
    }

    public void addTimeListener(TimerListener listener) {
        // indexOf compares with equals, so a listener equal to one already registered is not added
        // twice.
        if (timeListeners.indexOf(listener) < 0) {
            timeListeners.add(listener);
        }
    }

    private void updateTimeListeners() {
        // Elapsed time already includes any penalties because onRefresh moved startTime back.
        long time = System.currentTimeMillis() - startTime;
        for (TimerListener tl : timeListeners) {
            tl.onStart(time);
        }
    }

    private String formatTime(long millis) {
        // Shows seconds and tenths: 42345 ms gives 42 and 3, printed as 42.3''; the last two
        // digits are dropped. A negative value gives a negative remainder and takes the .0 branch,
        // so -500 prints as 0.0''.
        long seconds = millis / 1000;
        long ms = (millis % 1000) / 100;
        return ms >= 0 ? (seconds + "." + ms + "''") : (seconds + ".0''");
    }

    private void showResult() {

        // Needs responseData with its mine entry; it is reached only through message 0, sent after
        // responseData is stored. Rank 1 gets a 12 dp reward icon, and setBounds is required
        // because setCompoundDrawables draws with the bounds already set.
        if (responseData.mine.rank == 1) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_chatroom_reward);
            drawable.setBounds(0, 0, CommonUtils.dpToPx(12), CommonUtils.dpToPx(12));
            nameText.setCompoundDrawablePadding(CommonUtils.dpToPx(5));
            nameText.setCompoundDrawables(drawable, null, null, null);
        }
        else {
            nameText.setCompoundDrawables(null, null, null, null);
        }
        loadingFrame.setVisibility(View.GONE);
        reportLayout.setVisibility(View.VISIBLE);
        // Marking as submitted makes a reload omit the duration and lets the close button report
        // the result.
        submitted = true;
        nameText.setText(responseData.mine.nick);
        timeCostText.setText("用时: " + formatTime(responseData.mine.duration));
        rankText.setText("排名: " + responseData.mine.rank);

        try {
            // An image load failure is only logged, leaving the avatar as it was.
            ImageFetcher3.getInstance().fetchImage(avatarImage,
                    BitmapUtils.addImageWidthParam(responseData.mine.avatar, CommonUtils.dpToPx(80)),
                    CommonUtils.dpToPx(80), R.drawable.avatar_default, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<Word> words = new ArrayList<Word>();
        // Flattens the words of every page, in page order, for the review list.
        for (QuestionLinkPage page : pages) {
            Word[] pageWords = page.getWords();
            for (Word word : pageWords) {
                words.add(word);
            }
        }
        wordAdapter = new WordAdapter(context, words);
        rankAdapter = new ParticipantAdapter(context, responseData.list);
        // Opened already submitted: go straight to the ranking; otherwise show the review first
        // with a button that switches to the ranking.
        if (loadingResult) {
            loadingResult = false;
            showRankList();
        }
        else {
            contentList.setAdapter(wordAdapter);
            reviewText.setText("查看排行榜");
            titleText.setText("内容回顾");
            reviewText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRankList();
                }
            });
        }
    }

    private void playCompleteSound() {
        AssetFileDescriptor afd;
        MediaPlayer player = null;
        // Plays a bundled asset on its own MediaPlayer, separate from the shared MediaManager.
        // prepare is synchronous, and the player releases itself on completion or after an
        // IOException.
        try {
            afd = context.getAssets().openFd("link_question_all_done.wav");
            player = new MediaPlayer();
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The platform lets the descriptor be closed as soon as setDataSource returns, so
                // it is closed here either way.
                afd.close();
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            e.printStackTrace();
            if (player != null) {
                player.release();
            }
        }
    }

    private void loadBestAnswer() {
        // Calls the same endpoint without a duration to read the best and own results; failures
        // are ignored and best keeps its earlier value.
        PostLinkQuestionAnswerData data = new PostLinkQuestionAnswerData();
        JSONObject json = new JSONObject();
        try {
            json.put("questionId", questionId);
            json.put("courseId", course.id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        data.jsonObject = json;
        ApiService.getInstance().linkQuestionAnswer(data,
                new BaseRequest.BaseResponseListener<LinkQuestionAnswerResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorno, String appmsg,
                                           BaseResponse<LinkQuestionAnswerResponseData> bean) {
                        if (errorno == BaseResponse.RESPONSE_CODE_OK && bean.data != null) {
                            best = bean.data.best;
                            myResult = bean.data.mine;
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
    }

    private void showRankList() {
        // Switches the list to the ranking and turns the button into a retry.
        titleText.setText("答题排行榜");
        contentList.setAdapter(rankAdapter);
        reviewText.setText("再次冲榜");
        reviewText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new dialog is not submitted and is in resend mode, so it shows the cards
                // with the close button hidden, and receives best so it skips fetching it again.
                QuestionLinkDialog dialog = new QuestionLinkDialog(context, pages, false, android.R.attr.mode, allowRetry,
                        questionId, course, true, pausedDuration, best);
                dialog.setResultListener(resultListener);
                dialog.show();
                // This popup is dismissed only after the replacement is shown, and the listener is
                // then told the earlier attempt was submitted.
                popup.dismiss();
                if (resultListener != null) {
                    Answer answer = new Answer();
                    answer.questionId = questionId;
                    answer.isRight = isRight;
                    resultListener.onLinkAnswer(true, answer, true, best, myResult);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A wrong pair in QuestionLinkView costs pausedDuration: startTime moves back by it. For
        // example, a pausedDuration of 5000 makes elapsed time jump 5 s ahead. Each listener gets
        // onStop with the penalty, then onStart with the new elapsed time.
        if (pausedDuration > 0) {
            startTime -= pausedDuration;
            long time = System.currentTimeMillis() - startTime;
            for (TimerListener tl : timeListeners) {
                tl.onStop(pausedDuration);
                tl.onStart(time);
            }
        }
    }

    @Override
    public void onSubmit() {
        // Cards other than the last simply advance. The last one plays the completion sound, fixes
        // endTime before submitAnswer reads it, shows loading over the report and submits.
        if (slideCardView.getCurrentItem() < cardAdapter.getCount() - 1) {
            slideCardView.animateToNext();
        }
        else {
            playCompleteSound();
            loadingFrame.setVisibility(View.VISIBLE);
            endTime = System.currentTimeMillis();
            slideCardView.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            submitAnswer();
        }
    }
}
