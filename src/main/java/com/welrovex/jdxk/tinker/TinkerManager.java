package com.welrovex.jdxk.tinker;

import com.tencent.tinker.lib.b.f;
import com.tencent.tinker.lib.c.b_2;
import com.tencent.tinker.loader.app.ApplicationLike;

public class TinkerManager {

    private static ApplicationLike applicationLike;
    private static boolean installed = false;

    public static void setApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    public static void install(ApplicationLike applicationLike) {
        // Repeat calls are ignored once installed.
        if (installed) {
            com.tencent.tinker.lib.e.a_2.b("Tinker.TinkerManager", "install tinker, but has installed, ignore");
            return;
        }
        // 安装tinker
        com.tencent.tinker.lib.d.b_2.a(applicationLike, new com.tencent.tinker.lib.c.a_2(applicationLike.getApplication()), new b_2(applicationLike.getApplication()), new com.tencent.tinker.lib.a.a_2(applicationLike.getApplication()),MyResultService.class, new f());
        // Set only after the install call returns, so an exception leaves a later call free to
        // retry.
        installed = true;
    }

}
