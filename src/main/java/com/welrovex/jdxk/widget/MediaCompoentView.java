/*
 * Audio clip player row. loadVoice finds a local copy of a voice clip, starts a background
 * download, or prepares to stream from the remote URL, and togglePlayback then starts or pauses
 * playback through the shared AudioPlayerManager. The manager calls back with progress values that
 * are set directly on the 1000-step seek bar, and with completion; these drive the duration label
 * and the return to the idle state. Dragging the seek bar marks the manager as seeking and floats
 * a popup above the thumb that shows the time under it. startPlayback needs the remoteUrl or
 * localPath that loadVoice sets.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.ExerciseActivity;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.util.FileUtil;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ToastUtil;

import java.io.File;

/**
 * 录音播放
 */
public class MediaCompoentView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, AudioPlayerManager.PlaybackListener {

    ImageView voiceButton;
    SeekBar seekBar;
    private TextView timeText;
    private TextView popupTimeText;
    TextView progressText;
    Context context;
    String localPath;
    private String remoteUrl;
    private long voiceId;
    /**
     * True once the clip file exists on disk and localPath points at it; startPlayback and
     * pausePlayback then use local playback.
     */
    boolean cached = false;
    AudioPlayerManager playbackManager;
    // 110: stopped, 911: playing
    int playState = 110;
    String description = "";
    /**
     * Set when a download starts so that a second press does not start another download.
     */
    boolean loading = false;
    Handler handler = new PlaybackHandler(this);
    /**
     * Clip length in whole seconds; it stays 0 until metadata or a playback callback sets it.
     */
    private int durationSeconds = 0;

    private PopupWindow popupWindow;
    private View popupView;
    private int popupWidth;
    private int popupHeight;
    private int popupOffset;

    public MediaCompoentView(Context context) {
        this(context, null);
    }

    public MediaCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        Resources res = getResources();
        popupWidth = (int) res.getDimension(R.dimen.media_popup_width);
        popupHeight = (int) res.getDimension(R.dimen.media_popup_height);
        popupOffset = (int) res.getDimension(R.dimen.size_3dip);

        View view = LayoutInflater.from(context).inflate(R.layout.compoent_voice_view, this, true);
        voiceButton = (ImageView) view.findViewById(R.id.voice_btn);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Positions run from 0 to 1000, and the popup math below divides by 1000 to turn a
        // position into a fraction of the bar's width.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        timeText = (TextView) view.findViewById(R.id.time);
        progressText = (TextView) view.findViewById(R.id.progress);

        playbackManager = AudioPlayerManager.getInstance();

