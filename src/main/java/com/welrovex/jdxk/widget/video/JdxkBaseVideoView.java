/*
 * Holds one player view's state machine and drives the shared singletons. startPlayLogic stops any
 * other view, registers this one as current and on the player stack, builds a fresh TextureView
 * whose surface goes to MediaPlayerManager, and starts the proxied url. The player's callbacks
 * then move currentState, and setUiWitStateAndScreen starts or stops a handler tick that copies
 * position and duration into the seek bar and time labels. Pausing and releasing save the time
 * reached, and onPrepared seeks back to it. Fullscreen moves the view into the activity's content
 * frame and later back to its old parent.
 */
package com.welrovex.jdxk.widget.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.manager.VideoPlayerStack;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Base of the course video player. One video plays at a time through MediaPlayerManager; the view
 * that plays is VideoCacheManager.currentVideoView and the top of VideoPlayerStack, which routes
 * the player's callbacks to it. The subclass gives the layout (getLayoutId) and draws each state
 * in setUiWitStateAndScreen. States: 0 normal, 1 preparing, 2 playing, 3 buffering, 4 paused,
 * 5 completed, 6 error. screenType 0 is the inline view, 1 fullscreen.
 * playPosition is the id of the course whose downloaded files may hold the video (see
 * VideoCacheManager.getProxyUrl); the time reached is saved per url in VideoCacheManager.
 */
public abstract class JdxkBaseVideoView extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, VideoPlayerListener, MessageCallback {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_COMPLETE = 5;
    public static final int STATE_ERROR = 6;
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULLSCREEN = 1;
    /**
     * Message code of the progress tick; the subclass uses code 1 for hiding its controls.
     */
    private static final int MSG_PROGRESS = 100;
    /**
     * Delay in ms between progress ticks.
     */
    private static final long PROGRESS_INTERVAL = 300;

    protected int currentState = STATE_NORMAL;
    protected int screenType = SCREEN_NORMAL;
    protected String url;
    protected long playPosition;
    /**
     * True from the first touch on the seek bar until the player reports the seek done, or until
     * the lift when nothing is playing; while true, ticks leave the bar and the current time
     * alone.
     */
    protected boolean isSeeking;
    protected boolean isLocked;
    protected boolean isBuffering;
    /**
     * When true, onClick starts a video that is neither cached nor local without calling
     * showNonWifiDialog.
     */
    protected boolean ignoreNonWifiWarning;
    protected Handler handler = new WeakHandlers.WeakHandler(this);

    protected ViewGroup textureViewContainer;
    protected ViewGroup topControls;
    protected ViewGroup bottomControls;
    protected ViewGroup leftLayout;
    protected ViewGroup rightLayout;
    protected ImageView fullscreenButton;
    protected ProgressBar loadingView;
    protected TextView startButton;
    protected TextView currentTimeText;
    protected TextView totalTimeText;
    protected SeekBar progressBar;
    protected JdxkTextureView textureView;

