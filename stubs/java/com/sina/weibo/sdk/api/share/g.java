/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api.share;

/** A request to share a one-object message (older clients). */
public class g {
    /** The transaction id. */
    public String a;
    public com.sina.weibo.sdk.api.a_2 b;
}