        voiceButton.setOnClickListener(new VoiceButtonClickListener(this));
        timeText.setOnClickListener(new TimeClickListener(this));
        view.setOnClickListener(new ViewClickListener(this));
    }

    final void togglePlayback() {
        // The idle state (110) starts playback; any other state pauses it.
        if (playState == 110)
            startPlayback();
        else
            pausePlayback();
    }

    private void startPlayback() {
        // Playback is refused while the shared manager is recording, and a toast tells the user
        // why.
        if (AudioPlayerManager.getInstance().isRecording()) {
            ToastUtil.showToast(MyApplication.getInstance(), "正在录音，请先完成录音。");
            return;
        }
        // There are three sources: the local file when cached; otherwise, with no exercise screen
        // or one that uses the cache, a download starts instead of playback; otherwise the remote
        // URL is played directly, passing 1 instead of 0 as the third argument.
        if (cached) {
            playState = 911;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice_pause));
            playbackManager.play(localPath, this, 0);
            seekBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.INVISIBLE);
        } else if (ExerciseActivity.getInstance() == null || ExerciseActivity.getInstance().isUseCache()) {
            // This skips a second download while one is loading, and skips views that have not yet
            // been given a URL.
            if (!loading && remoteUrl != null) {
                loadVoice(remoteUrl, voiceId, 0);
            }
        } else {
            playState = 911;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice_pause));
            playbackManager.play(remoteUrl, this, 1);
            seekBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.INVISIBLE);
        }
    }

    private void pausePlayback() {
        playState = 110;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice));
        // && binds tighter than ||, so the manager is paused when the file is cached, or when an
        // exercise screen exists that does not use the cache; while a download is pending, only
        // the icon changes.
        if (cached || ExerciseActivity.getInstance() != null && !ExerciseActivity.getInstance().isUseCache()) {
            playbackManager.pause();
        }
    }

    final void loadDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The metadata duration is milliseconds as text, so "83500" becomes 83 seconds. Any
            // failure, such as a missing file or a non-numeric value, leaves the label unchanged,
            // and release runs in either case.
            retriever.setDataSource(localPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && !duration.equals("")) {
                durationSeconds = Integer.parseInt(duration) / 1000;
                timeText.setText(PriceFormatter.formatDuration(durationSeconds, false));
            }
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    private void showSeekPopup() {
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_media_time, null);
        // The popup is focusable and created once, then reused; with a background drawable and
        // outside touch enabled, a tap outside it closes it.
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        popupTimeText = (TextView) popupView.findViewById(R.id.popup_time);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        int[] location = new int[2];
        seekBar.getLocationInWindow(location);

        // The popup is anchored at the top at the seek bar's window x; onProgressChanged then
        // moves it to its real position with update.
        popupWindow.showAtLocation(this, Gravity.TOP, location[0], 0);
        popupWindow.update();
    }

    @Override
    public void onPlaybackCompleted() {
        // The view resets only if the manager is no longer playing: the seek bar goes back to 0,
        // the pause icon turns back to play, and the description text replaces the hidden seek
        // bar.
        if (!playbackManager.isPlaying()) {
            seekBar.setProgress(0);
            playState = 110;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice));
            progressText.setText(description);
            seekBar.setVisibility(View.GONE);
            progressText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackProgress(int percent, long durationMs) {
        seekBar.setProgress(percent);
        // A reported 90000 ms exceeds the stored value, so 90 seconds is stored and shown on the
        // label.
        if (durationMs > durationSeconds) {
            durationSeconds = (int) durationMs / 1000;
            timeText.setText(PriceFormatter.formatDuration(durationSeconds, false));
        }
    }

    public synchronized void loadVoice(String remoteUrl, long voiceId, long duration) {
        this.remoteUrl = remoteUrl;
        this.voiceId = voiceId;
        // The file's location depends on both the id and the URL; an existing file means the clip
        // is already on disk.
        File file = FileUtil.getVoiceFile(voiceId, remoteUrl);
        if (file.exists()) {
            localPath = file.getAbsolutePath();
            cached = true;
            loadDuration();
            progressText.setOnClickListener(new ProgressClickListener(this));
        } else {
            if (ExerciseActivity.getInstance() == null || ExerciseActivity.getInstance().isUseCache()) {
                // The download goes to a sibling file with a .cache suffix, which is passed with
                // the final file to a background VoiceDownloadRunnable; the seek bar is hidden and
                // the progress text is shown meanwhile.
                File cache = new File(file.getAbsolutePath() + ".cache");
                loading = true;
                seekBar.setVisibility(View.INVISIBLE);
                progressText.setVisibility(View.VISIBLE);
                new Thread(new VoiceDownloadRunnable(this, remoteUrl, cache, file)).start();
            } else {
                // When streaming, the caller's duration is in milliseconds and 0 means unknown, so
                // 45000 shows 45 seconds and 0 leaves the label as it is.
                if (duration != 0) {
                    timeText.setText(PriceFormatter.formatDuration(duration / 1000, false));
                }
                progressText.setOnClickListener(new RemoteProgressClickListener(this));
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move the popup; progress set by playback callbacks is ignored here.
        if (fromUser == true) {
            int[] location = new int[2];
            seekBar.getLocationInWindow(location);

            int duration = playbackManager.toDurationMs(progress);
            // A position that maps to no positive time shows no popup.
            if (duration > 0) {
                if (popupWindow == null) {
                    showSeekPopup();
                } else {
                    if (!popupWindow.isShowing()) {
                        popupWindow.showAtLocation(this, Gravity.TOP, location[0], 0);
                    }
                }
                popupTimeText.setText(PriceFormatter.formatDuration(duration / 1000, false));
                // x follows the thumb: with a 600 px bar, a 100 px popup and progress 500,
                // 500*550/1000 - 300 = -25, and multiplying before dividing keeps integer
                // precision. y lifts the popup above the bar, past a third of this view's height
                // plus a small margin.
                popupWindow.update((progress * (seekBar.getWidth() - popupWidth / 2)) / 1000 - seekBar.getWidth() / 2, location[1] - popupHeight - getHeight() / 3 - popupOffset, popupWidth, popupHeight);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // During a seek the view shows the idle icon and state.
        playbackManager.setSeeking(true);
        playState = 110;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        playbackManager.setSeeking(false);
        // popupWindow is still null if the drag never gave a positive time, so dismiss can throw,
        // and that is swallowed. The state then becomes playing, whatever it was before the drag.
        try {
            popupWindow.dismiss();
        } catch (Exception e) {
        }
        playState = 911;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.voice_pause));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setDescription(String description) {
        // The text is also kept in description so that onPlaybackCompleted can show it again.
        progressText.setText(description);
        this.description = description;
    }
}
