/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/** The service that receives a patch outcome: each start hands the outcome it carries to onPatchResult(result). */
public abstract class DefaultTinkerResultService extends Service {
    public static final String RESULT_EXTRA = "result_extra";

    public abstract void onPatchResult(PatchResult result);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Removes the raw patch file once its outcome is known. */
    public void deleteRawPatchFile(File patchFile) {
        if (patchFile != null && patchFile.isFile()) {
            patchFile.delete();
        }
    }

    /** Whether a restart is needed to run the new patch: no patch is ever loaded, so always. */
    public boolean checkIfNeedKill(PatchResult result) {
        return true;
    }
}