    /**
     * Latest buffered percent from onBufferingUpdate, shown as the bar's secondary progress on
     * each tick.
     */
    private int bufferPercent;
    /**
     * Parent, child index and layout params saved on entering fullscreen, used to put the view
     * back.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    public JdxkBaseVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public JdxkBaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JdxkBaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public abstract int getLayoutId();

    /**
     * Called from every constructor, so getLayoutId runs before the subclass's own fields are
     * initialised and must not depend on them; the layout must contain every id looked up here, or
     * the listener setup throws.
     */
    public void initViews(Context context) {
        View.inflate(context, getLayoutId(), this);
        textureViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        topControls = (ViewGroup) findViewById(R.id.layout_top);
        bottomControls = (ViewGroup) findViewById(R.id.layout_bottom);
        leftLayout = (ViewGroup) findViewById(R.id.layout_left);
        rightLayout = (ViewGroup) findViewById(R.id.layout_right);
        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        startButton = (TextView) findViewById(R.id.start);
        currentTimeText = (TextView) findViewById(R.id.current);
        totalTimeText = (TextView) findViewById(R.id.total);
        progressBar = (SeekBar) findViewById(R.id.progress);

        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setOnTouchListener(this);
        bottomControls.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);
    }

    /**
     * Sets the video; objects are the subclass's extras. Returns false when the same url is
     * already set on the same screen type, so nothing needs to change.
     */
    public boolean onSetUp(String url, int screenType, Object... objects) {
        // A change of screen type alone, as from toggleFullScreen, keeps the state and progress;
        // only a new url resets them to normal.
        if (TextUtils.equals(this.url, url) && this.screenType == screenType) {
            return false;
        }
        boolean sameUrl = TextUtils.equals(this.url, url);
        this.url = url;
        this.screenType = screenType;
        if (!sameUrl) {
            setUiWitStateAndScreen(STATE_NORMAL);
        }
        return true;
    }

    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        switch (state) {
            case STATE_NORMAL:
                stopProgressTimer();
                onReset();
                break;
            case STATE_PLAYING:
                startProgressTimer();
                break;
            case STATE_COMPLETE:
            case STATE_ERROR:
                stopProgressTimer();
                break;
        }
    }

    /**
     * Starts this video: any other video is stopped first, and the player gets the local or
     * cached address of the url.
     */
    public void startPlayLogic() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Only one video plays at a time: stopAll leaves fullscreen and releases the stacked views
        // and the shared player before this view registers.
        if (VideoCacheManager.currentVideoView != null && VideoCacheManager.currentVideoView != this) {
            stopAll();
        }
        VideoPlayerStack.getInstance().push(this);
        VideoCacheManager.currentVideoView = this;
        // A new TextureView on each start; its surface reaches the shared player only once it
        // becomes available, which can be after startPlayback.
        addTextureView();
        // Entering the preparing state is what lets onPrepared start playback.
        MediaPlayerManager.getInstance().startPlayback(VideoCacheManager.getInstance().getProxyUrl(url, playPosition), null, false);
        setUiWitStateAndScreen(STATE_PREPARING);
    }

    private void addTextureView() {
        textureViewContainer.removeAllViews();
        textureView = new JdxkTextureView(getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                MediaPlayerManager.getInstance().renderListener = textureView;
                MediaPlayerManager.getInstance().setSurface(new Surface(surface));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (textureView != null) {
                    textureView.onSurfaceDestroyed();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER);
        textureViewContainer.addView(textureView, params);
    }

    private IjkMediaPlayer player() {
        return MediaPlayerManager.getInstance().mediaPlayer;
    }

    public void pausePlayback() {
        // Only a playing or buffering video can pause; the time is saved first so that onPrepared
        // can seek back to it on a later start.
        if (currentState == STATE_PLAYING || currentState == STATE_BUFFERING) {
            player().pause();
            savePlayTime();
            setUiWitStateAndScreen(STATE_PAUSE);
        }
    }

    public void resumePlayback() {
        if (currentState == STATE_PAUSE) {
            player().start();
            setUiWitStateAndScreen(STATE_PLAYING);
        }
    }

    /**
     * Stops this video, keeping the time reached, and shows it as not started.
     */
    public void release() {
        // The time is kept only while a video was underway; after an error or completion there is
        // nothing to keep, and onCompletion has already dropped it.
        if (currentState != STATE_NORMAL && currentState != STATE_ERROR && currentState != STATE_COMPLETE) {
            savePlayTime();
        }
        textureViewContainer.removeAllViews();
        textureView = null;
        isBuffering = false;
        setUiWitStateAndScreen(STATE_NORMAL);
    }

    private void savePlayTime() {
        try {
            long position = player().getCurrentPosition();
            // A position of 0 is not saved; any exception from the player is printed and swallowed
            // so that release still completes.
            if (position > 0) {
                VideoCacheManager.getInstance().savePosition(url, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startProgressTimer() {
        // Removing first keeps a single tick chain even when the playing state is entered several
        // times.
        handler.removeMessages(MSG_PROGRESS);
        handler.sendEmptyMessage(MSG_PROGRESS);
    }

    private void stopProgressTimer() {
        handler.removeMessages(MSG_PROGRESS);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_PROGRESS) {
            // The tick reschedules itself only in these states, so normal, preparing, complete and
            // error end it. For example, position 45000 of duration 180000 ms gives 25 percent.
            if (currentState == STATE_PLAYING || currentState == STATE_PAUSE || currentState == STATE_BUFFERING) {
                long position = player().getCurrentPosition();
                long duration = player().getDuration();
                int percent = duration > 0 ? (int) (position * 100 / duration) : 0;
                onProgressUpdate(percent, bufferPercent, position, duration);
                handler.sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL);
            }
        }
    }

    /**
     * progress and bufferPercent are in percent of the video, the positions in ms.
     */
    public void onProgressUpdate(long progress, int bufferPercent, long currentPosition, long totalDuration) {
        if (!isSeeking) {
            // A progress or buffer value of 0 leaves the bar as it was.
            if (progress != 0) {
                progressBar.setProgress((int) progress);
            }
            currentTimeText.setText(formatTime(currentPosition));
        }
        if (bufferPercent != 0) {
            progressBar.setSecondaryProgress(bufferPercent);
        }
        totalTimeText.setText(formatTime(totalDuration));
    }

    /**
     * Puts the progress and the times back to 0.
     */
    public void onReset() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        currentTimeText.setText(formatTime(0));
        totalTimeText.setText(formatTime(0));
        bufferPercent = 0;
    }

    /**
     * The first frame is on the surface.
     */
    public void onStateReset() {
    }

    static String formatTime(long millis) {
        // Hours show only when nonzero: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            // From normal or error, a video that is neither cached nor local, on an available
            // network whose type is not 1, asks first unless the warning is ignored; otherwise it
            // starts. A completed video restarts.
            if (currentState == STATE_NORMAL || currentState == STATE_ERROR) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (!VideoCacheManager.getInstance().isCachedOrLocal(url, playPosition) && !ignoreNonWifiWarning
                        && com.welrovex.jdxk.utils.CommonUtils.isNetworkAvailable(getContext())
                        && com.welrovex.jdxk.utils.CommonUtils.getNetworkType(getContext()) != 1) {
                    showNonWifiDialog();
                } else {
                    startPlayLogic();
                }
            } else if (currentState == STATE_PLAYING) {
                pausePlayback();
            } else if (currentState == STATE_PAUSE) {
                resumePlayback();
            } else if (currentState == STATE_COMPLETE) {
                startPlayLogic();
            }
        } else if (id == R.id.fullscreen) {
            // Fullscreen is not toggled on a completed video.
            if (currentState != STATE_COMPLETE) {
                toggleFullScreen();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the click and seek bar handling run as usual.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, the current time shows the dragged point: progress 25 on a 180000 ms
        // video shows 00:45.
        if (fromUser) {
            long duration = player().getDuration();
            currentTimeText.setText(formatTime(duration * progress / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
        stopProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only while a video is underway, and isSeeking then stays true until
        // onSeekComplete; otherwise it is cleared here.
        if (currentState == STATE_PLAYING || currentState == STATE_PAUSE || currentState == STATE_BUFFERING) {
            long duration = player().getDuration();
            // The bar is in percent: 40 on a 200000 ms video seeks to 80000 ms.
            player().seekTo(duration * seekBar.getProgress() / 100);
            startProgressTimer();
        } else {
            isSeeking = false;
        }
    }

    /**
     * Asks about playing over a mobile network; the subclass shows the dialog.
     */
    public void showNonWifiDialog() {
    }

    /**
     * Back leaves fullscreen.
     */
    public void backPressed() {
        if (screenType == SCREEN_FULLSCREEN) {
            toggleFullScreen();
        }
    }

    // ---- VideoPlayerListener: the player's callbacks, on the main thread ----

    @Override
    public void onPrepared() {
        // The callback is ignored unless this view is preparing.
        if (currentState != STATE_PREPARING) {
            return;
        }
        player().start();
        // Resumes at the time saved by an earlier pause or release of this url.
        Long saved = VideoCacheManager.getInstance().getPosition(url);
        if (saved != null && saved > 0) {
            player().seekTo(saved);
        }
        setUiWitStateAndScreen(STATE_PLAYING);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            isBuffering = true;
            if (currentState == STATE_PLAYING) {
                setUiWitStateAndScreen(STATE_BUFFERING);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            isBuffering = false;
            if (currentState == STATE_BUFFERING) {
                setUiWitStateAndScreen(STATE_PLAYING);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            onStateReset();
        }
    }

    @Override
    public void onError(int what, int extra) {
        isBuffering = false;
        // Releases the shared player; pressing start in the error state runs startPlayLogic again.
        MediaPlayerManager.getInstance().release();
        setUiWitStateAndScreen(STATE_ERROR);
    }

    @Override
    public void onCompletion() {
        // A finished video forgets its saved time, so the next start begins at 0.
        VideoCacheManager.getInstance().removePosition(url);
        isBuffering = false;
        setUiWitStateAndScreen(STATE_COMPLETE);
        if (screenType == SCREEN_FULLSCREEN) {
            toggleFullScreen();
        }
    }

    @Override
    public void onVideoSizeChanged() {
        if (textureView != null) {
            textureView.updateVideoSize(MediaPlayerManager.getInstance().getVideoSize());
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        isSeeking = false;
    }

    @Override
    public int getScreenType() {
        return screenType;
    }

    @Override
    public boolean isShownFullScreen() {
        return screenType == SCREEN_FULLSCREEN;
    }

    /**
     * Moves this view over the whole window in landscape, or back to its place in the page.
     */
    @Override
    public void toggleFullScreen() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (screenType != SCREEN_FULLSCREEN) {
            // A view with no parent stays where it is; otherwise it fills the content frame and
            // asks for landscape.
            normalParent = (ViewGroup) getParent();
            if (normalParent == null || content == null) {
                return;
            }
            normalIndex = normalParent.indexOfChild(this);
            normalParams = getLayoutParams();
            normalParent.removeView(this);
            content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            onSetUp(url, SCREEN_FULLSCREEN);
        } else {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (normalParent != null) {
                // The index is clamped in case the parent has lost children since, which would
                // otherwise make addView throw.
                normalParent.addView(this, Math.min(normalIndex, normalParent.getChildCount()), normalParams);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            onSetUp(url, SCREEN_NORMAL);
        }
        // Re-applies the current state so the subclass can redraw it for the new screen type; the
        // playing state restarts the tick.
        setUiWitStateAndScreen(currentState);
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found; returns null when the chain
        // has none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * VideoPlayerStack.releaseAll calls this on each player it drops: back to not started.
     */
    @Override
    public void onStart() {
        release();
    }

    // ---- the one playing video ----

    /**
     * Stops and releases the playing video, if any.
     */
    public static void stopAll() {
        JdxkBaseVideoView current = VideoCacheManager.currentVideoView;
        // Leaves fullscreen first, so the view is back in its page before it is released.
        if (current != null && current.screenType == SCREEN_FULLSCREEN) {
            current.toggleFullScreen();
        }
        VideoPlayerStack.getInstance().releaseAll();
        // Then the shared player is released, and no view is current any more.
        MediaPlayerManager.getInstance().release();
        VideoCacheManager.currentVideoView = null;
    }

    /**
     * Whether the playing video is shown fullscreen.
     */
    public static boolean isFullScreen() {
        return VideoCacheManager.currentVideoView != null && VideoCacheManager.currentVideoView.isShownFullScreen();
    }

    /**
     * Both releaseAll and releaseCurrent simply call stopAll, since only one video plays at a
     * time.
     */
    public static void releaseAll() {
        stopAll();
    }

    public static void releaseCurrent() {
        stopAll();
    }

    /**
     * Pauses the playing video, if any.
     */
    public static void pauseAll() {
        // pausePlayback acts only when the video is playing or buffering.
        if (VideoCacheManager.currentVideoView != null) {
            VideoCacheManager.currentVideoView.pausePlayback();
        }
    }

    public static void pauseCurrent() {
        pauseAll();
    }
}
