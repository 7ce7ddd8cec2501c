/*
 * Runs a full-screen spoken-English practice session inside a PopupWindow, then reports and
 * submits its scores. After a three-second countdown, MediaManager playback and SpeechEvaluator
 * recording take turns. onStopped starts a recording when a clip ends, and onResult stores the
 * score and starts the next turn. The shared flags finished, playing and evaluating make late
 * callbacks from either engine do nothing. Mode 0 plays a sample and then records it, while modes
 * 1 and 2 are the two halves of a role play. Submitting uploads each recording in order through
 * the Qiniu UploadManager, then posts the scores to the server, whose answer reaches handleMessage
 * through the handler.
 */
package com.welrovex.jdxk.compoent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.adapter.SpokenRankAdapter;
import com.welrovex.jdxk.compoent.adapter.SpokenReportAdapter;
import com.welrovex.jdxk.compoent.adapter.SpokenVoiceAdapter;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.listener.AnswerListener;
import com.welrovex.jdxk.compoent.widget.CircleTextDrawable;
import com.welrovex.jdxk.compoent.widget.ProgressWheel;
import com.welrovex.jdxk.compoent.widget.voiceline.VoiceLineView;
import com.welrovex.jdxk.listener.ErrorListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CallbackRegistry;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetSpokenEvaluateReportData;
import com.welrovex.jdxk.net.data.GetUploadTokenData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.scoring.AnswerParser;
import com.welrovex.jdxk.utils.scoring.evaluation.EvaluateResult;
import com.welrovex.jdxk.widget.RoundImageView;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback interfaces: MessageCallback receives handler messages, ErrorListener
 * receives the microphone permission result in onError2, PlaybackListener receives progress and
 * stop events from MediaManager, and EvaluatorListener receives recording events. A caller builds
 * the dialog, may call setResultListener, and then calls show; the constructor has already started
 * the countdown or the report load.
 */
public class SpokenEvaluationDialog implements MessageCallback, ErrorListener, com.welrovex.jdxk.manager.MediaManager.PlaybackListener, EvaluatorListener{
    /**
     * Holds contentView at match-parent size; dismissing it is how both close paths end the
     * session.
     */
    private PopupWindow	popup;
    private View contentView;

    private FrameLayout loadingFrame;
    private FrameLayout errorFrame;
    /**
     * Lists the lines still to be played or recorded, fed by practiceAdapter.
     */
    private RecyclerView voiceList;     // 评测模式

    private VoiceLineView voiceLine;
    private TextView tvSpokenState;
    private TextView tvRoleTurn;
    private VoiceLineView readyVoiceLine;   // 准备模式
    private TextView tvCountdown;
    private LinearLayout readyLayout;
    private TextView readyDesc;

    private RelativeLayout exitDialog;
    private RelativeLayout uploadLayout;

    private ProgressBar uploadProgress;
    private TextView tvUploadCancel;

    private ImageView closeButton;
    private FrameLayout reportFrame;
    private TextView reviewButton;
    /**
     * True while the report shows local scores that have not been submitted; the close button then
     * opens the exit confirmation instead of closing at once.
     */
    private boolean submitVisible = false;
    private TextView reloadText;
    private ListView reportList;
    private ProgressWheel demoProgress;
    private ImageView demoState;
    private FrameLayout demoFrame;
    private TextView rankHeader;
    private TextView tvReplay;
    private TextView tvScore;
    private RelativeLayout rankLayout;
    private RoundImageView myAvatar;
    private TextView myRankName;
    private TextView myRank;

    private LinearLayout permissionLayout;

    /**
     * Set by the upload cancel button and checked in onVoiceUploaded, so the chain stops after the
     * upload in flight completes; every uploadVoice call clears it again.
     */
    private boolean uploadCancelled = false;
    /**
     * The most recent upload-token request, cancelled when a new uploadVoice call starts so that
     * only the newest chain goes on.
     */
    private BaseRequest uploadRequest;

    private Context context;
    /**
     * Posts countdown ticks, the delayed start of a recording turn and upload progress updates,
     * and carries result codes 0, -1 and -2 to handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    private long questionId;
    private long courseId;
    /**
     * Set when a countdown finishes; endTime is set when the last turn ends, and their difference
     * is sent as the session duration.
     */
    private long startTime;
    private long endTime;

    private Course course;
    private ArrayList<SpokenVoice> voices;

    /**
     * 0 plays a sample and records it; 1 and 2 are the two role-play halves, which differ in
     * whether the first line is played or recorded. onResult and onStopped move 1 to 2, and
     * restart moves 2 back to 1.
     */
    private int mode;
    /**
     * Whether a report already exists on the server; it picks the report-loading path in
     * initViews, is set after a successful submit, and trims the payload in uploadReportScores.
     */
    private boolean reported;

    private int countdownSeconds;

    /**
     * True only from the start of a clip in startPlayback until onStopped handles its end, so a
     * stop with no matching play is ignored.
     */
    private boolean playing = false;

