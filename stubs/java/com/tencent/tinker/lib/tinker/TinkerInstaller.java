/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.app.ApplicationLike;

import java.io.File;

/**
 * Install and patch entry points. Install records the delegate and the result service; a patch
 * request hands its outcome to that service, as the SDK does once it has patched: applied when
 * the patch file is there, with its path. Nothing is loaded.
 */
public class TinkerInstaller {
    private static ApplicationLike installedApplicationLike;
    private static Class<?> resultServiceClass;

    /** Installs: records the delegate and the result service, and returns the (empty) state. */
    public static Tinker install(ApplicationLike applicationLike, DefaultLoadReporter loadReporter,
                                 DefaultPatchReporter patchReporter, DefaultPatchListener patchListener,
                                 Class<?> resultService, UpgradePatch upgradePatch) {
        installedApplicationLike = applicationLike;
        resultServiceClass = resultService;
        return Tinker.with(applicationLike.getApplication());
    }

    /** Asks for a patch file to be applied: starts the result service with the outcome. */
    public static void onReceiveUpgradePatch(Context context, String patchPath) {
        PatchResult result = new PatchResult();
        result.isSuccess = new File(patchPath).isFile();
        result.rawPatchFilePath = patchPath;
        context.startService(new Intent(context, resultServiceClass)
                .putExtra(DefaultTinkerResultService.RESULT_EXTRA, result));
    }

    public static boolean isInstalled() {
        return installedApplicationLike != null;
    }

    public static Class<?> getResultServiceClass() {
        return resultServiceClass;
    }
}
