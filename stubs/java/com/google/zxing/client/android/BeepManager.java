/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.app.Activity;

import java.io.Closeable;

/** The beep after a scan; with no scan ever read, there is nothing to play. */
public class BeepManager implements Closeable {
    private final Activity activity;
    private boolean prepared;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /** Reads the settings and gets the sound ready. */
    public synchronized void a() {
        prepared = true;
    }

    @Override
    public synchronized void close() {
        prepared = false;
    }
}
