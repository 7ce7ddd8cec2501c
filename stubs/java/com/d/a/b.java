/*
 * Stand-in for an event statistics SDK (kept under the obfuscated name the app calls), written for
 * this project from the app's calls; events are written to the log and sent nowhere.
 */
package com.d.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b {
    /** An event. */
    public static void a(Context context, String eventId) {
        Log.d("b", "event " + eventId);
    }

    /** An event with its values. */
    public static void a(Context context, String eventId, Map<String, String> params) {
        Log.d("b", "event " + eventId + " " + params);
    }
}
