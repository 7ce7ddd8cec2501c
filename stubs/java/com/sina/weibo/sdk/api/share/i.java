/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

/** A request to share a text, image and web page message. */
public class i {
    /** The transaction id. */
    public String a;
    public com.sina.weibo.sdk.api.b_2 b;
}
