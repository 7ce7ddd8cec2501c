/*
 * Wraps one shared IjkMediaPlayer as an app-wide singleton that plays audio from a URL or, for
 * source type 1, a Uri, and reports to a single PlaybackListener. play either restarts the already
 * prepared source or tears down the old player, builds a new one and prepares the new source
 * asynchronously. onPrepared then starts playback, starts a 20 ms Timer and takes a wake lock.
 * Timer ticks are posted to a main-looper Handler, which turns position and duration into
 * per-mille progress for the listener. The player, current URL and preparing flag are static, so
 * every path that resets them affects all users of getInstance, and the recording flag blocks play
 * entirely.
 */
package com.welrovex.jdxk.compoent;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.manager.MediaManager.PlaybackListener;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.CommonUtils;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Registers itself as the completion and error listener on each player it creates, and as the
 * prepared listener once a source is set, so all player events return to this singleton.
 */
public class MediaManager implements OnCompletionListener, OnErrorListener, OnPreparedListener {

    public enum PlayMode {
        HELP, EXERCISE, CHAT
    }

    private static MediaManager instance;

    private static IjkMediaPlayer player;

    private boolean paused = false;
    /**
     * True only between prepareAsync and the end of preparation, an error or a stop; onPrepared
     * ignores a preparation that finishes while it is false.
     */
    private static boolean preparing = false;
    private boolean recording = false;

    /**
     * Null before the first play and empty after stopPlayback or release; play compares against it
     * to decide whether the prepared source can simply be restarted.
     */
    private static String playingUrl;
    private PlaybackListener callback;

    private PlayMode mode = PlayMode.EXERCISE;
    /**
     * Remembered so resumeIfPaused and setPaused can replay the same source with the same
     * interpretation (1 means parse as Uri).
     */
    private int sourceType = 0;
    private boolean prepared = false;
    private Timer timer;

    private TimerTask timerTask;

    /**
     * The Timer runs its task on its own thread, so ticks hop here and the listener's onProgress
     * runs on the main thread; a tick is ignored unless the player is actually playing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8888:
                    if (callback != null && player != null && player.isPlaying()) {
                        notifyProgress();
                    }
                    break;
            }
        }
    };
    /**
     * Set by pauseIfPlaying and consumed, then cleared, by resumeIfPaused.
     */
    private boolean wasPlaying = false;
    private WakeLock wakeLock = null;

    private MediaManager() {
        createPlayer();
        init();
    }

