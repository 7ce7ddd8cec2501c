/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/** The service that receives a patch outcome: each start hands the outcome it carries to a(result). */
public abstract class DefaultTinkerResultService extends Service {
    public static final String RESULT_EXTRA = "result_extra";

    public abstract void a(b_2 result);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a(intent == null ? null : (b_2) intent.getSerializableExtra(RESULT_EXTRA));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Removes the raw patch file once its outcome is known. */
    public void a(File patchFile) {
        if (patchFile != null && patchFile.isFile()) {
            patchFile.delete();
        }
    }

    /** Whether a restart is needed to run the new patch: no patch is ever loaded, so always. */
    public boolean b(b_2 result) {
        return true;
    }
}
