/*
 * Contract for a video player view: playback events carrying a buffer percent or what/extra codes,
 * plus queries for screen type, full-screen state and URL, a full-screen toggle and a start hook.
 */
package com.welrovex.jdxk.widget.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface VideoPlayerListener {

    /**
     * 缓冲更新回调
     */
    void onBufferingUpdate(int percent);

    void onInfo(int what, int extra);

    /**
     * 播放错误.
     */
    void onError(int what, int extra);

    void onPrepared();

    /**
     * 播放完毕
     */
    void onCompletion();

    /**
     *  视频大小变化回调
     */
    void onVideoSizeChanged();

    /**
     * 跳到待定进度完成回调
     */
    void onSeekComplete(IMediaPlayer mp);

    int getScreenType();

    boolean isShownFullScreen();

    void toggleFullScreen();

    String getUrl();

    void onStart();
}