    private void createPlayer() {
        // Every fresh player gets the music stream, both listeners and the reconnect format
        // option; the prepared listener is attached later in prepareSource.
        player = new IjkMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
    }

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        if (player == null) {
            instance.init();
        }
        return instance;
    }

    public void init() {
    }

    protected void notifyProgress() {
        // Progress is in thousandths: position 30000 ms of a 120000 ms track gives rate 0.25 and
        // progress 250.
        int currentTime = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        double rate = currentTime * 1.0 / duration;
        int progress = (int) (rate * 1000);
        if (callback != null) {
            callback.onProgress(progress, duration);
        }
    }

    /**
     * 暂停流媒体播放
     */
    public void pauseIfPlaying() {
        // A null player makes isPlaying throw; the exception is caught and isPlaying stays false,
        // so nothing is paused.
        boolean isPlaying = false;
        try {
            isPlaying = player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player != null && isPlaying) {
            // The listener hears onStopped before the pause, and wasPlaying lets resumeIfPaused
            // restart it later.
            if (callback != null) {
                callback.onStopped();
            }
            pause();
            wasPlaying = true;
        }
    }

    /**
     * 恢复流媒体播放
     */
    public void resumeIfPaused() {
        if (wasPlaying && playingUrl != null) {
            // pause keeps prepared true for a playing source, so play takes its restart branch and
            // continues from the paused position.
            play(playingUrl, callback, sourceType);
            if (callback != null) {
                callback.onStart();
            }
        }
        // Cleared in every case, so a second resume without a new pause does nothing.
        wasPlaying = false;
    }

    public void stopPlayback() {
        preparing = false;
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the listener is told and the state is cleared even when stop
            // throws; the callback is dropped after notifying, so later events reach no listener.
            if (callback != null) {
                callback.onStopped();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // An empty URL never matches in play, forcing full preparation next time.
            playingUrl = "";
            prepared = false;
            callback = null;
        }
        releaseWakeLock();
    }

    public void pause() {
        preparing = false;
        try {
            // A playing source is paused in place and stays prepared; otherwise, for example
            // during preparation, prepared is cleared and the player stopped so the next play
            // re-prepares. Any exception discards the player and builds a new one.
            if (player != null && player.isPlaying()) {
                player.pause();
            } else {
                prepared = false;
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            createPlayer();
        }
        releaseWakeLock();
    }

    /**
     * 播放指定位置音频
     */
    public void play(String url, PlaybackListener listener, int type) {
        // While recording, playback is refused and the caller's listener is told it stopped.
        if (recording) {
            if (listener != null) {
                listener.onStopped();
            }
            ToastHelper.showToast(MyApplication.getInstance().getApplication(), "正在录音，请先完成录音。");
            return;
        }
        try {
            // Same URL already prepared: resume the existing player instead of reloading.
            if (url.equals(playingUrl) && prepared) {
                player.start();
                acquireWakeLock(0);
            } else {
                // Switching listeners while something is loaded lets stopPlayback send onStopped
                // to the previous listener before it is replaced.
                if (callback != null && callback != listener && !TextUtils.isEmpty(playingUrl)) {
                    stopPlayback();
                }
                if (player != null) {
                    // Failures here are ignored because the player is thrown away and recreated
                    // right after.
                    try {
                        player.reset();
                        player.release();
                    } catch (Exception e) {
                    }
                }
                player = null;
                createPlayer();
                callback = listener;
                prepareSource(url, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * value is in thousandths of the duration: 500 on a 120000 ms track seeks to 60000 ms; returns
     * -1 and does nothing until prepared.
     */
    public int seekTo(int value) {
        int tmp = -1;
        if (prepared) {
            tmp = (int) (value / 1000.0 * player.getDuration());
            player.seekTo(tmp);
        }
        return tmp;
    }

    private void prepareSource(String url, int type) {
        // Cleared first so seekTo and setPaused stay inert until onPrepared sets it again.
        prepared = false;
        try {
            // Reset only when a previous URL exists; if reset throws, a fresh player replaces it.
            if (playingUrl != null) {
                player.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            createPlayer();
        }
        playingUrl = url;
        sourceType = type;
        try {
            // Type 1 sources are parsed as a Uri and opened through the application context; any
            // other type is passed as a plain path or URL string.
            if (type == 1) {
                Uri uri = Uri.parse(playingUrl);
                player.setDataSource(MyApplication.getInstance().getApplication(), uri);
            } else {
                player.setDataSource(url);
            }
            // Listener and preparing flag must be set before prepareAsync, or onPrepared would
            // ignore the result.
            player.setOnPreparedListener(MediaManager.this);
            preparing = true;
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (SecurityException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    public void release() {
        try {
            // Also stops any running speech evaluation before tearing down playback state and the
            // player.
            SpeechEvaluator speechEvaluator = SpeechEvaluator
                    .createEvaluator(MyApplication.getInstance().getApplication(), null);
            speechEvaluator.stopEvaluating();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playingUrl = "";
        callback = null;
        preparing = false;
        prepared = false;
        if (timer != null) {
            timer.cancel();
        }
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (player != null) {
                player.reset();
                player.release();
            }
        }
        releaseWakeLock();
    }

    public PlayMode getMode() {
        return mode;
    }

    public void setMode(PlayMode mode) {
        this.mode = mode;
    }

    public void acquireWakeLock(long timeout) {
        // A lock is built and acquired only when none exists, so repeated calls keep a single
        // lock; the flags keep the screen fully on and turn it on when acquired.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) (MyApplication.getInstance().getApplication()
                    .getApplicationContext().getSystemService(Context.POWER_SERVICE));
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "MediaManager");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        boolean isPlaying = false;
        try {
            isPlaying = player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The lock is kept while the player still reports playing, so callers that release after a
        // pause or stop drop it only once playback has really ended.
        if (wakeLock != null && wakeLock.isHeld()
                && (player == null || !isPlaying)) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void setPaused(boolean paused) {
        // Acts only on a prepared source; unpausing goes through play, which restarts the prepared
        // player. The flag itself is stored even when nothing is prepared.
        if (prepared) {
            if (paused) {
                try {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                play(playingUrl, callback, sourceType);
            }
        }
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (player != null) {
            try {
                // Rewinds to the start, so a later play of the same still-prepared URL plays from
                // the beginning.
                player.seekTo(0);
            } catch (Exception e) {
            }
        }
        if (callback != null) {
            callback.onStopped();
        }
        releaseWakeLock();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The player that reported the error is stopped first, then the shared one is checked.
        if (mp != null && (mp.isPlaying() || mp.isLooping())) {
            try {
                mp.stop();
            } catch (Exception e) {
            }
        }
        try {
            // A toast appears only if playback or preparation was under way; network type -1
            // selects the network-unavailable message over the generic one.
            if (player.isPlaying() || preparing) {
                try {
                    if (player.isPlaying() || player.isLooping()) {
                        player.stop();
                    }
                } catch (Exception e) {
                }
                if (CommonUtils.getNetworkType(MyApplication.getInstance().getApplication()) == -1) {
                    ToastHelper.showToast(MyApplication.getInstance().getApplication(), "网络不可用,请检查网络后重试");
                } else {
                    ToastHelper.showToast(MyApplication.getInstance().getApplication(), "播放出错了");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing prepared makes the next play go through full preparation; returning true tells
        // the player the error was handled.
        prepared = false;
        preparing = false;
        if (callback != null) {
            callback.onStopped();
        }
        releaseWakeLock();
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Any earlier timer is cancelled so only one ticks; a 0 ms delay and 20 ms period give
        // about 50 progress updates per second.
        if (preparing) {
            prepared = true;
            preparing = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            player.start();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(8888);
                }
            };

            timer.schedule(timerTask, 0, 20);
            acquireWakeLock(0);

        }
    }

    public String getDataSource() {
        // Returns an empty string when no player exists.
        if(player!=null){
            return player.getDataSource();
        }
        return "";
    }

}
