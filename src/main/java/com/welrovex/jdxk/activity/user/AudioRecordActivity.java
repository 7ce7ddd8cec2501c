/*
 * Base activity for screens that record voice clips by press-and-hold and that show a list header
 * for loading older items. Pressing the record text starts an SDK AudioRecorder. Its callbacks
 * drive the recording overlay, a 60-second countdown and a 40 ms volume-polling loop posted
 * through the handler. A take ends when the finger is released, when the recorder's own limit is
 * reached, or when the countdown finishes. The shared recording flag gates both the volume loop
 * and the release handling in onTouchEvent. Subclasses receive kept clips through
 * onRecordFileReady and requests for more items through onLoadMore, and saveRecordMedia stores a
 * clip row and starts an upload when a network is available.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.service.JdxkService;
import com.welrovex.jdxk.service.MediaServiceConnection;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.DbMapper;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.AudioRecoderView;
import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;

import java.io.File;

/**
 * 录音界面基类
 *
 */
public class AudioRecordActivity extends BaseActivity implements MessageCallback, IAudioRecordCallback {
    /**
     * Owner id written into every row that saveRecordMedia saves.
     */
    public long userId;

    //录音部分
    public AudioRecoderView recordingView; //录音动画布局
    /**
     * Binder handed to each MediaServiceConnection created in uploadMedia.
     */
    private JdxkService.LocalBinder serviceBinder;
    /**
     * Replaced by a fresh 60-second timer each time a recording starts, so cancel and onFinish act
     * on the timer of the current take.
     */
    public RecordCountDownTimer countDownTimer; //录音倒计时
    public TextView pressRecordText; //按住说话
    /**
     * Set on press before startRecord and cleared on every end path. While it is true, the volume
     * loop reschedules itself and onTouchEvent treats moves and releases as part of the take.
     */
    public boolean recording = false;                       //是否正在录音
    /**
     * Created lazily by initAudioRecorder and reused for later recordings; it is null until the
     * first press with permission granted.
     */
    public AudioRecorder audioRecorder;

    //listview header loading
    public boolean hasMore = true;
    /**
     * Set by onLoadFailed and cleared when the failure text is tapped.
     */
    public boolean loadFailed = false;
    /**
     * Header height in pixels, read in setupLoadingHeader and reused by hideLoadingHeader.
     */
    private int headerHeight;
    /**
     * Only read here, by the scroll listener; when true, reaching the top does not show the
     * spinner.
     */
    public boolean isLoading;
    public TextView loadFailText;
    public ProgressBar loadingProgress;
    public FrameLayout loadingHeader;

