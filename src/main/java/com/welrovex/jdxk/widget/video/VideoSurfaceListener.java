package com.welrovex.jdxk.widget.video;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface VideoSurfaceListener {
    public void setVolume(float volume);

    public void setVideoSize2(Point videoSize);

    public Bitmap captureFrame(int width, int height);

    public void onSurfaceDestroyed();

    /**
     * Posted on the main thread after MediaPlayerManager attaches a valid surface.
     */
    public void onSurfaceReady();
}
