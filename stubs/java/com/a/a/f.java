/*
 * Stand-in for a video proxy-cache library (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; it runs no proxy: a video already in the cache folder is
 * played from there, any other is played from its own address.
 */
package com.a.a;

import android.content.Context;
import android.net.Uri;

import com.a.a.a.c_2;

import java.io.File;

/** The video cache: answers the address a video is to be played from. */
public class f {
    private final File cacheRoot;
    private final c_2 fileNameGenerator;
    private final long maxCacheSize;
    private boolean shutDown;

    private f(File cacheRoot, c_2 fileNameGenerator, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        this.maxCacheSize = maxCacheSize;
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.a(url));
    }

    /** The address to play url from: its cache file when it is there, else url itself. */
    public String a(String url) {
        if (!shutDown && b(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        return url;
    }

    /** Whether url is in the cache. */
    public boolean b(String url) {
        File file = cacheFile(url);
        return file.isFile() && file.length() > 0;
    }

    /** Stops the cache. */
    public void a() {
        shutDown = true;
    }

    /** Builds the cache: the file names, the folder and the largest size it may take. */
    public static class a_2 {
        private final Context context;
        private c_2 fileNameGenerator;
        private File cacheRoot;
        private long maxCacheSize = 512L * 1024 * 1024;

        public a_2(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public a_2 a(c_2 generator) {
            fileNameGenerator = generator;
            return this;
        }

        public a_2 a(File folder) {
            cacheRoot = folder;
            return this;
        }

        public a_2 a(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public f a() {
            File root = cacheRoot != null ? cacheRoot : new File(context.getCacheDir(), "video-cache");
            c_2 generator = fileNameGenerator != null ? fileNameGenerator : new c_2() {
                @Override
                public String a(String url) {
                    return Integer.toHexString(url.hashCode());
                }
            };
            return new f(root, generator, maxCacheSize);
        }
    }
}
