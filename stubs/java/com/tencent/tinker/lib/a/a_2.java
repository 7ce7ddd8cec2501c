/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.a;

import android.content.Context;

/** Load reporter handed to install; it only keeps the context. */
public class a_2 {
    protected final Context context;

    public a_2(Context context) {
        this.context = context;
    }
}
