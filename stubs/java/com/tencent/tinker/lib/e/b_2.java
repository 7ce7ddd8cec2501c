/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.e;

import android.content.Context;

/** Process utility: no patch process is ever started, so there is none to end. */
public class b_2 {
    public static void a(Context context) {
    }
}
