/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.d;

import java.util.UUID;

public class k {
    /** A new unique id. */
    public static String a() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
