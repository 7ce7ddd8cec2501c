/*
 * Contract for the view that renders video; MediaPlayerManager posts onSurfaceReady to the main
 * looper once it attaches a surface or holder.
 */
package com.welrovex.jdxk.widget.video;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface VideoSurfaceListener {
    public void setVolume(float volume);

    public void updateVideoSize(Point videoSize);

    public Bitmap getFrameBitmap(int width, int height);

    public void onSurfaceDestroyed();

    public void onSurfaceReady();
}
