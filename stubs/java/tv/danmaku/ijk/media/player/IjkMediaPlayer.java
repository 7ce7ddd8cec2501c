/*
 * Stand-in for the ijkplayer media player, written for this project from the app's calls; it hands
 * the playing on to the platform's android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays through android.media.MediaPlayer. Options are kept only (the platform player has none of
 * its own); position, duration and playing state read as 0 or false where the platform player is
 * in no state to tell them.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;

    private final Map<String, Object> options = new HashMap<String, Object>();
    private MediaPlayer player = new MediaPlayer();
    private String dataSource;

    public IjkMediaPlayer() {
    }

    /**
     * Options are only stored under "category:name" keys, and nothing here reads them back, so
     * none of them changes playback; ijkplayer instead hands each option to its native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        player.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        dataSource = uri == null ? null : uri.toString();
        player.setDataSource(context, uri);
    }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        if (headers == null || headers.isEmpty()) {
            setDataSource(path);
            return;
        }
        dataSource = path;
        // With headers, the platform player needs a Context, which is found here through
        // ActivityThread by reflection; with no application this throws IOException, unlike
        // ijkplayer, which sends headers as a player option and needs no Context.
        player.setDataSource(currentApplication(), Uri.parse(path), headers);
    }

    private static Context currentApplication() throws IOException {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application;
            }
        } catch (Exception e) {
            throw new IOException("no application to open the source with", e);
        }
        throw new IOException("no application to open the source with");
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    public void reset() {
        dataSource = null;
        player.reset();
    }

    /** Frees the platform player; a new one stands ready so that the object stays usable. */
    public void release() {
        dataSource = null;
        player.release();
        player = new MediaPlayer();
    }

    public void seekTo(long msec) {
        // The position is cast to int, so a value above Integer.MAX_VALUE milliseconds (about 24.8
        // days) wraps around; ijkplayer takes the long as it is.
        player.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean isLooping() {
        try {
            return player.isLooping();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public long getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public long getDuration() {
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getVideoWidth() {
        try {
            return player.getVideoWidth();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getVideoHeight() {
        try {
            return player.getVideoHeight();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        player.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The platform listener gives no sample aspect ratio, so this always reports 1/1,
                // unlike ijkplayer, which passes the stream's own sarNum and sarDen.
                listener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
            }
        });
    }
}
