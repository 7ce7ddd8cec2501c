/*
 * Stand-in for the app-statistics SDK, written for this project from the app's calls; events are
 * written to the log and sent nowhere.
 */
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatisticsAgent {
    private static final String TAG = "StatisticsAgent";
    private static Config config;

    /** The app key and device id the statistics are started with. */
    public static class Config {
        final Context context;
        final String appKey;
        final String deviceId;

        public Config(Context context, String appKey, String deviceId) {
            this.context = context;
            this.appKey = appKey;
            this.deviceId = deviceId;
        }
    }

    public static synchronized void start(Config startConfig) {
        config = startConfig;
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    public static void onEventWithMap(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    public static void onEventWithParams(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    public static void logEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void recordEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void recordEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + (context == null ? null : context.getClass().getSimpleName()));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + (context == null ? null : context.getClass().getSimpleName()));
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "page end " + pageName);
    }

    private static void record(String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + (params == null ? "" : " " + params));
    }
}
