/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.reporter;

import android.content.Context;

/** Load reporter handed to install; it only keeps the context. */
public class DefaultLoadReporter {
    protected final Context context;

    public DefaultLoadReporter(Context context) {
        this.context = context;
    }
}
