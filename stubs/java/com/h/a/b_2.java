/*
 * Stand-in for a page-and-event statistics SDK (kept under the obfuscated name the app calls),
 * written for this project from the app's calls; events are written to the log and sent nowhere.
 */
package com.h.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b_2 {
    private static final String TAG = "b_2";
    private static boolean catchUncaughtExceptions;
    private static boolean debugMode;

    /** An event. */
    public static void a(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    /** An event with its values. */
    public static void a(Context context, String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    /** A page is shown. */
    public static void a(String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    /** A page is left. */
    public static void b(String pageName) {
        Log.d(TAG, "page end " + pageName);
    }

    /** A screen comes to the front. */
    public static void b(Context context) {
        Log.d(TAG, "resume " + (context == null ? null : context.getClass().getSimpleName()));
    }

    /** A screen goes to the back. */
    public static void a(Context context) {
        Log.d(TAG, "pause " + (context == null ? null : context.getClass().getSimpleName()));
    }

    /** Whether crashes are reported too; kept only. */
    public static void a(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    /** Debug logging; kept only. */
    public static void b(boolean enabled) {
        debugMode = enabled;
    }
}
