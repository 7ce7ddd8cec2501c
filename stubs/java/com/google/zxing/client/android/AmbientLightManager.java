/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.content.Context;

import com.google.zxing.client.android.camera.CameraManager;

/** Turns the torch on in the dark; with no camera there is no torch, so it only keeps the camera. */
public class AmbientLightManager {
    private final Context context;
    private CameraManager cameraManager;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    public void start(CameraManager manager) {
        cameraManager = manager;
    }

    /** Stops watching the light. */
    public void a() {
        cameraManager = null;
    }
}
