/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.d;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.loader.app.ApplicationLike;

import java.io.File;

/**
 * Install and patch entry points. Install records the delegate and the result service; a patch
 * request hands its outcome to that service, as the SDK does once it has patched: applied when
 * the patch file is there, with its path. Nothing is loaded.
 */
public class b_2 {
    private static ApplicationLike installedApplicationLike;
    private static Class<?> resultServiceClass;

    /** Installs: records the delegate and the result service, and returns the (empty) state. */
    public static a_2 a(ApplicationLike applicationLike, com.tencent.tinker.lib.c.a_2 patchReporter,
                        com.tencent.tinker.lib.c.b_2 patchListener, com.tencent.tinker.lib.a.a_2 loadReporter,
                        Class<?> resultService, com.tencent.tinker.lib.b.f upgradePatch) {
        installedApplicationLike = applicationLike;
        resultServiceClass = resultService;
        return a_2.a(applicationLike.getApplication());
    }

    /** Asks for a patch file to be applied: starts the result service with the outcome. */
    public static void a(Context context, String patchPath) {
        com.tencent.tinker.lib.service.b_2 result = new com.tencent.tinker.lib.service.b_2();
        result.a = new File(patchPath).isFile();
        result.b = patchPath;
        context.startService(new Intent(context, resultServiceClass)
                .putExtra(com.tencent.tinker.lib.service.DefaultTinkerResultService.RESULT_EXTRA, result));
    }

    public static boolean isInstalled() {
        return installedApplicationLike != null;
    }

    public static Class<?> getResultServiceClass() {
        return resultServiceClass;
    }
}
