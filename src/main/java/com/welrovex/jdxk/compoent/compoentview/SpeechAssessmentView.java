/*
 * Shows an English sentence that the learner can hear as a demonstration clip, record themselves
 * reading through the speech evaluator, and then see coloured word by word by score. The view
 * moves between four panels (start, recording, evaluating and finished) by switching visibility in
 * onClick and in the evaluator callbacks. A finished attempt is parsed into a score and stored in
 * the course's learn status. It is also handed to SpeechUploader, which gets an upload token,
 * uploads the wav file and posts the answer with the file URL or an empty one. A background
 * download and the recording timer both report through one Handler, and the shared MediaManager
 * recording flag gates new recordings.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.questionfeed.SpeechFeedActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetUploadTokenData;
import com.welrovex.jdxk.net.data.PostAnswerQuestionData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.scoring.AnswerParser;
import com.welrovex.jdxk.utils.scoring.evaluation.EvaluateResult;
import com.welrovex.jdxk.utils.scoring.evaluation.SentenceEvaluation;
import com.welrovex.jdxk.utils.scoring.evaluation.SpeechWord;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 语音测评
public class SpeechAssessmentView extends LinearLayout implements View.OnClickListener, EvaluatorListener {
    private final String tag = "SpeechAssessment";
    private Context context;

    /**
     * Created once in the constructor; setupEvaluator sets its parameters again before every
     * startEvaluating call.
     */
    private SpeechEvaluator evaluator;
    private TextView contentView;

    //示范
    private TextView demoTextView;
    private ImageView demoImageView;
    private AnimationDrawable demoAnimation;
    private LinearLayout demoLayout;
    /**
     * Set by toggleDemonstration when a demo starts and cleared by demoPlayListener.onStopped; it
     * decides whether the next tap stops or starts playback.
     */
    private boolean demonstrating;
    /**
     * True while the background download runs; toggleDemonstration ignores taps until the download
     * succeeds or the handler receives -1.
     */
    private boolean downloading;

    //开始录音
    private LinearLayout startRecordLayout;

    //录音中
    private LinearLayout recordingLayout;
    private ProgressBar recordProgress;
    private TextView timeView;
    private FrameLayout finishRecordButton;

    //评估中
    private LinearLayout evaluateLayout;
    /**
     * Raw evaluator result, either from the latest attempt or restored from a saved answer; the
     * content click listener reads it at click time, so the feedback screen gets whatever value is
     * current then.
     */
    private String result;
    private FrameLayout evaluateReRecordButton;
    private TextView scoreView;

    //评估完成界面
    private LinearLayout finishLayout;
    private FrameLayout finishReRecordButton;
    private ImageView playRecordButton;
    /**
     * Set when playback of the learner's recording starts and cleared only by
     * recordPlayListener.onStopped.
     */
    private boolean recordPlaying;

    private String language;
    private String category;
    private String resultLevel;

    private String audioUrl;
    /**
     * Local cached demo file; it stays null until a download finishes or an existing cache file is
     * found, and toggleDemonstration streams audioUrl until then.
     */
    private String audioPath;
    /**
     * Where the evaluator writes its wav output; the same path is used for every attempt at this
     * question, and it is the file played back and uploaded.
     */
    private String recordPath;
    private String content = "";

    private long courseId;
    private long questionId;
    private long startTime = 0;
    /**
     * Set when speech ends, either by the finish button or onEndOfSpeech; onResult shows, uploads
     * and stores a result only while it is true, and it is cleared after each final result and on
     * error.
     */
    private boolean recordFinished = false;
    private String token;
    private Course course;
    private Course.LearnStatus learnStatus;

    /**
     * Convenience constructor that passes null attributes to the full constructor.
     */
    public SpeechAssessmentView(Context context, String content, String audioUrl, long courseId, long questionId,Course course) {
        this(context, null, content, audioUrl, courseId, questionId,course);
    }

    /**
     * The handler field is initialised before this body runs, so the download thread started here
     * can post to it. When the view is built on the main thread, those messages are handled only
     * after the constructor returns and demoTextView has been assigned.
     */
    public SpeechAssessmentView(Context context, AttributeSet attrs, String content, String audioUrl, long courseId, long questionId,Course course) {
        super(context, attrs);
        this.context = context;
        this.content = content;
        this.audioUrl = audioUrl;
        this.courseId = courseId;
        this.questionId = questionId;
        this.course = course;
        if(course != null){
            this.learnStatus = course.getLearnStatus();
        }
        downloadAudio();
        // The recording file name comes from the question id, so each question keeps its own
        // recording within the course's voice folder.
        recordPath = FileUtils.getVoiceFile(courseId, "speech_" + questionId).getAbsolutePath();
        token = SharedPrefs.getInstance().getString("last_login", "token", "");

        // With attachToRoot true the layout is added to this view, and the lookups below search
        // that inflated tree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.compoent_speech_assessment, this, true);
        contentView = (TextView) rootView.findViewById(R.id.content);
        demoTextView = (TextView) rootView.findViewById(R.id.demonstration_text);
        demoImageView = (ImageView) rootView.findViewById(R.id.demonstration_image);
        // The animated drawable is stopped right away so the icon rests on a still frame until a
        // demo is played.
        demoImageView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.anim_playing));
        demoAnimation = (AnimationDrawable) demoImageView.getDrawable();
        demoAnimation.stop();
        demoLayout = (LinearLayout) rootView.findViewById(R.id.demonstration_layout);
        startRecordLayout = (LinearLayout) rootView.findViewById(R.id.start_record_layout);
        recordingLayout = (LinearLayout) rootView.findViewById(R.id.recording_layout);
        evaluateLayout = (LinearLayout) rootView.findViewById(R.id.evalute_layout);
        finishLayout = (LinearLayout) rootView.findViewById(R.id.finish_layout);
        recordProgress = (ProgressBar) rootView.findViewById(R.id.record_progress);
        // Volume values from onVolumeChanged are drawn against a maximum of 30; larger values show
        // as a full bar.
        recordProgress.setMax(30);
        timeView = (TextView) rootView.findViewById(R.id.time);
        finishRecordButton = (FrameLayout) rootView.findViewById(R.id.finish_record);
        evaluateReRecordButton = (FrameLayout) rootView.findViewById(R.id.evaluate_re_record);
        scoreView = (TextView) rootView.findViewById(R.id.score);
        finishReRecordButton = (FrameLayout) rootView.findViewById(R.id.finish_re_record);
        playRecordButton = (ImageView) rootView.findViewById(R.id.play_recoreded);
        playRecordButton.setOnClickListener(this);
        startRecordLayout.setOnClickListener(this);
        demoLayout.setOnClickListener(this);
        finishRecordButton.setOnClickListener(this);
        evaluateReRecordButton.setOnClickListener(this);
        finishReRecordButton.setOnClickListener(this);
        scoreView.setOnClickListener(this);

        // Hides the demo button in the same case where downloadAudio returns early, so no demo can
        // be started without a URL.
        if(null == audioUrl || audioUrl.length() <= 0) {
            demoLayout.setVisibility(GONE);
        }

        evaluator = SpeechEvaluator.createEvaluator(context, null);

        // 加载存储数据
        contentView.setText(content);
        // Restores a saved answer for this question: its stored result is parsed again and the
        // view opens on the finished panel with coloured text, skipping the start panel. onError
        // repeats the same steps.
        if(learnStatus != null){
            Course.Answer answer = learnStatus.getAnswer(questionId+"");
            if(answer != null && answer.result != null){
                MediaManager.getInstance().setRecording(false);
                final int score;
                result = answer.result + "";
                AnswerParser answerParser = new AnswerParser();
                EvaluateResult evaluateResult = answerParser.parse(result);
                // Display score is the parsed total times 20, truncated; for example, a total of
                // 4.25 gives 85.
                score = (int)(evaluateResult.totalScore * 20);
                ArrayList<SentenceEvaluation> sentences = evaluateResult.sentences;
                // If parsing gives no sentences, the start panel stays visible and no score is
                // shown.
                if(sentences != null){
                    scoreView.setText(score + "分");
                    recordingLayout.setVisibility(GONE);
                    evaluateLayout.setVisibility(GONE);
                    startRecordLayout.setVisibility(GONE);
                    finishLayout.setVisibility(VISIBLE);
                    showResult(sentences, score);
                }
            }
        }

    }

    /**
     * Must run before each startEvaluating call. It fixes US English sentence reading with
     * complete results and sets the silence timeouts, and points wav output at recordPath so
     * playback and upload find the attempt there.
     */
    private void setupEvaluator() {
        language = "en_us";
        category = "read_sentence";
        resultLevel = "complete";

        evaluator.setParameter("language", language);
        evaluator.setParameter("category", category);
        evaluator.setParameter("text_encoding", "utf-8");

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        evaluator.setParameter("vad_bos", "5000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，自动停止录音
        evaluator.setParameter("vad_eos", "1800");
        // 设置录音超时时间
        evaluator.setParameter("speech_timeout", "-1");
        evaluator.setParameter("result_level", resultLevel);
        evaluator.setParameter("audio_format", "wav");
        evaluator.setParameter("ise_audio_path", recordPath);
    }

    @Override
    public void onClick(View v) {
        // The score text and the play button share one action: both toggle playback of the
        // learner's own recording.
        switch (v.getId()) {
            case R.id.score:
            case R.id.play_recoreded: {
                togglePlayRecording();
            }
            break;
            case R.id.demonstration_layout: {
                toggleDemonstration();
            }
            break;
            case R.id.start_record_layout: {
                // The shared recording flag blocks a second recording. When permission is missing,
                // a request is made and the click ends there, so the learner must tap again after
                // granting it.
                if (MediaManager.getInstance().isRecording()) {
                    ToastHelper.showToast(BaseActivity.currentActivity(), "\u6b63\u5728\u5f55\u97f3,\u8bf7\u5148\u5b8c\u6210\u5f55\u97f3");
                    return;
                }
                if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return;
                }
                setupEvaluator();
                startRecordLayout.setVisibility(GONE);
                recordingLayout.setVisibility(VISIBLE);
                // The displayed content is the reference text the recording is scored against;
                // results arrive through this view's EvaluatorListener methods.
                evaluator.startEvaluating(content, null, this);
            }
            break;
            case R.id.finish_record: {
                // Locks the same monitor as onResult's update block. recordFinished is set before
                // stopEvaluating so the final result that follows is kept.
                synchronized (SpeechAssessmentView.this) {
                    recordingLayout.setVisibility(GONE);
                    evaluateLayout.setVisibility(VISIBLE);
                    recordFinished = true;
                    evaluator.stopEvaluating();
                }
            }
            break;
            // Restarts from the evaluating panel. Unlike the other start paths, this one does not
            // check the recording flag; it clears the flag and recordFinished before starting a
            // new attempt.
            case R.id.evaluate_re_record: {
                if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return;
                }
                synchronized (SpeechAssessmentView.this) {
                    MediaManager.getInstance().setRecording(false);
                    evaluateLayout.setVisibility(GONE);
                    recordingLayout.setVisibility(VISIBLE);
                    recordFinished = false;
                    setupEvaluator();
                    evaluator.startEvaluating(content, null, this);
                }
            }
            break;
            // Restarts from the finished panel after the same recording-flag and permission checks
            // as the start button; recordFinished was already cleared when the last result was
            // handled.
            case R.id.finish_re_record: {
                if (MediaManager.getInstance().isRecording()) {
                    ToastHelper.showToast(MyApplication.getInstance().getApplication(), "\u6b63\u5728\u5f55\u97f3\uff0c\u8bf7\u5148\u5b8c\u6210\u5f55\u97f3\u3002");
                    return;
                }
                if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return;
                }
                synchronized (SpeechAssessmentView.this) {
                    finishLayout.setVisibility(GONE);
                    recordingLayout.setVisibility(VISIBLE);
                    setupEvaluator();
                    evaluator.startEvaluating(content, null, this);
                }
            }
            break;
        }
    }

    // 语音评估结果
    @Override
    public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
        // Only the final callback is handled; partial results with isLast false are ignored.
        if (isLast) {
            MediaManager.getInstance().setRecording(false);
            // Appending "" gives a non-null string even if the SDK returns null, so the parser and
            // the feedback screen always get a String.
            this.result = evaluatorResult.getResultString() + "";
            AnswerParser answerParser = new AnswerParser();
            final EvaluateResult evaluateResult = answerParser.parse(this.result);
            synchronized (SpeechAssessmentView.this) {
                //总得分乘以20作为显示分数
                final int score = (int) (evaluateResult.totalScore * 20);
                scoreView.setText(score + "分");
                recordingLayout.setVisibility(GONE);
                evaluateLayout.setVisibility(GONE);
                finishLayout.setVisibility(VISIBLE);
                ArrayList<SentenceEvaluation> sentences = evaluateResult.sentences;
                // Panels switch for every final result, but colouring, upload and saving happen
                // only when sentences were parsed and the attempt was marked finished.
                if(sentences != null && recordFinished){
                    showResult(sentences, score);
                    uploadResult(recordPath, token, score, result);
                    //记录到学习状态
                    if(learnStatus != null){
                        Course.Answer answer = new Course.Answer();
                        answer.questionId = questionId;
                        answer.result = result;
                        answer.score = score;
                        // Stored with the same type value, 3, that postAnswer sends to the server,
                        // so the saved answer matches the posted one.
                        answer.type = 3;
                        learnStatus.putAnswer(questionId + "",answer);
                    }
                }
                // Cleared so that a later result, such as one after an error or an abandoned
                // attempt, is not processed again unless speech is ended once more.
                recordFinished = false;
            }
        }
    }

    /**
     * Colours each scored word inside the original text. Matching runs on a lowercased copy, while
     * spans go onto the original-case builder at the same offsets; these line up as long as
     * lowercasing keeps the length, as it does for English letters.
     */
    private void showResult(ArrayList<SentenceEvaluation> sentences, final int score) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        String tmpText = content.toLowerCase();
        String color;
        float f;
        // The search cursor only moves forward, so repeated words match later occurrences in
        // order; a word that is not found after the cursor is skipped and the cursor stays where
        // it was.
        int spanStart = 0;

        for (int i = 0; i < sentences.size(); ++i) {
            SentenceEvaluation se = sentences.get(i);
            ArrayList<SpeechWord> words = se.words;
            if (null == words) {
                continue;
            }
            for (int j = 0; j < words.size(); ++j) {
                SpeechWord word = words.get(j);
                if (null == word || null == word.content) {
                    continue;
                }
                if (tmpText.indexOf(word.content, spanStart) >= 0) {
                    spanStart = tmpText.indexOf(word.content, spanStart);
                    f = word.totalScore;
                    // Scores above 4 are black, 2 up to and including 4 are amber, and below 2 are
                    // red; a score of exactly 4.0 is therefore amber.
                    if (f > 4) {
                        color = "#000000";
                    } else if (f >= 2) {
                        color = "#FFB800";
                    } else {
                        color = "#FF7A75";
                    }
                    spanStart += word.content.length();

                    // Any failure while parsing the colour or setting the span is logged, and only
                    // that word is left uncoloured.
                    try {
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor(color)), spanStart - word.content.length(),
                                spanStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        contentView.setText(builder);
        // Tapping the coloured sentence opens the feedback screen with the result, score and text,
        // and does nothing while no result exists. The casts require the view to be built with an
        // Activity context.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(result == null || result.length() <= 0){
                    return;
                }
                Intent intent = new Intent(context,SpeechFeedActivity.class);
                intent.putExtra("result",result);
                intent.putExtra("score",score);
                intent.putExtra("content",content);
                ((Activity) context).startActivityForResult(intent, 0);
                ((Activity) context).overridePendingTransition(R.anim.fade_out_translate, R.anim.fade_out_translate);
            }
        });
    }

    // 语音评估出错
    @Override
    public void onError(SpeechError error) {
        // Shows the SDK's error description, or a fixed message if the error is null, and returns
        // to the start panel. A saved answer, if any, then brings back the finished panel exactly
        // as in the constructor.
        if (null != error) {
            ToastHelper.showToast(context, error.getErrorDescription());
        } else {
            ToastHelper.showToast(context, "\u5f55\u97f3\u5931\u8d25");
        }
        startRecordLayout.setVisibility(VISIBLE);
        recordingLayout.setVisibility(GONE);
        finishLayout.setVisibility(GONE);
        evaluateLayout.setVisibility(GONE);
        if(learnStatus != null){
            Course.Answer answer = learnStatus.getAnswer(questionId+"");
            if(answer != null && answer.result != null){
                MediaManager.getInstance().setRecording(false);
                final int score;
                result = answer.result + "";
                AnswerParser answerParser = new AnswerParser();
                EvaluateResult evaluateResult = answerParser.parse(result);
                score = (int)(evaluateResult.totalScore * 20);
                ArrayList<SentenceEvaluation> sentences = evaluateResult.sentences;
                if(sentences != null){
                    scoreView.setText(score + "分");
                    recordingLayout.setVisibility(GONE);
                    evaluateLayout.setVisibility(GONE);
                    startRecordLayout.setVisibility(GONE);
                    finishLayout.setVisibility(VISIBLE);
                    showResult(sentences, score);
                }
            }
        }
        // Both are cleared whatever branch ran, so the next start tap is not blocked by the
        // recording flag.
        recordFinished = false;
        MediaManager.getInstance().setRecording(false);
    }

    // 开始录音
    @Override
    public void onBeginOfSpeech() {
        // Marks the start time for the timer, stops any demo or recording playback so it is not
        // recorded, sets the shared recording flag and schedules the first timer tick one second
        // later.
        startTime = System.currentTimeMillis();
        MediaManager.getInstance().stopPlayback();
        MediaManager.getInstance().setRecording(true);
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    // 录音结束
    @Override
    public void onEndOfSpeech() {
        // Called when the evaluator stops taking audio, for example after the vad_eos silence; it
        // shows the evaluating panel and marks the attempt finished so the coming result is kept.
        MediaManager.getInstance().setRecording(false);
        recordingLayout.setVisibility(GONE);
        evaluateLayout.setVisibility(VISIBLE);
        recordFinished = true;
    }

    // 扩展用接口
    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    // 音量的回调
    @Override
    public void onVolumeChanged(int volume, byte[] bytes) {
        // Feeds the volume straight into the progress bar, whose maximum is 30.
        recordProgress.setProgress(volume);
    }

    /**
     * One uploader is created lazily and reused. setAnswer must come before uploadAudio because
     * the upload callbacks read the answer fields only when they finish.
     */
    private void uploadResult(String audioPath, String token, int score, String result) {
        if (uploader == null) uploader = new SpeechUploader();
        uploader.setAnswer(score, result, courseId, questionId);
        uploader.uploadAudio(audioPath, token);
    }

    /**
     * Holds the answer to post and chains the steps: token request, file upload, then posting the
     * answer. The fields are read when the callbacks complete, so a setAnswer call in between
     * changes what is posted.
     */
    private static class SpeechUploader {
        private long courseId;
        private long questionId;
        private int score;
        private String result;
        private com.qiniu.android.storage.UploadManager uploadManager;
        private GetUploadTokenData tokenData;
        private BaseRequest<BaseResponseData> uploadRequest;

        /**
         * Each uploader gets one storage upload manager and one token request object, reused for
         * every upload.
         */
        public SpeechUploader() {
            if (uploadManager == null) uploadManager = new com.qiniu.android.storage.UploadManager();
            if (tokenData == null) tokenData = new GetUploadTokenData();
        }

        public void setAnswer(int score, String result, long courseId, long questionId) {
            this.score = score;
            this.result = result;
            this.courseId = courseId;
            this.questionId = questionId;
        }

        /**
         * Posts the score, raw result and audio URL for this course and question under type 3; the
         * server response is ignored.
         */
        private void postAnswer(int score, String result, String url) {
            PostAnswerQuestionData data = new PostAnswerQuestionData();
            data.courseId = this.courseId;
            data.type = 3;
            data.score = score;
            data.result = result;
            data.url = url;
            data.questionId = questionId;
            ApiService.getInstance().answerQuestion(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int code, String result, BaseResponse<BaseResponseData> info) {

                }
            });
        }

        /**
         * Cancels any token request still pending, then asks for a fresh token. Each branch of the
         * token response, including every upload outcome, ends in postAnswer, with an empty URL
         * when the token or upload fails.
         */
        public void uploadAudio(final String audioPath, String token) {
            if (uploadRequest != null) uploadRequest.cancelRequest();
            uploadRequest = ApiService.getInstance().getUploadToken(tokenData, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                @Override
                public void onResponse(BaseRequestData request, int code, String message, BaseResponse<GetUploadTokenData.UploadTokenData> info) {
                    if (code == BaseResponse.RESPONSE_CODE_OK) {
                        File file = new File(audioPath);
                        // The progress handler is empty, so upload progress is not reported.
                        com.qiniu.android.storage.UploadOptions options = new com.qiniu.android.storage.UploadOptions(null, null, false, new com.qiniu.android.storage.UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                            }
                        }, null);
                        // The uploaded file's key is read from the JSON response and appended to
                        // the CDN base to form the URL sent with the answer.
                        uploadManager.put(file, null, info.data.token, new com.qiniu.android.storage.UpCompletionHandler() {
                            @Override
                            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    try {
                                        String audioUrl = "http://audio.media-cdn.example/" + response.getString("key");
                                        AppLogger.log("qiniu_audio_url-----" + audioUrl);
                                        postAnswer(score, result, audioUrl);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        postAnswer(score, result, "");
                                    }
                                } else {
                                    postAnswer(score, result, "");
                                }
                            }
                        }, options);
                    } else {
                        postAnswer(score, result, "");
                    }
                }
            });
        }
    }

    private SpeechUploader uploader;

    /**
     * When the demo stops, whether it ended or toggleDemonstration stopped it, the animation
     * halts, the flag is cleared and the static voice icon returns.
     */
    private com.welrovex.jdxk.manager.MediaManager.PlaybackListener demoPlayListener = new com.welrovex.jdxk.manager.MediaManager.PlaybackListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress, long duration) {
        }

        @Override
        public void onStopped() {
            demoAnimation.stop();
            demonstrating = false;
            demoImageView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.voice_playing_3));
        }
    };

    /**
     * When playback of the recording stops, the flag is cleared and the play icon returns, so the
     * next tap plays again.
     */
    private com.welrovex.jdxk.manager.MediaManager.PlaybackListener recordPlayListener = new com.welrovex.jdxk.manager.MediaManager.PlaybackListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(int progress, long duration) {

        }

        @Override
        public void onStopped() {
            recordPlaying = false;
            playRecordButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.speech_assessment_play_my_icon));
        }
    };

    /**
     * Message codes: 2 is a timer tick, 1 is download progress with the percent in arg1, 0 means
     * the download succeeded and -1 that it failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // The tick reschedules itself every second only while the recording flag is
                    // set, so the timer stops once the flag is cleared; for example, 65,000 ms
                    // gives 65 seconds to formatDuration.
                    if (com.welrovex.jdxk.compoent.MediaManager.getInstance().isRecording()) {
                        long duration = System.currentTimeMillis() - startTime;
                        timeView.setText(CommonUtils.formatDuration(duration / 1000, false));
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                case 0:
                    //加载成功
                    demoTextView.setText("\u793a\u8303");
                    break;
                case 1:
                    //加载中
                    int progress = msg.arg1;
                    demoTextView.setText(progress + "%");
                    break;
                case -1:
                    //加载失败
                    downloading = false;
                    demoTextView.setText("\u793a\u8303");
                    ToastHelper.showToast(context, "\u52a0\u8f7d\u793a\u8303\u8bed\u97f3\u5931\u8d25");
                    break;
            }
        }
    };


    /**
     * When playing, stop is requested and the listener resets the state. Otherwise playback starts
     * only if a recording file exists, using the same mode value 0 that toggleDemonstration uses
     * for local files.
     */
    private void togglePlayRecording() {
        if (recordPlaying) {
            com.welrovex.jdxk.compoent.MediaManager.getInstance().stopPlayback();
        } else {
            File file = new File(recordPath);
            if (file.exists()) {
                recordPlaying = true;
                playRecordButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.speech_assessment_record_stop));
                com.welrovex.jdxk.compoent.MediaManager.getInstance().play(recordPath, recordPlayListener, 0);
            }
        }
    }

    /**
     * The animated drawable is fetched again and stopped before starting, so each demo animates
     * from its first frame. A cached file is played locally with mode 0; otherwise the URL is
     * played with mode 1.
     */
    private void toggleDemonstration() {
        if (downloading) return;
        if (demonstrating) {
            com.welrovex.jdxk.compoent.MediaManager.getInstance().stopPlayback();
        } else {
            demoImageView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.anim_playing));
            demoAnimation = (AnimationDrawable) demoImageView.getDrawable();
            demoAnimation.stop();
            demonstrating = true;
            demoAnimation.start();
            if (audioPath != null && new File(audioPath).exists()) {
                com.welrovex.jdxk.compoent.MediaManager.getInstance().play(audioPath, demoPlayListener, 0);
            } else {
                com.welrovex.jdxk.compoent.MediaManager.getInstance().play(audioUrl, demoPlayListener, 1);
            }
        }
    }

    /**
     * Caches the demo under a name built from the course and URL. An existing file is used at
     * once; otherwise the download goes to a .cache file that is renamed only after the whole body
     * has been written, so an unfinished download is never taken for the cached file.
     */
    private void downloadAudio() {
        if (audioUrl == null || audioUrl.length() <= 0) return;
        final File target = FileUtils.getVoiceFile(courseId, audioUrl);
        if (target.exists()) {
            audioPath = target.getAbsolutePath();
        } else {
            final File tempFile = new File(target.getAbsolutePath() + ".cache");
            downloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OutputStream os = null;
                    InputStream is = null;
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(audioUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        is = conn.getInputStream();
                        int totalSize = conn.getContentLength();
                        // Removes a temp file left over from an earlier attempt before writing
                        // afresh.
                        if (tempFile.exists()) tempFile.delete();
                        os = new FileOutputStream(tempFile);
                        int current;
                        byte[] buffer = new byte[1024];
                        int total = 0;
                        while ((current = is.read(buffer)) != -1) {
                            os.write(buffer, 0, current);
                            total += current;
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            // Percent is bytes so far over the content length; for example, 51,200
                            // of 204,800 gives 25. Progress is sent only when the length is known,
                            // because HttpURLConnection reports -1 otherwise.
                            message.arg1 = (int) (total * 1.0 / totalSize * 100);
                            if (totalSize > 0) handler.sendMessage(message);
                        }
                        os.flush();
                        // audioPath is set only after the rename, so toggleDemonstration keeps
                        // streaming the URL until the cached file is in place.
                        downloading = false;
                        tempFile.renameTo(target);
                        tempFile.delete();
                        audioPath = target.getAbsolutePath();
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        // Any failure, including a network error, a bad URL or a write error,
                        // posts -1, which clears downloading and shows a toast.
                        e.printStackTrace();
                        handler.sendEmptyMessage(-1);
                    } finally {
                        // Streams and the connection are closed whether the download succeeded or
                        // failed, and each close is guarded so that one failing close does not
                        // skip the rest.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).start();
        }
    }
}
