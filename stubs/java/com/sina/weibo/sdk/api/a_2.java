/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api;

/** A message of one media object (older clients). */
public class a_2 {
    public MediaObject a;
}
