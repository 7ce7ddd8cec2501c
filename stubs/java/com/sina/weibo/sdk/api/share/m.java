/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

/** Makes the share entry point. */
public class m {
    public static f a(Context context, String appKey) {
        return new f(context, appKey);
    }
}
