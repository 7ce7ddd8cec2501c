/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Closes the scanning screen after five minutes without a scan while it is in front. */
public class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;
    private boolean running = true;

    public InactivityTimer(final Activity activity) {
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        a();
    }

    /** Something happened: the five minutes start again. */
    public synchronized void a() {
        handler.removeCallbacks(finishTask);
        if (running) {
            handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
        }
    }

    /** The screen went to the back: the timer stops. */
    public synchronized void b() {
        handler.removeCallbacks(finishTask);
    }

    /** The screen came to the front: the timer runs again. */
    public synchronized void c() {
        running = true;
        a();
    }

    /** The screen is closing: the timer stops for good. */
    public synchronized void d() {
        running = false;
        handler.removeCallbacks(finishTask);
    }
}
