/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-loader 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.loader.shareutil;

import android.content.Context;

import java.io.File;

public class SharePatchFileUtil {
    /** The folder that patch files are kept in, inside the app's own files. */
    public static File getPatchDirectory(Context context) {
        return new File(context.getFilesDir(), "tinker");
    }
}
