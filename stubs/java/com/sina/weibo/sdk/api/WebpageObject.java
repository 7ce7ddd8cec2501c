/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject extends MediaObject {
    /** The address of the page. */
    public String a;
    /** A unique id. */
    public String c;
    /** The title. */
    public String d_3;
    /** The description. */
    public String e;
    /** The default text. */
    public String g;
    Bitmap thumbnail;

    /** Sets the thumbnail. */
    public void a(Bitmap bitmap) {
        thumbnail = bitmap;
    }
}
