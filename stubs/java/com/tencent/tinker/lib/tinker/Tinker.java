/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.tinker;

import android.content.Context;

/** The patch state of the app. As no patch is ever loaded, the load result holds no values. */
public class Tinker {
    private static Tinker instance;
    private final Context context;
    private final TinkerLoadResult loadResult = new TinkerLoadResult();

    private Tinker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Tinker with(Context context) {
        if (instance == null) {
            instance = new Tinker(context);
        }
        return instance;
    }

    public TinkerLoadResult getTinkerLoadResultIfPresent() {
        return loadResult;
    }
}
