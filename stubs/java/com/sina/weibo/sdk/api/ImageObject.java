/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends MediaObject {
    /** The description. */
    public String e;
    Bitmap image;
    Bitmap thumbnail;

    /** Sets the image. */
    public void a(Bitmap bitmap) {
        image = bitmap;
    }

    /** Sets the thumbnail. */
    public void b(Bitmap bitmap) {
        thumbnail = bitmap;
    }
}
