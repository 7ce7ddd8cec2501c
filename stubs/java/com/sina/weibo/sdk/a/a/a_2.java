/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.a.c_2;

/** Single sign-on through the Weibo client. With no client present, a sign-in ends cancelled. */
public class a_2 {
    private final Activity activity;
    private final com.sina.weibo.sdk.a.a_2 authInfo;

    public a_2(Activity activity, com.sina.weibo.sdk.a.a_2 authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /** Signs in. */
    public void a(final c_2 listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
    }

    /** The client's answer to a sign-in; none comes, as no client is started. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
