/*
 * Stand-in for UMeng Analytics' MobclickAgent (com.umeng.analytics:analytics), written for this
 * project from the app's calls; events are written to the log and sent nowhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static UMAnalyticsConfig config;
    private static boolean catchUncaughtExceptions;
    private static boolean debugMode;

    /** The app key and channel the statistics are started with. */
    public static class UMAnalyticsConfig {
        final Context mContext;
        final String mAppkey;
        final String mChannelId;

        public UMAnalyticsConfig(Context context, String appkey, String channelId) {
            this.mContext = context;
            this.mAppkey = appkey;
            this.mChannelId = channelId;
        }
    }

    public static synchronized void startWithConfigure(UMAnalyticsConfig startConfig) {
        config = startConfig;
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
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

    /** Whether crashes are reported too; kept only. */
    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    /** Debug logging; kept only. */
    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    private static void record(String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + (params == null ? "" : " " + params));
    }
}
