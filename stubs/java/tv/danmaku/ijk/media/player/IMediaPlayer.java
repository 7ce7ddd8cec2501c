/*
 * Stand-in for the ijkplayer media player, written for this project from the app's calls; it hands
 * the playing on to the platform's android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

/** A media player and the listeners it tells of its progress. */
public interface IMediaPlayer {
    int MEDIA_ERROR_UNKNOWN = 1;

    int MEDIA_ERROR_IO = -1004;

    boolean isPlaying();

    boolean isLooping();

    void stop();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
