/*
 * Runs one shared IjkMediaPlayer behind a lazily created singleton. The public calls
 * startPlayback, setSurface and release only queue messages with codes 0, 1 and 2 to a handler
 * built on the "jdxk" HandlerThread's looper, and handleMessage does the player work for each
 * code. Player callbacks are posted to a handler on the main looper, which forwards each one to
 * whatever VideoPlayerStack's peek() returns at that moment; surface readiness goes to
 * renderListener instead. videoWidth and videoHeight are shared state: zeroed for each new
 * playback and filled when the player reports a size.
 */
package com.welrovex.jdxk.widget.video;

import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.manager.VideoPlayerStack;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements every player listener itself so one instance receives all player events;
 * handleMessage comes from MessageCallback, because no player listener declares it.
 */
public class MediaPlayerManager implements MessageCallback, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Created on the first getInstance call and never reset in this class, so the thread and both
     * handlers stay for as long as the class holds it.
     */
    private static MediaPlayerManager instance;

    /**
     * Replaced by a new player on each code 0 message, after the old one is released. Case 1 also
     * reads it through getInstance(), which is this same instance.
     */
    public IjkMediaPlayer mediaPlayer;

    public int seekTarget = -1;

    public int videoWidth, videoHeight;
    public int surfaceWidth, surfaceHeight;
    public int videoRotation;
    /**
     * Set from outside; its onSurfaceReady is posted to the main looper after case 1 attaches a
     * holder or a valid surface.
     */
    public VideoSurfaceListener renderListener;

    private HandlerThread playbackThread;
    private WeakHandlers.WeakHandler playbackHandler;
    private WeakHandlers.WeakHandler mainHandler;

    /**
     * The initial player is released and replaced by the first startPlayback. The thread is
     * started before getLooper because HandlerThread.getLooper returns null for a thread that is
     * not alive.
     */
    private MediaPlayerManager() {
        mediaPlayer = new IjkMediaPlayer();
        playbackThread = new HandlerThread("jdxk");
        playbackThread.start();
        playbackHandler = new WeakHandlers.WeakHandler(playbackThread.getLooper(), this);
        mainHandler = new WeakHandlers.WeakHandler(Looper.getMainLooper(), this);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a player and a thread.
     */
    public synchronized static MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                try {
                    // Zeroing the size makes getVideoSize return null until onVideoSizeChanged
                    // reports the new source.
                    videoWidth = videoHeight = 0;
                    // Each request gets a fresh player, so the stream type, data source, looping,
                    // listeners and options must all be set again below.
                    mediaPlayer.release();
                    mediaPlayer = new IjkMediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(((PlayRequest) msg.obj).url, ((PlayRequest) msg.obj).headers);
                    mediaPlayer.setLooping(((PlayRequest) msg.obj).looping);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnBufferingUpdateListener(this);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    mediaPlayer.setOnSeekCompleteListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setOnInfoListener(this);
                    mediaPlayer.setOnVideoSizeChangedListener(this);
                    // The reconnect format option is set before prepareAsync, and the outcome
                    // arrives later through onPrepared or onError.
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
                }
                break;
            case 1:
                // Below API 14, obj must be a SurfaceHolder and is passed to setDisplay; from API
                // 14 on, it must be a Surface. Passing the other type fails with
                // ClassCastException, and a null obj detaches the output either way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (msg.obj == null) {
                        MediaPlayerManager.getInstance().mediaPlayer.setDisplay(null);
                    } else {
                        SurfaceHolder holder = (SurfaceHolder) msg.obj;
                        MediaPlayerManager.getInstance().mediaPlayer.setDisplay(holder);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (renderListener != null) {
                                    renderListener.onSurfaceReady();
                                }
                            }
                        });
                    }
                } else {
                    if (msg.obj == null) {
                        MediaPlayerManager.getInstance().mediaPlayer.setSurface(null);
                    } else {
                        Surface sur = (Surface) msg.obj;
                        // An invalid Surface is dropped: the player keeps its previous output and
                        // onSurfaceReady is not sent.
                        if (sur.isValid()) {
                            MediaPlayerManager.getInstance().mediaPlayer.setSurface(sur);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (renderListener != null) {
                                        renderListener.onSurfaceReady();
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            // Resets and releases without building a new player, so mediaPlayer points at the
            // released instance until the next code 0 message replaces it.
            case 2:
                mediaPlayer.reset();
                mediaPlayer.release();
                break;
        }
    }

    /**
     * A null or empty url is ignored. Message.obj holds a single object, so url, headers and
     * looping travel together in a PlayRequest.
     */
    public void startPlayback(String url, Map<String, String> headers, boolean looping) {
        if (!TextUtils.isEmpty(url)) {
            Message message = new Message();
            message.what = 0;
            message.obj = new PlayRequest(url, headers, looping);
            playbackHandler.sendMessage(message);
        }
    }

    public void release() {
        Message message = new Message();
        message.what = 2;
        playbackHandler.sendMessage(message);
    }

    /**
     * obj reaches case 1 unchanged, and the type it must have depends on the API level there.
     */
    public void setSurface(Object obj) {
        Message message = new Message();
        message.what = 1;
        message.obj = obj;
        playbackHandler.sendMessage(message);
    }

    /**
     * Returns null while either dimension is 0, for example between startPlayback and the first
     * size report.
     */
    public Point getVideoSize() {
        if (videoWidth != 0 && videoHeight != 0) {
            return new Point(videoWidth, videoHeight);
        }
        return null;
    }

    private static class PlayRequest {
        public String url;
        public Map<String, String> headers;
        public boolean looping;

        public PlayRequest(String url, Map<String, String> headers, boolean looping) {
            this.url = url;
            this.headers = headers;
            this.looping = looping;
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Each callback moves to the main looper and looks up the stack top only when it runs. An
        // event therefore reaches whichever player is on top at that time, and it is dropped if
        // the stack is empty.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onPrepared();
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(final IMediaPlayer mp, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onBufferingUpdate(percent);
                }
            }
        });
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onCompletion();
                }
            }
        });
    }

    @Override
    public boolean onError(final IMediaPlayer mp, final int what, final int extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onError(what, extra);
                }
            }
        });
        // Returns true to mark the error as handled.
        return true;
    }

    @Override
    public boolean onInfo(final IMediaPlayer mp, final int what, final int extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onInfo(what, extra);
                }
            }
        });
        return false;
    }

    @Override
    public void onSeekComplete(final IMediaPlayer mp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    // Unlike the other callbacks, this one passes the IMediaPlayer itself on to
                    // the listener.
                    VideoPlayerStack.getInstance().peek().onSeekComplete(mp);
                }
            }
        });
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // Reads the size from the mediaPlayer field rather than the arguments, and stores it
        // before posting, so getVideoSize already has it when the listener runs.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerStack.getInstance().peek() != null) {
                    VideoPlayerStack.getInstance().peek().onVideoSizeChanged();
                }
            }
        });
    }
}
