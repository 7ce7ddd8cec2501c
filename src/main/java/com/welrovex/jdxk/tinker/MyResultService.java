/*
 * Handles the outcome of a Tinker patch attempt. On success, it deletes the raw patch, saves the
 * patch version and restarts the app. A forced update relaunches the app and then kills the
 * process after two seconds. A background app is killed at once, and a foreground app waits for
 * the screen to turn off.
 */
package com.welrovex.jdxk.tinker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

public class MyResultService extends DefaultTinkerResultService {
    @Override
    public void onPatchResult(PatchResult result) {
        if (result == null) {
            AppLogger.log("SampleResultService received null result!!!!");
            return;
        }
        AppLogger.log("SampleResultService receive result:" + result.toString());
        // This runs for failed results too, so the patch service process is stopped whatever the
        // outcome.
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        // Nothing below runs unless result.isSuccess is true.
        if (result.isSuccess) {
            File file = new File(result.rawPatchFilePath);
            deleteRawPatchFile(file);
            // getInstance() is null-checked at each use; null skips the version record and the
            // forced-update branch.
            if (MainActivity.getInstance() != null) {
                // The version is saved before any branch below can kill the process.
                SharedPrefs.getInstance().putInt2("patch_version", "patch_version_name", MainActivity.getInstance().patchVersion);
            }
            AppLogger.log("tinkerid====" + Tinker.with(getApplicationContext()).getTinkerLoadResultIfPresent().getPackageConfigByName("TINKER_ID"));
            // When checkIfNeedKill(result) is false the process is left running.
            if (!checkIfNeedKill(result)) {
                AppLogger.log("I have already install the newly patch version!");
                return;
            } else if (MainActivity.getInstance()!=null && MainActivity.getInstance().forceUpdate == 1) {
                // The 2000 ms delay runs on the main looper. The launch intent is started before
                // restartProcess kills the process.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent it = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(it);
                        restartProcess();
                    }
                }, 2000);
            } else {
                boolean isAppForeground = CommonUtils.isAppForeground(getApplicationContext());
                if (!isAppForeground) {
                    AppLogger.log("it is in background, just restart process");
                    restartProcess();
                } else {
                    AppLogger.log("tinker wait screen to restart process");
                    // The receiver registers itself in its constructor, so no reference has to be
                    // kept here.
                    new ScreenOffReceiver(getApplicationContext(), new ScreenOffReceiver.Callback() {
                        @Override
                        public void onScreenOff() {
                            restartProcess();
                        }
                    });

                }
            }
        }
    }

    /**
     * All three restart paths end here, killing the process this service runs in without any
     * cleanup.
     */
    private void restartProcess() {
        AppLogger.log("app is background now, i can kill quietly");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * One-shot screen-off listener. Constructing it registers a receiver on the given context, and
     * the first ACTION_SCREEN_OFF broadcast triggers the callback.
     */
    static class ScreenOffReceiver {


        ScreenOffReceiver(final Context context, final Callback callback) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context2, Intent intent2) {
                    // A null intent gives an empty action, which fails the check below instead of
                    // throwing.
                    String action = intent2 == null ? "" : intent2.getAction();
                    AppLogger.log("ScreenReceiver action " + action);
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // Unregistering before the callback means later screen-off broadcasts
                        // cannot trigger it again.
                        context2.unregisterReceiver(this);
                        if (callback != null) {
                            callback.onScreenOff();
                        }
                    }
                }
            };
            context.registerReceiver(receiver, intentFilter);
        }

        interface Callback {
            void onScreenOff();
        }
    }
}
