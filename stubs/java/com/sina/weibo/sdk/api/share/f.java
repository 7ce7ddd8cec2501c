/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The share entry point. No Weibo client is present, so nothing can be shared. */
public class f {
    private final Context context;
    private final String appKey;
    private boolean registered;

    f(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    /** Whether the Weibo client is installed. */
    public boolean a() {
        return false;
    }

    /** Whether the installed client supports sharing. */
    public boolean b() {
        return false;
    }

    /** The share API level of the installed client; 0 when there is none. */
    public int c() {
        return 0;
    }

    /** Registers the app with the client. */
    public boolean d() {
        registered = true;
        return false;
    }

    /** Reads a share answer the client sent back in an Intent; none ever comes. */
    public boolean a(Intent intent, e.a_2 handler) {
        return false;
    }

    /** Sends a share request to the client; there is none to send it to. */
    public boolean a(Activity activity, i request) {
        return false;
    }

    /** Sends a share request to an older client; there is none to send it to. */
    public boolean a(Activity activity, g request) {
        return false;
    }
}
