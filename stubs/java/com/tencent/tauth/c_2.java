/*
 * Stand-in for the QQ open SDK, written for this project from the app's calls; no QQ client is
 * present, so a share reports the error with no message (which the app shows as "install QQ").
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** The QQ entry point (the obfuscated twin of Tencent). */
public class c_2 {
    private final String appId;
    private final Context context;

    private c_2(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static c_2 a(String appId, Context context) {
        return new c_2(appId, context);
    }

    /** Shares to QQ: with no QQ client present, the listener is told of the error. */
    public void a(Activity activity, Bundle params, final b_2 listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new d(-6, null, "QQ client not installed"));
            }
        });
    }
}
