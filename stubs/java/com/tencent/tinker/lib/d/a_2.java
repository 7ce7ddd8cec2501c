/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.d;

import android.content.Context;

/** The patch state of the app. As no patch is ever loaded, the load result holds no values. */
public class a_2 {
    private static a_2 instance;
    private final Context context;
    private final LoadResult loadResult = new LoadResult();

    private a_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    public LoadResult a() {
        return loadResult;
    }

    /** The result of the last patch load. */
    public static class LoadResult {
        /** A value of the loaded patch's package config; null, as no patch is loaded. */
        public String a(String name) {
            return null;
        }
    }
}
