/*
 * Maps a URI to a cache file name: the CommonUtils.md5 hash, plus a dot and the extension when
 * getExtension finds one.
 */
package com.welrovex.jdxk.widget.video;

import android.text.TextUtils;

import com.welrovex.jdxk.utils.CommonUtils;

/**
 * Builds cache file names from the MD5 of the URL plus its short extension.
 */
public class CacheFileNameGenerator implements com.a.a.a.c_2 {

    @Override
    public String a(String imageUri) {
        String extension = getExtension(imageUri);
        String name = CommonUtils.md5(imageUri);
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }

    private String getExtension(String url) {
        String extension = "";
        int i = url.lastIndexOf('.');
        int p = url.lastIndexOf('/');
        // The extension must follow the last slash and be at most four characters: "a/b.mp4" (dot
        // at 3, length 7, 9 > 7) gives "mp4", while "a/b.mpeg4" gives none.
        if (i != -1 && i > p && i + 2 + 4 > url.length()) {
            extension = url.substring(i + 1, url.length());
        }
        return extension;
    }

}
