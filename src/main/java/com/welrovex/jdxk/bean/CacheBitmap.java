/*
 * Wraps a Bitmap with the width and head flag set by the constructor; file and ifGif are filled in
 * afterwards, and ifGif starts as false.
 */
package com.welrovex.jdxk.bean;

import android.graphics.Bitmap;

import java.io.File;

public class CacheBitmap {
    public CacheBitmap(Bitmap bitmap, int width, boolean isHead) {
        this.bitmap = bitmap;
        this.width = width;
        this.isHead = isHead;
    }

    public File file;
    public Bitmap bitmap;
    public boolean isHead;
    public int width;
    public boolean ifGif = false;
}
