/*
 * Installs Tinker once per process. It uses the default load and patch reporters, the default
 * patch listener, MyResultService for results and UpgradePatch for applying patches. Repeated
 * calls log a warning and return.
 */
package com.welrovex.jdxk.tinker;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.app.ApplicationLike;

public class TinkerManager {

    private static ApplicationLike applicationLike;
    /**
     * Being static, the guard lasts for the whole process. It is set only after
     * TinkerInstaller.install returns without throwing.
     */
    private static boolean installed = false;

    public static void setApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * The parameter shadows the static field, so the installer uses the argument, not the value
     * stored by setApplicationLike.
     */
    public static void install(ApplicationLike applicationLike) {
        if (installed) {
            TinkerLog.w("Tinker.TinkerManager", "install tinker, but has installed, ignore");
            return;
        }
        // 安装tinker
        TinkerInstaller.install(applicationLike, new DefaultLoadReporter(applicationLike.getApplication()), new DefaultPatchReporter(applicationLike.getApplication()), new DefaultPatchListener(applicationLike.getApplication()),MyResultService.class, new UpgradePatch());
        installed = true;
    }

}