    /**
     * Built with this activity, which implements MessageCallback, so messages posted here reach
     * handleMessage.
     */
    public Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Message 201 is the volume-poll tick. While recording, each tick reads the peak
        // amplitude, maps it to a level by integer division by 5000, and posts the next tick 40 ms
        // later; clearing recording ends the loop at the next tick. Example: an amplitude of
        // 12,000 gives level 2, and anything under 5,000 gives 0.
        if (msg.what == 201) {
            if (recording) {
                int level = audioRecorder.getCurrentRecordMaxAmplitude() / 5000;
                recordingView.setVolumeLevel(level);
                handler.sendEmptyMessageDelayed(201, 40);
            }
        }
    }

    /**
     * Builds a fixed-height list header that stacks a failure text and a spinner centred in one
     * FrameLayout, and installs the scroll listener. Call it before hideLoadingHeader,
     * onLoadFailed or retryLoading, which use the fields set here.
     */
    public void setupLoadingHeader(ListView listView) {
        loadingHeader = new FrameLayout(this);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_loading_width),
                getResources().getDimensionPixelSize(R.dimen.chat_loading_width));

        // Kept in a field so hideLoadingHeader can push the header off screen by the same height.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.chat_list_loading_height);
        textParams.gravity = Gravity.CENTER;
        progressParams.gravity = Gravity.CENTER;

        loadFailText = new TextView(this);
        loadFailText.setText(getResources().getString(R.string.load_fail));
        loadFailText.setLayoutParams(textParams);
        loadFailText.setTextColor(Color.BLACK);
        loadFailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
        // Starts hidden; only onLoadFailed shows it, swapping it with the spinner.
        loadFailText.setVisibility(View.GONE);
        loadFailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before retryLoading so the scroll listener can show the spinner again at
                // the top.
                loadFailed = false;
                retryLoading();
            }
        });

        loadingProgress = new ProgressBar(this);
        loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));
        loadingProgress.setLayoutParams(progressParams);

        loadingHeader.addView(loadFailText);
        loadingHeader.addView(loadingProgress);
        // Uses AbsListView params because the frame becomes a list header; hideLoadingHeader
        // offsets by this fixed height.
        loadingHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
        listView.addHeaderView(loadingHeader);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header is item 0, so firstVisibleItem 0 means the header is on screen. The
                // spinner is shown only when more items may exist, nothing is loading, and the
                // last load has not failed.
                if (firstVisibleItem == 0) {
                    if (hasMore && !isLoading && !loadFailed) {
                        cancelRequests();
                    }
                }
                // Fires on every scroll callback in which the last item is visible, so onLoadMore
                // can run many times. Example: first 5, visible 10, total 15 triggers it; with
                // only the header present, visible 1 and total 1 also trigger it.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    onLoadMore();
                }
            }
        });
    }

    public void initRecordViews() {
        pressRecordText = (TextView) findViewById(R.id.press_record_text);
        // Initial timer of 60,000 ms that ticks every 800 ms; onRecordStart replaces it for each
        // take.
        countDownTimer = new RecordCountDownTimer(60000L, 800L);
        recordingView = (AudioRecoderView) findViewById(R.id.recording_view);
        pressRecordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without the microphone permission, the press only asks for it (request code 0)
                // and no recording starts; the user must press again after granting.
                if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                } else {
                    // Only the press is handled here. Moves and releases are handled in
                    // onTouchEvent, which the activity receives for events that no view consumes.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pressRecordText.setBackground(ContextCompat.getDrawable(AudioRecordActivity.this, R.drawable.chat_press_record_gray_bg));
                        } else {
                            pressRecordText.setBackgroundDrawable(ContextCompat.getDrawable(AudioRecordActivity.this, R.drawable.chat_press_record_gray_bg));
                        }
                        // Set before the recorder starts so onTouchEvent and the volume loop see
                        // an active take; startRecord clears it again if the recorder fails to
                        // start.
                        recording = true;
                        recordingView.setVisibility(View.VISIBLE);
                        initAudioRecorder();
                        startRecord();
                    }
                }
                // Returning false leaves the event unconsumed by this listener, so the view's own
                // touch handling still runs.
                return false;
            }
        });
    }

    public void hideLoadingHeader(ListView listView) {
        // A negative top padding equal to the header height plus 15dip scrolls the header out of
        // sight. Example: a 60 px header and 30 px for 15dip give a top padding of -90.
        listView.setPadding(listView.getPaddingLeft(), -(headerHeight + (int) getResources().getDimension(R.dimen.size_15dip)),
                listView.getPaddingRight(), listView.getPaddingBottom());
        loadingHeader.setVisibility(View.GONE);
        // With hasMore false, the scroll listener no longer shows the spinner at the top.
        hasMore = false;
    }

    public void onLoadFailed() {
        // Blocks the scroll listener's top branch until the failure text is tapped.
        loadFailed = true;
        loadFailText.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    public void retryLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadFailText.setVisibility(View.GONE);
    }

    /**
     * Only makes the spinner visible; the scroll listener calls it on reaching the top.
     */
    public void cancelRequests() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Empty here. The scroll listener calls it each time the end of the list is visible, and
     * subclasses override it.
     */
    public void onLoadMore() {

    }

    /**
     * Requires initAudioRecorder to have run, since audioRecorder is used directly. MediaManager
     * is stopped first. If the recorder refuses to start, a toast appears and the overlay and flag
     * are reset so the screen does not stay in the recording state.
     */
    public void startRecord() {
        MediaManager.getInstance().stop();
        if (!audioRecorder.startRecord()) {
            ToastHelper.showToast(this, "初始化录音失败");
            recordingView.setVisibility(View.GONE);
            recording = false;
        }
    }

    //下面就是录音需要使用到的回调了
    @Override
    public void onRecordReady() {
    }

    @Override
    public void onRecordStart(File file, RecordType recordType) {
        recordingView.showRecordingLayout();
        // Starts the volume loop handled in handleMessage.
        handler.sendEmptyMessageDelayed(201, 40);
        recordingView.showRecordingLayout();
        // A new timer per take, so each take gets its own 60-second countdown.
        countDownTimer = new RecordCountDownTimer(60000L, 800L);
        countDownTimer.start();
    }

    @Override
    public void onRecordSuccess(File file, long l, RecordType recordType) {
        recordingView.resetState();
        countDownTimer.cancel();
        // Takes with a length under 1000 show the too-short layout for 500 ms and are not passed
        // on. Example: l = 800 is dropped, while l = 1500 goes to onRecordFileReady with its file.
        if (l < 1000) {
            recordingView.showShortTimeLayout();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordingView.setVisibility(View.GONE);
                }
            }, 500L);
        } else {
            recordingView.setVisibility(View.GONE);
            onRecordFileReady(file, l);
        }
        // Cleared in both branches, which ends the volume loop.
        recording = false;
        countDownTimer.cancel();
    }

    /**
     * Empty here; it receives each kept clip and its length, and subclasses override it.
     */
    public void onRecordFileReady(File file, long l) {

    }

    @Override
    public void onRecordFail() {
        recordingView.setVisibility(View.GONE);
        // Clearing the flag stops the volume loop and the release handling. The timer is cancelled
        // so its onFinish does not call completeRecord after the take has ended.
        recording = false;
        countDownTimer.cancel();
    }

    @Override
    public void onRecordCancel() {
        // Same reset as onRecordFail.
        recordingView.setVisibility(View.GONE);
        recording = false;
        countDownTimer.cancel();
    }

    @Override
    public void onRecordReachedMaxTime(int i) {
        // At the recorder's own limit, the overlay is hidden and the timer's onFinish is run
        // directly, which itself calls completeRecord(false). The take is then completed as kept,
        // and the overlay state is reset.
        recordingView.setVisibility(View.GONE);
        recording = false;
        countDownTimer.onFinish();
        audioRecorder.completeRecord(false);
        recordingView.resetState();
    }

    /**
     * Builds a clip record for the current userId, with creation time and timestamp set to now and
     * size read from the file at path. The row is always inserted into the audio table, with
     * upload state 1 when an upload was started and 0 when offline.
     */
    public void saveRecordMedia(String path, long audioLength, long groupId, long slideId) {
        RecordMedia recordMedia = new RecordMedia();
        recordMedia.setCreateTime(System.currentTimeMillis());
        recordMedia.setTimeStamp(System.currentTimeMillis());
        recordMedia.setUserId(userId);
        recordMedia.setPath(path);
        recordMedia.setLength(audioLength);
        recordMedia.setGroupId(groupId);
        recordMedia.setSlideId(slideId);
        recordMedia.setSize(FileUtils.getFileSize(new File(path)));

        // The upload is requested before the row is inserted. bindService returns at once, and the
        // connection is given the RecordMedia object itself.
        if (CommonUtils.isNetworkAvailable(this)) {
            recordMedia.setUploadState(1);
            uploadMedia(recordMedia);
        } else {
            recordMedia.setUploadState(0);
        }
        AudioDao dao = new AudioDao(this);
        dao.insert(DbMapper.recordMediaToValues(recordMedia));
    }

    private void uploadMedia(final RecordMedia recordMedia) {
        // Each call creates a new connection and binding, auto-creating the service if it is not
        // running.
        MediaServiceConnection serivceConnection = new MediaServiceConnection(recordMedia, serviceBinder);
        bindService(new Intent(this, JdxkService.class), serivceConnection, Context.BIND_AUTO_CREATE);
    }

    public void initAudioRecorder() {
        if (audioRecorder == null) {
            // Built once with AAC output and this activity as the callback, so every record event
            // arrives at the callback methods of this class.
            audioRecorder = new AudioRecorder(this, RecordType.AAC, 63, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only acts while a take is in progress. The button's bounds come from getLocationOnScreen
        // and are compared with the event position.
        if (recording) {
            int left, top, right, bottom;
            int[] loc = new int[2];
            pressRecordText.getLocationOnScreen(loc);
            left = loc[0];
            top = loc[1];
            right = left + pressRecordText.getWidth();
            bottom = top + pressRecordText.getHeight();

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                double x = event.getX();
                double y = event.getY();
                // Strict comparisons mean a release exactly on an edge counts as outside. Inside,
                // completeRecord(false) keeps the take and onRecordSuccess hides the overlay.
                // Outside, the overlay is hidden at once and completeRecord(true) is used.
                if (x > left && x < right && y > top && y < bottom) {
                    recording = false;
                    audioRecorder.completeRecord(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Both branches restore the normal background that was turned grey on
                        // press. setBackground needs API 16, and setBackgroundDrawable serves
                        // older devices.
                        pressRecordText.setBackground(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                    } else {
                        pressRecordText.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                    }
                } else {
                    recordingView.setVisibility(View.GONE);
                    recording = false;
                    audioRecorder.completeRecord(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pressRecordText.setBackground(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                    } else {
                        pressRecordText.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Dragging above the button's top edge shows the cancel layout, and moving back
                // shows the recording layout again. Example: with the top at 1700, a move at y =
                // 1500 shows the cancel layout.
                if (event.getY() < top) {
                    recordingView.showCancelLayout();
                } else {
                    recordingView.showRecordingLayout();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    //录音倒计时类
    private class RecordCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the full 60 s elapse, the take is completed as kept, as with a release inside
            // the button.
            audioRecorder.completeRecord(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows a countdown only in the last 10 s, as whole seconds by integer division.
            // Example: 9,600 ms left shows "9", and 10,000 ms shows "10".
            if (millisUntilFinished <= 10000) {
                recordingView.showToast(((int) millisUntilFinished / 1000) + "");
                if (millisUntilFinished <= 0) {
                    audioRecorder.completeRecord(true);
                }
            }

        }
    }

}
