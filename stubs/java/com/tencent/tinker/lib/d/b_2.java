/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.d;

import android.content.Context;

import com.tencent.tinker.loader.app.ApplicationLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Install and patch entry points. Both record what they were given and return. */
public class b_2 {
    private static ApplicationLike installedApplicationLike;
    private static Class<?> resultServiceClass;
    private static final List<String> patchRequests = new ArrayList<String>();

    /** Installs: records the delegate and the result service, and returns the (empty) state. */
    public static a_2 a(ApplicationLike applicationLike, com.tencent.tinker.lib.c.a_2 patchReporter,
                        com.tencent.tinker.lib.c.b_2 patchListener, com.tencent.tinker.lib.a.a_2 loadReporter,
                        Class<?> resultService, com.tencent.tinker.lib.b.f upgradePatch) {
        installedApplicationLike = applicationLike;
        resultServiceClass = resultService;
        return a_2.a(applicationLike.getApplication());
    }

    /** Asks for a patch file to be applied: the path is recorded, nothing is loaded. */
    public static void a(Context context, String patchPath) {
        synchronized (patchRequests) {
            patchRequests.add(patchPath);
        }
    }

    public static boolean isInstalled() {
        return installedApplicationLike != null;
    }

    public static Class<?> getResultServiceClass() {
        return resultServiceClass;
    }

    public static List<String> getPatchRequests() {
        synchronized (patchRequests) {
            return Collections.unmodifiableList(new ArrayList<String>(patchRequests));
        }
    }
}
