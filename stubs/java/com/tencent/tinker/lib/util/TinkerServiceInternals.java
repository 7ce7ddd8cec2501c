/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.util;

import android.content.Context;

/** Process utility: no patch process is ever started, so there is none to end. */
public class TinkerServiceInternals {
    public static void killTinkerPatchServiceProcess(Context context) {
    }
}