    // 评测设置
    private boolean evaluating = false;
    /**
     * Created once in initViews; setEvaluatorParams reapplies its parameters before each
     * recording.
     */
    private SpeechEvaluator evaluator;
    /**
     * File the evaluator writes each recording to; getAudioPath rebuilds the same path from the
     * line's URL when the recording is uploaded.
     */
    private String audioPath;
    private String language;
    private String category;
    private String resultLevel;

    /**
     * Holds the lines not yet done; its head is the current turn and getRemovedCount tells how
     * many lines have been finished.
     */
    private SpokenVoiceAdapter practiceAdapter;
    private SpokenReportAdapter reportAdapter;
    private SpokenRankAdapter rankAdapter;

    /**
     * Notified with an empty answer map when the dialog is closed by either close path.
     */
    private AnswerListener resultListener;

    /**
     * Reused for every upload, with uploadTokenData reused for every token request.
     */
    private UploadManager uploader = new UploadManager();
    private GetUploadTokenData uploadTokenData = new GetUploadTokenData();
    /**
     * The server's report; non-null means the current results are submitted. It decides where the
     * shown score comes from and what the review button does, and restart clears it.
     */
    private GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse reportData;

    /**
     * Set on close so that every pending callback and delayed task returns without acting.
     */
    private boolean finished = false;

