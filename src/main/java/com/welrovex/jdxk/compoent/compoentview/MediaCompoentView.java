/*
 * Plays one audio clip through the compoent MediaManager singleton as a row with a play/pause
 * button, a seek bar, a duration label and a description label that doubles as a download-progress
 * display. loadAudio resolves the clip either to an existing cache file, to streaming when
 * getCache is set, or to a background download. That download reports to the main-thread handler
 * with codes 1 (percent), 0 (done) and -1 (failure). Clicks go through togglePlay, which switches
 * playState between its stopped and playing values. The player's PlaybackListener callbacks and
 * the seek-bar callbacks then keep the UI in step. When storage permission is missing, the row
 * registers with CallbackRegistry, and onError2 re-runs loadAudio once the result comes back.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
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
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.listener.ErrorListener;
import com.welrovex.jdxk.manager.CallbackRegistry;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Audio row played through the shared compoent MediaManager. The file is downloaded once to a per-user,
 * per-URL cache file and played locally. With getCache set, it is streamed from remoteUrl and
 * never downloaded.
 */
public class MediaCompoentView extends LinearLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, ErrorListener,
        MediaManager.PlaybackListener {
    private PopupWindow popupWindow;
    private TextView popupTimeText;
    private Context context;
    private ImageView voiceButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView progressText;
    /**
     * This is the compoent package's MediaManager, a different class from the imported
     * manager.MediaManager whose PlaybackListener this view implements.
     */
    private com.welrovex.jdxk.compoent.MediaManager voicePlayer;
    private String remoteUrl;
    private String localPath;
    /**
     * Becomes true only once localPath names a complete downloaded or already-present file;
     * startPlayback then plays it locally.
     */
    private boolean cached = false;
    private int popupWidth;
    private int popupHeight;
    // 110 = stopped, 911 = playing
    private int playState = 110;
    private int popupOffset;
    private View popupView;
    private String description = "";
    /**
     * True while a download thread runs; it stops startPlayback from starting a second download.
     */
    private boolean downloading = false;
    /**
     * Holds the id passed to loadAudio as userId; together with remoteUrl it picks the cache file,
     * and it is reused when loadAudio is re-run.
     */
    private long audioId;
    private boolean getCache = false;
    /**
     * Clip length in whole seconds, shown in timeText.
     */
    private int durationSeconds = 0;

    public MediaCompoentView(Context context) {
        this(context, null);
    }

    public MediaCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        popupWidth = (int) getResources().getDimension(R.dimen.media_popup_width);
        popupHeight = (int) getResources().getDimension(R.dimen.media_popup_height);
        popupOffset = (int) getResources().getDimension(R.dimen.size_3dip);
        View root = LayoutInflater.from(context).inflate(R.layout.compoent_voice_view, this, true);
        voiceButton = (ImageView) root.findViewById(R.id.voice_btn);
        seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        // Progress is measured per mille; onProgressChanged passes it to seekTo and the popup
        // position divides it by 1000.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        // The touch listener only adjusts parent interception, so dragging the bar is not taken
        // over by a scrolling parent.
        seekBar.setOnTouchListener(this);
        timeText = (TextView) root.findViewById(R.id.time);
        progressText = (TextView) root.findViewById(R.id.text_progress);
        voicePlayer = com.welrovex.jdxk.compoent.MediaManager.getInstance();
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the player's paused flag is set, which
                // onStartTrackingTouch does during a seek drag.
                if (!voicePlayer.isPaused()) {
                    togglePlay();
                }
            }
        });

        timeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!voicePlayer.isPaused()) {
                    togglePlay();
                }
            }
        });
    }

    public void setDescription(final String description) {
        progressText.setText(description);
        this.description = description;
    }

    /**
     * The duration argument is in milliseconds and is only used to label a streamed clip; cached
     * clips read their length from the file instead.
     */
    public synchronized void loadAudio(final String url, final long userId, long duration) {
        remoteUrl = url;
        audioId = userId;
        final File result = FileUtils.getVoiceFile(audioId, remoteUrl);
        if (result.exists()) {
            localPath = result.getAbsolutePath();
            cached = true;
            // A cached file's length is read directly from its metadata, and taps on the
            // description label are enabled right away.
            loadDuration();
            progressText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!voicePlayer.isPaused()) {
                        togglePlay();
                    }
                }
            });
        } else {
            // Streaming mode needs no permission or download here; it only sets the label and the
            // click handler, and playback later reads remoteUrl.
            if (getCache) {
                if (duration != 0) {
                    timeText.setText(CommonUtils.formatDuration(duration / 1000, false));
                }
                progressText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!voicePlayer.isPaused()) {
                            togglePlay();
                        }
                    }
                });
                return;
            }
            // Without write permission, this view registers for the permission result and asks for
            // it; onError2 then calls loadAudio again.
            if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                CallbackRegistry.getInstance().addListener(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
                ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return;
            }
            // Download into a temporary ".cache" file, then rename it to the final file
            final File file = new File(result.getAbsolutePath() + ".cache");
            // Set on the calling thread before the worker starts, so a tap arriving meanwhile
            // cannot start a second download.
            downloading = true;
            // While downloading, the description label shows the percentage in place of the seek
            // bar.
            seekBar.setVisibility(INVISIBLE);
            progressText.setVisibility(VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    HttpURLConnection conection = null;
                    try {
                        URL serverURL = new URL(url);
                        conection = (HttpURLConnection) serverURL.openConnection();
                        inputStream = conection.getInputStream();
                        // getContentLength returns -1 when the server sends no length; the check
                        // below then sends no progress messages.
                        int total = conection.getContentLength();
                        int progress = 0;
                        // Removes a partial file left by an earlier attempt before writing again.
                        if (file.exists()) {
                            file.delete();
                        }
                        outputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                            progress += len;
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            // One message per 1024-byte chunk when the length is known. Example:
                            // 512 of 2048 bytes gives 25.
                            message.arg1 = (int) (progress * 1.0 / total * 100);
                            if (total > 0) {
                                handler.sendMessage(message);
                            }
                        }
                        outputStream.flush();
                        downloading = false;

                        // Publishing by rename means the exists() check in loadAudio only ever
                        // sees finished files; the delete then removes the temp file if the rename
                        // did not happen.
                        file.renameTo(result);
                        file.delete();
                        localPath = result.getAbsolutePath();
                        cached = true;
                        // The fields above are written on the worker thread; message 0 moves the
                        // completion work onto the handler's thread.
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure sends -1 with no text, so the handler falls back to the
                        // generic network error string.
                        handler.sendEmptyMessage(-1);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (conection != null) {
                            conection.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    private void togglePlay() {
        if (playState == 110) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    private void startPlayback() {
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            CallbackRegistry.getInstance().addListener(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
            ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }
        // Playback and recording share the compoent MediaManager, so playing is refused while recording.
        if (com.welrovex.jdxk.compoent.MediaManager.getInstance().isRecording()) {
            ToastHelper.showToast(BaseActivity.currentActivity(), "正在录音，请先完成录音。");
            return;
        }
        // Mode 0 plays the local file; mode 1 below plays remoteUrl directly.
        if (cached) {
            playState = 911;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice_pause));
            voicePlayer.play(localPath, this, 0);
            seekBar.setVisibility(VISIBLE);
            progressText.setVisibility(INVISIBLE);
        } else {
            if (getCache) {
                playState = 911;
                voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice_pause));
                voicePlayer.play(remoteUrl, this, 1);
                seekBar.setVisibility(VISIBLE);
                progressText.setVisibility(INVISIBLE);
            } else {
                // Neither cached nor streaming: this starts the download if none is running.
                // playState is left as it is, so the clip only auto-plays if the handler's
                // completion finds it already in the playing state.
                if (!downloading) {
                    if (remoteUrl != null) {
                        loadAudio(remoteUrl, audioId, 0);
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        playState = 110;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice));
        // The player is only paused when this row could have given it a source.
        if (cached || getCache) {
            voicePlayer.pause();
        }
    }

    @Override
    public void onProgress(int progress, long duration) {
        seekBar.setProgress(progress);
        // Duration comes in milliseconds; for example, 95000 sets 95 seconds on the label.
        if (duration > durationSeconds) {
            durationSeconds = (int) duration / 1000;
            timeText.setText(CommonUtils.formatDuration(durationSeconds, false));
        }
    }

    @Override
    public void onStopped() {
        // A stop that arrives during a seek drag, while the paused flag is set, leaves the row as
        // it is. Otherwise the row returns to its idle look, with the description shown in place
        // of the seek bar.
        if (!voicePlayer.isPaused()) {
            seekBar.setProgress(0);
            playState = 110;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice));
            progressText.setText(description);
            seekBar.setVisibility(GONE);
            progressText.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStart() {
        playState = 911;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice_pause));
        seekBar.setVisibility(VISIBLE);
        progressText.setVisibility(INVISIBLE);
    }

    private void loadDuration() {
        // Reads the duration metadata, a millisecond string, from localPath; for example, "123456"
        // gives 123 seconds. Any failure leaves the label unchanged, and the retriever is released
        // in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && !duration.equals("")) {
                durationSeconds = Integer.parseInt(duration) / 1000;
                timeText.setText(CommonUtils.formatDuration(durationSeconds, false));
            }
        } catch (Exception e) {

        } finally {
            try {
                retriever.release();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int[] location = new int[2];
            seekBar.getLocationInWindow(location);
            // seekTo returns the new position in milliseconds, divided by 1000 below; no popup
            // appears unless it is positive.
            int currentSeconds = voicePlayer.seekTo(progress);
            if (currentSeconds > 0) {
                // The popup is created on the first drag and re-shown on later ones.
                if (popupWindow == null) {
                    showPopup();
                } else if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation(this, Gravity.TOP, location[0], 0);
                }
                popupTimeText.setText(CommonUtils.formatDuration(currentSeconds / 1000, false));
                // The popup follows the thumb horizontally. For example, a bar width of 600,
                // popupWidth 100 and progress 500 give (600-50)*500/1000-300 = -25. Vertically, it
                // sits one popup height, a third of the row height and popupOffset above the bar.
                popupWindow.update((seekBar.getWidth() - popupWidth / 2) * progress / 1000 - seekBar.getWidth() / 2, location[1] - popupHeight - getHeight() / 3 - popupOffset, popupWidth, popupHeight);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Setting the player's paused flag makes the click handlers and onStopped ignore events
        // until the drag ends.
        voicePlayer.setPaused(true);
        playState = 110;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        voicePlayer.setPaused(false);
        // Wrapped in try because no popup exists if the drag never produced a positive position.
        try {
            popupWindow.dismiss();
        } catch (Exception e) {

        }
        playState = 911;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice_pause));
    }

    private void showPopup() {
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_media_time, null);
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        popupTimeText = (TextView) popupView.findViewById(R.id.popup_time);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup can dismiss it, together
        // with setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        seekBar.getLocationInWindow(location);
        popupWindow.showAtLocation(this, Gravity.TOP, location[0], 0);
        popupWindow.update();
    }

    /**
     * Bound to the looper of the thread that constructs the view, so the download thread's
     * messages update the widgets on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    downloading = false;
                    seekBar.setVisibility(INVISIBLE);
                    progressText.setVisibility(VISIBLE);
                    progressText.setText(description);
                    // An optional text in obj, such as the permission failure from onError2,
                    // overrides the generic network error.
                    String message = null;
                    if (msg.obj != null) {
                        message = (String) msg.obj;
                    }
                    if (message == null || message.length() <= 0) {
                        message = getResources().getString(R.string.net_work_error);
                    }
                    ToastHelper.showToast(context, message);
                    break;
                case 1:
                    progressText.setText(msg.arg1 + "%");
                    break;
                case 0:
                    progressText.setText(description);
                    progressText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!voicePlayer.isPaused()) {
                                togglePlay();
                            }
                        }
                    });
                    // Starts playback of the fresh file only if the row was already in the playing
                    // state when the download completed.
                    if (playState == 911) {
                        voicePlayer.play(localPath, MediaCompoentView.this, 0);
                        voiceButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.voice_pause));
                    }
                    loadDuration();
                    break;
            }

        }
    };

    /**
     * Must be called before loadAudio to take effect, since loadAudio decides between streaming
     * and downloading.
     */
    public void setGetCache(boolean getCache) {
        this.getCache = getCache;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                CommonUtils.disallowParentIntercept(v);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                CommonUtils.allowParentIntercept(v);
                break;
        }
        // Returning false leaves the touch to the SeekBar's own handling.
        return false;
    }

    @Override
    public void onError2(int resultCode, String param) {
        // Unregisters first, so each registration handles exactly one permission result.
        CallbackRegistry.getInstance().removeListener(param, this);
        // resultCode 0 for the storage permission means granted, and the load is retried with
        // duration 0. Any other result for it is reported through the handler's failure path with
        // a permission message.
        if (resultCode == 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(param)) {
            if (remoteUrl != null) {
                loadAudio(remoteUrl, audioId, 0);
            }
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(param)) {
            Message message = handler.obtainMessage();
            message.what = -1;
            message.obj = "获取存储权限失败";
            handler.sendMessage(message);
        }
    }
}
