/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/** Keeps the camera state the scanner asks for; no camera is opened and no frame is taken. */
public class CameraManager {
    private final Context context;
    private SurfaceHolder surfaceHolder;
    private boolean open;
    private boolean previewing;
    private int requestedFramingWidth;
    private int requestedFramingHeight;
    private int requestedCameraId = -1;
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context) {
        this.context = context;
    }

    /** Whether the camera is open. */
    public synchronized boolean a() {
        return open;
    }

    /** Opens the camera onto the surface. */
    public synchronized void openDriver(SurfaceHolder holder) {
        surfaceHolder = holder;
        open = true;
    }

    /** Closes the camera. */
    public synchronized void b() {
        d();
        open = false;
        surfaceHolder = null;
    }

    /** Starts the preview. */
    public synchronized void c() {
        if (open) {
            previewing = true;
        }
    }

    /** Stops the preview. */
    public synchronized void d() {
        previewing = false;
        previewHandler = null;
        previewMessage = 0;
    }

    /** Asks for the next preview frame to go to handler as message what; there is none to send. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (open && previewing) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    public synchronized void setManualFramingRect(int width, int height) {
        requestedFramingWidth = width;
        requestedFramingHeight = height;
    }

    public synchronized void setManualCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    /** The part of the screen codes are read in: the size asked for, else 5/8 of the screen, centred. */
    public synchronized Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point screen = new Point(metrics.widthPixels, metrics.heightPixels);
        int width = requestedFramingWidth > 0 ? Math.min(requestedFramingWidth, screen.x) : screen.x * 5 / 8;
        int height = requestedFramingHeight > 0 ? Math.min(requestedFramingHeight, screen.y) : width;
        int left = (screen.x - width) / 2;
        int top = (screen.y - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
