/*
 * Stand-in for the app-monitor SDK, written for this project from the app's calls; it runs in the
 * app's own process and reports nothing.
 */
package com.monitor.core;

import android.content.Context;

public class MonitorAgent {
    private static boolean installed;

    /** The monitor never starts a process of its own, so the app is never inside it. */
    public static boolean isInMonitorProcess(Context context) {
        return false;
    }

    public static synchronized void install(Context context) {
        installed = true;
    }
}
