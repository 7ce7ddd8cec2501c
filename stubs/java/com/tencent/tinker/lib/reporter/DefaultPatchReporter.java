/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.reporter;

import android.content.Context;

/** Patch reporter handed to install; it only keeps the context. */
public class DefaultPatchReporter {
    protected final Context context;

    public DefaultPatchReporter(Context context) {
        this.context = context;
    }
}
