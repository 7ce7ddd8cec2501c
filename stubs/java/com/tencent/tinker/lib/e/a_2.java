/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.e;

import android.util.Log;

/** Logging. */
public class a_2 {
    public static void b(String tag, String message) {
        Log.w(tag, message);
    }
}
