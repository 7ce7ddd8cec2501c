/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.util;

import android.util.Log;

/** Logging. */
public class TinkerLog {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
