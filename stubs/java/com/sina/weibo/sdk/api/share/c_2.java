/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

/** The answer to a share: b is the error code (0 done, 1 cancelled, 2 failed). */
public class c_2 {
    public int b;
}
