/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api;

/** A message of text, image and web page together. */
public class b_2 {
    public TextObject a;
    public ImageObject b;
    public WebpageObject c;
}