    /**
     * Shared by the restart buttons on the evaluating screen and the report screen; it stops
     * everything in progress and runs the countdown again.
     */
    private View.OnClickListener restartClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarting a role play always begins again from the first half; mode 0 stays as it
            // is.
            if ( mode == 2 ) mode = 1;
            if ( reportAdapter != null ) reportAdapter.setPlayingIndex(-1);
            if ( rankAdapter != null ) rankAdapter.setPlayingPosition(-1);
            readyDesc.setText("准备开始");
            voiceLine.setVisibility(View.VISIBLE);
            reportFrame.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
            errorFrame.setVisibility(View.GONE);
            // Clearing the report makes the next showReport sum fresh local scores and offer
            // submission again.
            reportData = null;
            // The callback is cleared before stopping, so the stop cannot come back through
            // onStopped and start a recording.
            MediaManager.getInstance().setCallback(null);
            MediaManager.getInstance().stopPlayback();
            // evaluating is cleared before stopEvaluating, so onResult and onError ignore whatever
            // the cancelled recording delivers.
            evaluating = false;
            evaluator.stopEvaluating();
            startCountdown();
        }
    };

    /**
     * Ticks once a second from 3: the display shows 2, then 1, and about three seconds after
     * startCountdown the count reaches 0 and the first turn starts.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            if ( countdownSeconds > 0 ) {
                tvCountdown.setText(""+ countdownSeconds);
                handler.postDelayed(countdownTask, 1000);
            } else {
                // Reset at the end of every countdown, including the one after the role switch, so
                // the reported duration runs from the latest countdown.
                startTime = System.currentTimeMillis();
                readyLayout.setVisibility(View.GONE);
                readyVoiceLine.setVisibility(View.GONE);
                reportFrame.setVisibility(View.GONE);
                // Gives the adapter the full list and the current mode before the first turn is
                // chosen.
                practiceAdapter.setMode(mode);
                practiceAdapter.setVoices(voices);
                startPlayback();
            }
        }
    };

    /**
     * The course may be null, in which case courseId stays 0. isVisible false together with
     * reported true skips practice and loads the report instead.
     */
    public SpokenEvaluationDialog(Context context, boolean reported, long questionId, Course course, ArrayList<SpokenVoice> voices, int mode, boolean isVisible) {
        this.context = context;
        this.reported = reported;
        this.course = course;
        this.questionId = questionId;
        this.voices = voices;
        this.mode = mode;
        this.reported = reported;
        if ( course != null ) this.courseId = course.id;
        initViews(isVisible);
    }

    /**
     * courseId must be set before this runs, because reportAdapter receives it here. The branch at
     * the end runs only after every view has been looked up, since the countdown and report paths
     * use them.
     */
    private void initViews(boolean isVisible) {
        evaluator = SpeechEvaluator.createEvaluator(context, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_spoken_evaluation_view, null);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingFrame = (FrameLayout) contentView.findViewById(R.id.frame_loading);
        errorFrame = (FrameLayout) contentView.findViewById(R.id.frame_error);

        voiceList = (RecyclerView) contentView.findViewById(R.id.recycler_voices);
        voiceList.setLayoutManager(new LinearLayoutManager(context));
        voiceLine = (VoiceLineView) contentView.findViewById(R.id.voice_line);
        // onVolumeChanged feeds this view the evaluator's volume values.
        voiceLine.setMaxVolume(30);
        voiceLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the waveform ends the recording early; evaluating stays true, so the
                // result that follows is still taken by onResult.
                evaluator.stopEvaluating();
            }
        });
        tvSpokenState = (TextView) contentView.findViewById(R.id.tv_spoken_state);
        tvRoleTurn = (TextView) contentView.findViewById(R.id.tv_role_turn);

        contentView.findViewById(R.id.tv_evaluating_restart).setOnClickListener(restartClick);
        contentView.findViewById(R.id.tv_report_restart).setOnClickListener(restartClick);

        demoProgress = (ProgressWheel) contentView.findViewById(R.id.progress_group_demonstration);
        demoState = (ImageView) contentView.findViewById(R.id.image_state_group_demonstration);
        demoFrame = (FrameLayout) contentView.findViewById(R.id.frame_group_demonstration);
        // The sample-progress ring appears only when the dialog starts in mode 0.
        if ( mode == 0 ) {
            demoFrame.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.image_bg_group_demonstration).setBackgroundDrawable(new CircleTextDrawable(Color.parseColor("#47B3FF")));
        } else {
            demoFrame.setVisibility(View.GONE);
        }
        // In mode 0, a tap cancels any recording without accepting its result, rewinds the sample
        // and plays it again. The mode 2 branch cancels recording and restarts the current turn.
        demoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mode == 0 ) {
                    evaluating = false;
                    evaluator.stopEvaluating();
                    MediaManager.getInstance().seekTo(0);
                    startPlayback();
                } else if ( mode == 1 ) {
                    playing = false;
                    MediaManager.getInstance().seekTo(0);
                } else {
                    if ( mode == 2 ) {

                    }

                    if ( mode == 1 ) {

                    }

                    if ( mode == 2 ) {
                        evaluating = false;
                        evaluator.stopEvaluating();
                        startPlayback();
                    }
                }
            }
        });

        tvCountdown = (TextView) contentView.findViewById(R.id.tv_read_count_down);

        readyLayout = (LinearLayout) contentView.findViewById(R.id.linear_ready);
        readyVoiceLine = (VoiceLineView) contentView.findViewById(R.id.lineview_ready);
        readyDesc = (TextView) contentView.findViewById(R.id.tv_ready_desc);
        permissionLayout = (LinearLayout) contentView.findViewById(R.id.linear_request_permission);
        contentView.findViewById(R.id.tv_request_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is registered before the request, so the grant result reaches
                // onError2; the request code is 0.
                CallbackRegistry.getInstance().addListener(Manifest.permission.RECORD_AUDIO, SpokenEvaluationDialog.this);
                ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 0);
            }
        });

        reportAdapter = new SpokenReportAdapter(context, courseId, questionId);
        // When the report list starts playing, the rank list's playing row is cleared; rankAdapter
        // may not exist yet.
        reportAdapter.setStartListener(new SelectionResetListener() {
            @Override
            public void onSelectionReset() {
                if ( rankAdapter != null ) rankAdapter.setPlayingPosition(-1);

            }
        });
        // The callback passed to setFinishListener puts the replay button back to the start icon,
        // matching the off state of the replay toggle.
        reportAdapter.setFinishListener(new PlayStartListener() {
            @Override
            public void onPlayStart() {
                // change playing drawable
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_spoken_start_voice);
                drawable.setBounds(0,0, CommonUtils.dpToPx(15), CommonUtils.dpToPx(20));
                tvReplay.setCompoundDrawables(drawable, null, null, null);

            }
        });
        reportList = (ListView) contentView.findViewById(R.id.list_report);
        // Adds an 80 dp blank footer row to the report list; footer dividers are disabled so no
        // divider is drawn above it.
        View footerView = new View(context);
        footerView.setBackgroundColor(Color.parseColor("#F6F6F6"));
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(80));
        footerView.setLayoutParams(params);
        reportList.addFooterView(footerView, null, true);
        reportList.setFooterDividersEnabled(false);

        // Built once here; showRank adds it as the list header and showReport removes it.
        rankHeader = new TextView(context);
        {
            rankHeader.setText("答题排行榜");
            rankHeader.setTextColor(Color.parseColor("#CCCCCC"));
            rankHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            rankHeader.setBackgroundColor(Color.WHITE);
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            rankHeader.setLayoutParams(params);
            rankHeader.setPadding(CommonUtils.dpToPx(20), CommonUtils.dpToPx(5), CommonUtils.dpToPx(20), CommonUtils.dpToPx(5));
        }

        reportFrame = (FrameLayout) contentView.findViewById(R.id.frame_checkpoint_report);
        tvReplay = (TextView) contentView.findViewById(R.id.tv_report_replay);
        tvReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleAutoPlay returns the new auto-play state: true shows the 20×20 dp stop
                // icon, false the 15×20 dp start icon.
                if ( reportAdapter.toggleAutoPlay() ) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_spoken_stop_voice);
                    drawable.setBounds(0,0,CommonUtils.dpToPx(20),CommonUtils.dpToPx(20));
                    tvReplay.setCompoundDrawables(drawable, null, null, null);
                } else {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_spoken_start_voice);
                    drawable.setBounds(0,0, CommonUtils.dpToPx(15), CommonUtils.dpToPx(20));
                    tvReplay.setCompoundDrawables(drawable, null, null, null);
                }
            }
        });
        tvScore = (TextView) contentView.findViewById(R.id.tv_report_score);

        closeButton = (ImageView) contentView.findViewById(R.id.image_close);
        reviewButton = (TextView) contentView.findViewById(R.id.text_review);
        reloadText = (TextView) contentView.findViewById(R.id.text_reload);
        // OR-ing the flag adds an underline while keeping the paint's existing flags.
        reloadText.getPaint().setFlags(reloadText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the error frame restarts the whole upload chain from the first
                // recording.
                errorFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                retryUpload();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出确认是否退出的dialog
                if ( submitVisible ) {
                    // Unsubmitted results need confirmation; tv_exit_ok then runs the same
                    // teardown as the branch below.
                    exitDialog.setVisibility(View.VISIBLE);
                } else {
                    // 根据状态决定结束语音评测或者音频播放
                    finished = true;
                    // finished was set before the engines are stopped, so any playback or
                    // evaluator callback triggered by the stops below returns at once.
                    evaluating = false;
                    playing = false;
                    popup.dismiss();
                    // Removes a pending countdown tick so a closed dialog cannot start a turn.
                    handler.removeCallbacks(countdownTask);
                    MediaManager.getInstance().setCallback(null);
                    MediaManager.getInstance().stopPlayback();
                    evaluator.stopEvaluating();
                    if ( resultListener != null ) {
                        HashMap<String, Course.Answer> map = new HashMap<>();
                        resultListener.onAnswerUpdated(reported, map, true);
                    }
                }
            }
        });

        // Built with the starting mode; countdownTask sets the mode and list again before every
        // round.
        practiceAdapter = new SpokenVoiceAdapter(context, mode, course);
        practiceAdapter.setVoices(voices);
        voiceList.setAdapter(practiceAdapter);

        exitDialog = (RelativeLayout) contentView.findViewById(R.id.relative_exit_dialog);
        contentView.findViewById(R.id.tv_exit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmed exit: the same teardown as the close button, used when submitVisible
                // is true.
                exitDialog.setVisibility(View.GONE);
                popup.dismiss();
                finished = true;
                evaluating = false;
                playing = false;
                handler.removeCallbacks(countdownTask);
                MediaManager.getInstance().setCallback(null);
                MediaManager.getInstance().stopPlayback();
                evaluator.stopEvaluating();
                if ( resultListener != null ) {
                    HashMap<String, Course.Answer> map = new HashMap<>();
                    resultListener.onAnswerUpdated(reported, map, true);
                }
            }
        });
        contentView.findViewById(R.id.tv_exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.setVisibility(View.GONE);
            }
        });

        uploadLayout = (RelativeLayout) contentView.findViewById(R.id.relative_progress_upload_audio);
        uploadProgress = (ProgressBar)contentView.findViewById(R.id.progress_dialog);
        tvUploadCancel = (TextView)contentView.findViewById(R.id.tv_progress_cancel);
        tvUploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets the flag and hides the progress; an upload already running finishes,
                // and onVoiceUploaded then stops the chain.
                uploadCancelled = true;
                uploadLayout.setVisibility(View.GONE);
            }
        });

        rankLayout = (RelativeLayout) contentView.findViewById(R.id.relative_mine_rank);
        myAvatar = (RoundImageView) contentView.findViewById(R.id.image_mine_rank_avatar);
        myRankName = (TextView) contentView.findViewById(R.id.text_mine_rank_name);
        myRank = (TextView) contentView.findViewById(R.id.text_mine_rank);

        // With an existing report and isVisible false, practice is skipped and the loading frame
        // covers the report. Mode 0 calls requestReport(false), which sends only the course and
        // question ids; other modes call uploadReportScores(false), which sends the full local
        // scores.
        if ( reported && !isVisible ) {
            readyLayout.setVisibility(View.GONE);
            readyVoiceLine.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
            reportFrame.setVisibility(View.VISIBLE);
            if ( mode == 0 ) {
                requestReport(false);
            } else {
                // 将当前作答结果直接上传
                uploadReportScores(false);
            }
        } else {
            // Without the microphone permission, only the request prompt is shown; the countdown
            // starts once onError2 reports a grant.
            if ( ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
                permissionLayout.setVisibility(View.VISIBLE);
            } else {
                readyDesc.setText("准备开始");
                startCountdown();
            }
            reportFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the last path segment of the URL, so for "x/y/line3.mp3" with questionId 12 the file
     * is "spoken_12_line3.mp3" in the course's voice folder.
     */
    private String getAudioPath(String url) {
        String[] tokens = url.split("/");
        File targetFile = FileUtils.getVoiceFile(courseId, "spoken_" + questionId + "_" + tokens[tokens.length-1]);
        return targetFile.getAbsolutePath();
    }

    /// 设置评测参数
    private void setEvaluatorParams() {
        // The path comes from the head line's URL, so each line's recording has its own file,
        // which retryUpload and onVoiceUploaded find again from the same URL.
        audioPath = getAudioPath(practiceAdapter.getFirstVoice().getUrl());

        language = "en_us";
        // 评测题型
        category = "read_sentence";
        // 结果等级
        resultLevel = "complete";
        evaluator.setParameter("language", language);
        evaluator.setParameter("category", category);
        evaluator.setParameter("text_encoding","utf-8");
        // Leading silence allowed before speech, in ms, alongside the trailing limit below.
        evaluator.setParameter("vad_bos", "5000");
        // 尾端静音时长，单位ms
        evaluator.setParameter("vad_eos", "1800");
        evaluator.setParameter("speech_timeout", "-1");
        evaluator.setParameter("result_level", resultLevel);
        evaluator.setParameter("audio_format", "wav");
        // The evaluator saves the recorded audio to this file, which is later uploaded.
        evaluator.setParameter("ise_audio_path", audioPath);
    }

    /**
     * Called at start-up, on restart, on the role switch and after the permission grant; each call
     * posts one new tick chain.
     */
    private void startCountdown() {
        readyLayout.setVisibility(View.VISIBLE);
        readyVoiceLine.setVisibility(View.VISIBLE);
        countdownSeconds = 3;
        tvCountdown.setText("" + countdownSeconds);
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * Chooses the next turn from the mode and how many lines are done. In modes 1 and 2, the
     * parity of the removed count decides whether the other side's clip plays or the user records.
     */
    private void startPlayback() {
        if ( mode == 0 ) {
            SpokenVoice voice = practiceAdapter.getFirstVoice();
            // An empty list in mode 0 leaves the dialog waiting with nothing playing.
            if ( voice == null ) return;
            demoProgress.setVisibility(View.VISIBLE);
            voiceLine.setVisibility(View.INVISIBLE);
            tvSpokenState.setText("示范音播放中");
            playing = true;
            // The dialog is the playback listener, so progress and the end of the clip come back
            // to onProgress and onStopped.
            MediaManager.getInstance().play(voice.getUrl(), this, 1);
        } else {
            int removedCount = practiceAdapter.getRemovedCount();
            if ( (mode == 1 && removedCount % 2 == 0) || (mode == 2 && removedCount % 2 != 0) ) {
                // Received
                // 播放对方录音
                voiceLine.setVisibility(View.INVISIBLE);
                tvSpokenState.setText("对方说话中");
                playing = true;
                MediaManager.getInstance().play(practiceAdapter.getFirstVoice().getUrl(), this, 1);
            } else if ((mode == 1 && removedCount % 2 != 0) || (mode == 2 && removedCount % 2 == 0) ) {
                // Send
                setEvaluatorParams();
                // evaluating is set before the start, so the evaluator callbacks for this
                // recording are accepted.
                evaluating = true;
                // The line's text is the reference the user's reading is scored against; results
                // arrive in onResult or onError.
                evaluator.startEvaluating(practiceAdapter.getFirstVoice().getText(), null, this);
            }
        }
    }

    @Override
    public void onBeginOfSpeech() {
        // Recording has begun: the sample ring is hidden and the waveform with its tap-to-finish
        // prompt is shown.
        demoProgress.setVisibility(View.INVISIBLE);
        voiceLine.setVisibility(View.VISIBLE);
        tvSpokenState.setText("录音中，点击声波可结束");
    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(SpeechError speechError) {
        speechError.printStackTrace();
        // A failed recording of a line still wanted is tried again from the same turn.
        if ( !finished && evaluating ) {
            evaluating = false;
            MediaManager.getInstance().setRecording(false);
            ToastHelper.showToast(context, speechError.getErrorDescription());
            // In mode 0 this plays the sample again before recording again.
            startPlayback();
        }
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    @Override
    public void onResult(EvaluatorResult eval_result, boolean is_last) {
        // Only the final result of an accepted recording is processed; partial results and results
        // after close are dropped.
        if ( !finished && is_last && evaluating ) {
            evaluating = false;
            MediaManager.getInstance().setRecording(false);
            StringBuilder sb = new StringBuilder();
            sb.append(eval_result.getResultString());
            AnswerParser parser = new AnswerParser();
            EvaluateResult result = parser.parse(sb.toString());
            // The removed count indexes the full list, so the score lands on the line being
            // recorded. For example, in mode 1 the second line has removedCount 1 and goes to
            // voices.get(1).
            SpokenVoice voice = voices.get(practiceAdapter.getRemovedCount());
            voice.setEvaluateResult(result);
            voice.setResultString(sb.toString());
            // A false return means the adapter's list is used up, which ends this round.
            if ( practiceAdapter.removeFirstVoice() ) {
                startPlayback();
            } else {
                // Finishing mode 1 switches roles and counts down again; finishing mode 0 or 2
                // records endTime and shows the report. After both halves, every line has a score.
                if ( mode == 1 ) {
                    mode = 2;
                    readyDesc.setText("角色互换");
                    practiceAdapter.setMode(mode);
                    practiceAdapter.setVoices(voices);
                    startCountdown();
                } else {
                    endTime = System.currentTimeMillis();
                    // 显示报告界面
                    showReport();
                }
            }
        }
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
        // Drives the waveform height while recording.
        voiceLine.setVolume(i);
    }

    @Override
    public void onProgress(int progress, long duration) {
        if ( mode == 0 ) {
            // Maps playback progress onto the ring, for example 50 to 3.6×50/10 = 18.
            demoProgress.setProgress((int)(3.6f*progress/10));
        } else {
            // In the role-play modes, the adapter draws progress on the line being played.
            practiceAdapter.onProgress(progress, duration);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStopped() {
        // 停止播放后根据模式开始评测
        if ( !finished && playing ) {
            // playing is cleared first, so a second stop event for the same clip does nothing.
            playing = false;
            practiceAdapter.onStopped();
            if ( mode != 0 ) {
                // In role play, the played line is dropped from the adapter; a false return means
                // the list is used up.
                if ( !practiceAdapter.removeFirstVoice() ) {
                    // 当前播放结束第一种模式结束进入第二种模式
                    if ( mode == 1 ) {
                        mode = 2;
                        readyDesc.setText("角色互换");
                        practiceAdapter.setVoices(voices);
                        startCountdown();
                    } else {
                        endTime = System.currentTimeMillis();
                        // 当前所有录音播放完毕后开始显示评测报告
                        // 显示报告界面
                        showReport();
                    }
                } else {
                    // Shows the role-turn banner for one second before recording; the finished
                    // check covers a close during that delay.
                    tvRoleTurn.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ( finished ) return;
                            tvRoleTurn.setVisibility(View.GONE);
                            setEvaluatorParams();
                            evaluating = true;
                            evaluator.startEvaluating(practiceAdapter.getFirstVoice().getText(), null, SpokenEvaluationDialog.this);
                        }
                    }, 1000);
                }
            } else {
                // In mode 0, recording starts right after the sample, on the same head line;
                // onResult removes it.
                setEvaluatorParams();
                evaluating = true;
                evaluator.startEvaluating(practiceAdapter.getFirstVoice().getText(), null, this);
            }
        }
    }

    @Override
    public void onError2(int errCode, String permission) {
        // Only the microphone result is handled; the listener is removed whether it was granted or
        // not.
        if ( Manifest.permission.RECORD_AUDIO.equals(permission) ) {
            CallbackRegistry.getInstance().removeListener(Manifest.permission.RECORD_AUDIO, this);
            // errCode 0 is treated as granted; any other code leaves the permission prompt up.
            if ( errCode == 0 ) {
                permissionLayout.setVisibility(View.GONE);
                startCountdown();
            }
        }
    }

    public void show() {
        // Shows the popup centred over its own content view.
        popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Switches the report list to the user's per-line results. It removes the rank header and
     * shows restart, reversing what showRank adds.
     */
    private void showReport() {
        contentView.findViewById(R.id.tv_report_restart).setVisibility(View.VISIBLE);
        rankLayout.setVisibility(View.GONE);
        reportList.setDivider(new ColorDrawable(Color.WHITE));
        reportList.setDividerHeight(CommonUtils.dpToPx(1));
        reportList.removeHeaderView(rankHeader);
        voiceLine.setVisibility(View.GONE);

        if ( reportData != null ) {
            tvScore.setText("综合评分：" + reportData.mine.score);
        } else {
            // Local average for unsubmitted results: line scores 4, 3 and 5 become 80 + 60 + 100 =
            // 240, and 240/3 shows 80. voices must not be empty, since the sum is divided by its
            // size.
            int score = 0;
            for (SpokenVoice voice : voices) {
                score += voice.getEvaluateResult().score*20;
            }
            tvScore.setText("综合评分："+score/voices.size());
    }
        reportFrame.setVisibility(View.VISIBLE);
        reportAdapter.setVoices(voices);
        reportList.setAdapter(reportAdapter);
        // With a server report the button opens the rank list; without one it submits the
        // recordings, and submitVisible makes closing ask first.
        if ( reportData != null  ) {
            submitVisible = false;
            reviewButton.setText("查看排行榜");
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示当前排行榜
                    showRank();
                }
            });
        } else {
            submitVisible = true;
            reviewButton.setText("提交录音");
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // submit audio
                    retryUpload();
                }
            });
        }
    }

    /**
     * Reached only from buttons set while reportData is non-null. rankAdapter is built from that
     * report's list on first use and reused afterwards.
     */
    private void showRank() {

        contentView.findViewById(R.id.tv_report_restart).setVisibility(View.GONE);
        rankLayout.setVisibility(View.VISIBLE);
        reportList.setDivider(new ColorDrawable(Color.parseColor("#EFEFEF")));
        reportList.setDividerHeight(CommonUtils.dpToPx(1));
        reportList.addHeaderView(rankHeader);

        if ( rankAdapter == null ) {
            rankAdapter = new SpokenRankAdapter(context, reportData.list);
            // When the rank list plays, report auto-play is turned off and its playing row
            // cleared, mirroring the listener set on reportAdapter.
            rankAdapter.setPlayListener(new RankResetListener() {
                @Override
                public void onRankReset() {
                    if ( reportAdapter != null ) {
                        reportAdapter.setAutoPlay(false);
                        reportAdapter.setPlayingIndex(-1);
                    }
                }
            });
        }

        reportList.setAdapter(rankAdapter);
        reviewButton.requestFocus();
        reviewButton.setText("返回我的报告");
        // Returns to the per-line report; showReport resets the button for the current reportData.
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewButton.setText("查看排行榜");
                showReport();
            }
        });
        
    }

    /**
     * Must be set before the dialog closes for the close to be reported.
     */
    public void setResultListener(AnswerListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Runs the results sent through handler: 0 after the server returned a report, -1 for a load
     * error, and -2 after an upload or report request failed.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            {
                submitVisible = false;
                reported = true;
                // showReport runs first; the lines below then hide the overlays and replace its
                // button handler so the label also changes on the way to the rank list.
                showReport();
                errorFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.GONE);
                reviewButton.setText("查看排行榜");
                reviewButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.checkpoint_report_relearn_btn_bg));
                reviewButton.requestFocus();
                reviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRank();
                        reviewButton.setText("返回我的报告");
                    }
                });
                try {
                    // The avatar URL is read from shared preferences under "last_login"; any
                    // failure is printed and skipped so the rank row is still filled.
                    ImageFetcher3.getInstance().fetchImage(myAvatar, SharedPrefs.getInstance().getString("last_login", "avatar", ""), CommonUtils.dpToPx(60), R.drawable.avatar_default, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The name and rank are shown only when the report has a "mine" part.
                if ( reportData.mine != null ) {
                    myRankName.setText(reportData.mine.nick);
                    myRank.setText("第"+reportData.mine.rank+"名");
                }
                break;
            }

            case -1:
                loadingFrame.setVisibility(View.GONE);
                errorFrame.setVisibility(View.VISIBLE);
                // msg.obj must be a String, used as the toast text.
                String tip = (String)msg.obj;
                ToastHelper.showToast(context, tip);
                break;
            case -2:
                // The screen stays as it was, so the user can press submit again and rerun the
                // whole chain.
                uploadLayout.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                ToastHelper.showToast(context, "提交录音失败");
                break;
        }
    }

    private void retryUpload() {
        // 开始进行上传操作
        uploadLayout.setVisibility(View.VISIBLE);
        // Every retry starts from index 0, so all recordings are uploaded again, one after
        // another.
        uploadVoice(getAudioPath(voices.get(0).getUrl()), 0);
    }

    /// 上传用户当前的评测结果，形成报告
    private void uploadReportScores(final boolean fromUpload) {
        // When the report already exists and this call follows an upload, only the course and
        // question ids are sent. Otherwise the duration, the averaged score scaled by 20 and a
        // per-line array with result text, raw score and recording URL are sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("courseId", courseId);
            jsonObject.put("questionId", questionId);
            // 是否是从提交音频成功之后的回调，上传报告
            if ( reported && fromUpload ) {
                // do nothing
            } else {
                jsonObject.put("duration", endTime - startTime);
                int score = 0;
                for (SpokenVoice voice : voices) {
                    score+=voice.getEvaluateResult().score*20;
                }
                jsonObject.put("score", score/voices.size());
                JSONArray array = new JSONArray();
                for (SpokenVoice bean : voices) {
                    JSONObject item = new JSONObject();
                    item.put("duration", 0);
                    item.put("result", bean.getResultString());
                    item.put("score", bean.getEvaluateResult().score);
                    item.put("url", bean.getRecordUrl());
                    array.put(item);
                }
                jsonObject.put("voices", array);
            }

            GetSpokenEvaluateReportData getSpokenEvaluateReportData = new GetSpokenEvaluateReportData();
            getSpokenEvaluateReportData.jsonObject = jsonObject;
            ApiService.getInstance().getVoiceDialog(getSpokenEvaluateReportData, new BaseRequest.BaseResponseListener<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse>() {
                @Override
                public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse> response) {
                    // Copies each line's URL, score and parsed result from the server into the
                    // local list, for indexes present in both; extra server entries are skipped.
                    if ( code == BaseResponse.RESPONSE_CODE_OK ) {
                        SpokenVoice[] tmpVoices = response.data.mine.voices;
                        for (int i = 0; i < tmpVoices.length; i++) {
                            if ( i < voices.size() ) {
                                voices.get(i).setRecordUrl(tmpVoices[i].getUrl());
                                voices.get(i).setScore(tmpVoices[i].getScore());
                                AnswerParser parser = new AnswerParser();
                                EvaluateResult result = parser.parse(tmpVoices[i].getResultString());
                                voices.get(i).setEvaluateResult(result);
                                voices.get(i).setRecordUrl(tmpVoices[i].getUrl());
                            }
                        }
                        // reportData is stored before message 0 is sent, because handleMessage and
                        // showReport read it.
                        reportData = response.data;
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(-2);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// 上传用户当前的评测结果，形成报告
    private void requestReport(boolean fromUpload) {
        // Used for mode 0. Called with false, it sends only the ids and fetches the existing
        // report; with true, after an upload, it also sends the duration, the average and each
        // line scaled by 20 (a line score of 4 is sent as 80).
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("courseId", courseId);
            jsonObject.put("questionId", questionId);
            if ( fromUpload ) {
                jsonObject.put("duration", endTime - startTime);
                JSONArray array = new JSONArray();
                int score = 0;
                for (SpokenVoice bean : voices) {
                    JSONObject item = new JSONObject();
                    item.put("duration", 0);
                    item.put("result", bean.getResultString());
                    item.put("score", (int) (bean.getEvaluateResult().score*20));
                    score+=bean.getEvaluateResult().score*20;
                    item.put("url", bean.getRecordUrl());
                    array.put(item);
                }
                jsonObject.put("score", score/voices.size());
                jsonObject.put("voices", array);
            }

            GetSpokenEvaluateReportData getSpokenEvaluateReportData = new GetSpokenEvaluateReportData();
            getSpokenEvaluateReportData.jsonObject = jsonObject;
            ApiService.getInstance().getSpokenEvaluateReport(getSpokenEvaluateReportData, new BaseRequest.BaseResponseListener<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse>() {
                @Override
                public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse> response) {
                    // Same merge as in uploadReportScores: server values replace local ones for
                    // shared indexes, then message 0 shows the report.
                    if ( code == BaseResponse.RESPONSE_CODE_OK ) {
                        SpokenVoice[] tmpVoices = response.data.mine.voices;
                        for (int i = 0; i < tmpVoices.length; i++) {
                            if ( i < voices.size() ) {
                                voices.get(i).setRecordUrl(tmpVoices[i].getUrl());
                                voices.get(i).setScore(tmpVoices[i].getScore());
                                AnswerParser parser = new AnswerParser();
                                EvaluateResult result = parser.parse(tmpVoices[i].getResultString());
                                voices.get(i).setEvaluateResult(result);
                                voices.get(i).setRecordUrl(tmpVoices[i].getUrl());
                            }
                        }
                        reportData = response.data;
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(-2);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One link of the upload chain. With three lines, the URL for index 0 is stored and index 1 is
     * uploaded, then index 2; after index 2 the report request is sent.
     */
    private void onVoiceUploaded(String url, final int index) {
        if ( uploadCancelled ) return;
        voices.get(index).setRecordUrl(url);
        if ( index >= voices.size() - 1 ) {
            if ( mode == 0 ) {
                requestReport(true);
            } else {
                uploadReportScores(true);
            }
        } else {
            final int newIndex = index+1;
            uploadVoice(getAudioPath(voices.get(newIndex).getUrl()), newIndex);
        }
    }

    /**
     * Fetches an upload token, uploads the file, and on success hands the resulting URL to
     * onVoiceUploaded, which starts the next index. Any failure sends -2 and ends the chain.
     */
    public void uploadVoice(final String audioPath, final int index) {
        uploadCancelled = false;
        if ( uploadRequest != null ) {
            uploadRequest.cancelRequest();
        }
        uploadRequest = ApiService.getInstance().getUploadToken(uploadTokenData, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                if ( code == BaseResponse.RESPONSE_CODE_OK ) {
                    File audioFile = new File(audioPath);
                    final UploadOptions uploadOptions = new UploadOptions(null, null, false, new com.qiniu.android.storage.UpProgressHandler() {
                        @Override
                        public void progress(String key, final double percent) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 根据当前进度更新显示
                                    int progress = (int)(index * 100.0 /voices.size() + percent * 100.0 / voices.size());
                                    // Overall progress counts finished files plus the current
                                    // file's fraction: with 4 files at index 1 and percent 0.5,
                                    // 100/4 + 50/4 = 37 after truncation.
                                    uploadProgress.setProgress(progress);
                                }
                            });
                        }
                    }, null);
                    // No key is given, so the storage key comes back in the completion response.
                    uploader.put(audioFile, null, response.data.token, new com.qiniu.android.storage.UpCompletionHandler() {
                        @Override
                        public void complete(final String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                            // The returned key is appended to a fixed host prefix to form the
                            // recording URL; a missing key or a failed upload sends -2.
                            if ( info.isOK() ) {
                                try {
                                    String audioUrl = "http://media.example/" + response.getString("key");
                                    AppLogger.log("qiniu_audio_url-----" + audioUrl);
                                    onVoiceUploaded(audioUrl, index);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(-2);
                                }
                            } else {
                                // 上传失败提示
                                handler.sendEmptyMessage(-2);
                            }
                        }
                    }, uploadOptions);
                } else {
                    // A failed token request also ends the chain with -2.
                    handler.sendEmptyMessage(-2);
                }
            }
        });
    }

    /**
     * Registered through reportAdapter.setStartListener; used to clear the rank list's playing
     * row.
     */
    public interface SelectionResetListener {
        public void onSelectionReset();
    }

    /**
     * Registered through reportAdapter.setFinishListener; used to reset the replay button's icon.
     */
    public interface PlayStartListener {
        public void onPlayStart();
    }

    /**
     * Registered through rankAdapter.setPlayListener; used to stop report auto-play when the rank
     * list plays.
     */
    public interface RankResetListener {
        public void onRankReset();
    }
}
