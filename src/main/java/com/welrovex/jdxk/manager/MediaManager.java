/*
 * Plays audio from a URL or a content uri through one static IjkMediaPlayer and reports start,
 * progress and stop to a single PlaybackListener. play either resumes the current prepared URL or
 * releases and recreates the player. It then calls startPlayback, which sets the source and calls
 * prepareAsync. onPrepared starts playback, takes a wake lock and schedules a 100 ms timer; the
 * timer posts message 8888 to a main-looper handler, which calls updateProgress. stop, release,
 * onCompletion and onError release the wake lock and clear or notify the listener. playingUrl and
 * the preparing and prepared flags decide whether a request resumes or restarts, and an optional
 * playlist adapter lets a finished item hand over to the next.
 */
package com.welrovex.jdxk.manager;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.ChatMessageAdapter;
import com.welrovex.jdxk.adapter.ChatMessageAdapter2;
import com.welrovex.jdxk.adapter.ItemStateAdapter;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MediaManager implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {
    /**
     * Static and shared through the singleton; release sets it to null, and play recreates it.
     */
    private static IjkMediaPlayer player;
    private static MediaManager instance;
    /**
     * Set to "" by stop and release, so a later play of the same URL takes the restart path rather
     * than the resume path.
     */
    private static String playingUrl;
    private PlaybackListener callback;
    private PlayMode mode = PlayMode.EXERCISE;
    private boolean paused = false;
    private boolean recording = false;
    private Timer progressTimer;
    private TimerTask progressTask;
    private int sourceType = 0;
    private boolean prepared = false;
    /**
     * True only from prepareAsync until onPrepared, onError, stop or release clears it.
     */
    private static boolean preparing = false;
    private boolean autoNext = false;
    private ItemStateAdapter playlistAdapter;
    /**
     * Bound to the main looper, so progress callbacks triggered by the timer thread reach the
     * listener on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8888:
                    // Ticks while paused or stopped are dropped, but the timer keeps running until
                    // it is cancelled.
                    if (callback != null && player != null && player.isPlaying()) {
                        updateProgress();
                    }
                    break;
            }
        }
    };
    private boolean released = false;
    private PowerManager.WakeLock wakeLock = null;

    private MediaManager() {
        createPlayer();
        init();
    }

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        if (player == null) {
            instance.init();
        }
        return instance;
    }

    private void createPlayer() {
        player = new IjkMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The reconnect format option is applied to every newly created player.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
    }

    public void init() {

    }

    protected void updateProgress() {
        int pos = (int) player.getCurrentPosition();
        int len = (int) player.getDuration();
        // Progress is in thousandths of the duration; for example, position 30000 ms of 120000 ms
        // gives 250, with the length passed through in milliseconds.
        callback.onProgress((int) ((pos * 1.0 / len) * 1000), len);
    }

    /**
     * Unlike release, this keeps the player and the prepared flag and tells the current listener
     * onStopped before dropping it.
     */
    public void stop() {
        releaseWakeLock();
        preparing = false;
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onStopped();
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            playingUrl = "";
            callback = null;
        }
    }

    /**
     * For adapters other than the two chat adapters the message list stays empty, so the range
     * check fails and autoNext is switched off.
     */
    private void playNextFrom(String url) {
        ArrayList messages = new ArrayList<>();
        if (playlistAdapter instanceof ChatMessageAdapter) {
            messages = ((ChatMessageAdapter) playlistAdapter).getMessages();
        } else if (playlistAdapter instanceof ChatMessageAdapter2) {
            messages = ((ChatMessageAdapter2) playlistAdapter).getMessages();
        }
        int pos = playlistAdapter.indexOfPath(url);
        // The position is replaced by whatever getItemState returns for the current item's index,
        // and only a value inside the message list is passed to setItemState.
        pos = playlistAdapter.getItemState(pos);
        if (pos >= 0 && pos < messages.size()) {
            playlistAdapter.setItemState(pos);
        } else {
            autoNext = false;
        }
    }

    public void play(String url, PlaybackListener listener, int sourceType) {
        // While recording, the listener is told it stopped at once, a toast is shown and nothing
        // plays.
        if (recording) {
            listener.onStopped();
            ToastHelper.showToast(BaseActivity.currentActivity(), "正在录音，请先完成录音。");
        } else {
            try {
                // Resume path: the same URL that has already been prepared restarts without
                // preparing again, for example after a pause or after onCompletion seeked back to
                // 0.
                if (url.equals(playingUrl) && prepared) {
                    callback = listener;
                    player.start();
                    if (callback != null) {
                        callback.onStart();
                    }
                    acquireWakeLock(0L);
                } else {
                    // The previous listener is told onStopped through stop() only when a different
                    // listener takes over while a URL is loaded.
                    if (callback != null && callback != listener) {
                        if (!TextUtils.isEmpty(playingUrl)) {
                            stop();
                        }
                    }
                    // The old player is reset and released, with any exceptions ignored, and a
                    // fresh one is created, so no state carries over from the previous source.
                    try {
                        if (player != null) {
                            player.reset();
                            player.release();
                        }
                    } catch (Exception e) {
                    }
                    player = null;
                    createPlayer();
                    // The callback is set before startPlayback, so a failure there reaches this
                    // listener through stop().
                    callback = listener;
                    startPlayback(url, sourceType);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void startPlayback(String url, int sourceType) {
        prepared = false;
        try {
            // After the first play, playingUrl is non-null ("" after stop), so a reset is tried on
            // every later start.
            if (playingUrl != null) {
                try {
                    player.reset();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            createPlayer();
        }
        playingUrl = url;
        this.sourceType = sourceType;
        Uri uri = null;
        try {
            // source type 1 is played through a content uri
            if (sourceType == 1) {
                uri = Uri.parse(playingUrl);
                player.setDataSource(MyApplication.getInstance().getApplication(), uri);
            } else {
                player.setDataSource(url);
            }
            player.setOnPreparedListener(this);
            // Must be set before prepareAsync, because onPrepared ignores the event otherwise. If
            // setDataSource throws, this is never reached and the listener is stopped.
            preparing = true;
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stop();
        } catch (SecurityException e) {
            e.printStackTrace();
            stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stop();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Tears everything down, including any running speech evaluation. The callback is cleared
     * before anything else, so the listener is not told onStopped.
     */
    public void release() {
        releaseWakeLock();
        try {
            SpeechEvaluator se = SpeechEvaluator.createEvaluator(MyApplication
                    .getInstance().getApplication(), null);
            se.stopEvaluating();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        playingUrl = "";
        callback = null;
        preparing = false;
        prepared = false;
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The player is reset and released even if stopping threw, and it is nulled so the
            // next play creates a new one.
            if (player != null) {
                player.reset();
                player.release();
            }
            player = null;
        }
    }

    public PlayMode getMode() {
        return mode;
    }

    public void setMode(PlayMode mode) {
        this.mode = mode;
    }

    /**
     * Only one lock is held at a time. It is acquired with no timeout and kept until
     * releaseWakeLock, so the millis value has no effect.
     */
    public void acquireWakeLock(long millis) {
        if (wakeLock == null) {
            PowerManager echo = (PowerManager) MyApplication.getInstance().getApplication().getSystemService(Context.POWER_SERVICE);
            wakeLock = echo.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "MediaManager");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // A lock that is no longer held is left in the field, so a later acquireWakeLock creates
        // no new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public boolean isRecording() {
        return paused;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPreparing() {
        return preparing;
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    public void setPlaylist(boolean autoNext, ItemStateAdapter adapter) {
        this.autoNext = autoNext;
        playlistAdapter = adapter;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        releaseWakeLock();
        // Without auto-advance the player seeks back to 0, and since prepared stays true,
        // replaying the same URL starts from the beginning.
        if (autoNext && playlistAdapter != null && !TextUtils.isEmpty(playingUrl)) {
            playNextFrom(playingUrl);
        } else {
            player.seekTo(0);
        }
        // The listener hears onStopped even when the next playlist item is being started.
        if (callback != null) {
            callback.onStopped();
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        releaseWakeLock();
        // Stops the reporting player as well as the shared one, ignoring any exceptions.
        if (mp.isPlaying() || mp.isLooping()) {
            try {
                mp.stop();
            } catch (Exception ex) {

            }
        }
        // A toast is shown only if playback or preparation was under way; the network-type check
        // chooses which message is shown.
        if (player != null && (player.isPlaying() || preparing)) {
            try {
                if (player.isPlaying() || player.isLooping()) {
                    player.stop();
                }
            } catch (Exception ex) {

            }
            if (CommonUtils.getNetworkType(MyApplication.getInstance().getApplication()) == -1) {
                ToastHelper.showToast(BaseActivity.currentActivity(),
                        "网络不可用,请检查网络后重试");
            } else {
                ToastHelper.showToast(BaseActivity.currentActivity(), "播放出错了");
            }
        }
        prepared = false;
        preparing = false;
        if (callback != null) {
            callback.onStopped();
        }
        // Returning true marks the error as handled.
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Late prepare events after stop, release or an error find preparing false and are
        // ignored.
        if (preparing) {
            prepared = true;
            preparing = false;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            player.start();
            if (callback != null) {
                callback.onStart();
            }
            progressTimer = new Timer();
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(8888);
                }
            };
            // No initial delay and a 100 ms period give about ten progress updates a second.
            progressTimer.schedule(progressTask, 0l, 100l);
            if (playlistAdapter != null) {
                // Redraws the playlist rows once playback actually starts.
                playlistAdapter.notifyDataSetChanged();
            }

            acquireWakeLock(0l);
        }
    }

    public enum PlayMode {
        HELP, EXERCISE, CHAT
    }

    public interface PlaybackListener {
        void onStart();

        void onProgress(int progress, long length);

        void onStopped();
    }
}
