/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

/** The scanning screen the app builds on: it names its viewfinder, handler and camera. */
public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    /** The viewfinder. */
    public abstract ViewfinderView a();

    /** The handler decoded results go to. */
    public abstract Handler b();

    /** The camera. */
    public abstract CameraManager c();

    /** Draws the viewfinder afresh. */
    public abstract void d();

    /** A code was read. */
    public abstract void a(Result rawResult);
}
