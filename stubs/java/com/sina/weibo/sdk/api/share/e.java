/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

/** Holder of the share-answer listener. */
public class e {
    /** Told the answer to a share. */
    public interface a_2 {
        void a(c_2 response);
    }
}
