/*
 * Application delegate for Tinker hot patching. It forwards its constructor arguments to
 * DefaultApplicationLike. Once the base context is attached, it sets up multidex and then
 * registers and installs Tinker through TinkerManager.
 */
package com.welrovex.jdxk.tinker;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.tencent.tinker.loader.app.DefaultApplicationLike;

public class MyApplicationLike extends DefaultApplicationLike {

    private static final String TAG = "Tinker.MyApplicationLike";

    public MyApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applyStartTime, long applyTimeMs, Intent resultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applyStartTime, applyTimeMs, resultIntent);
    }

    @TargetApi(14)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Multidex goes in first, so classes in secondary dex files can load before Tinker setup
        // runs.
        MultiDex.install(base);
        TinkerManager.setApplicationLike(this);
        TinkerManager.install(this);
    }

    @TargetApi(14)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        getApplication().registerActivityLifecycleCallbacks(callback);
    }
}
