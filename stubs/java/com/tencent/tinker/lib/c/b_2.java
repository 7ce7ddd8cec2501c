/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.c;

import android.content.Context;

/** Patch listener handed to install; it only keeps the context. */
public class b_2 {
    protected final Context context;

    public b_2(Context context) {
        this.context = context;
    }
}
