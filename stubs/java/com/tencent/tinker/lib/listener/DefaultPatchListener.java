/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.listener;

import android.content.Context;

/** Patch listener handed to install; it only keeps the context. */
public class DefaultPatchListener {
    protected final Context context;

    public DefaultPatchListener(Context context) {
        this.context = context;
    }
}
