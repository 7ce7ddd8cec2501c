/*
 * A single shared instance decodes pictures to previews on one background thread and keeps them in
 * an LruCache sized in kilobytes. loadImage tags the view with the path and serves a cache hit at
 * once. Otherwise it queues a decode whose result is cached and then posted to the main thread,
 * where the tag decides whether it is still wanted. ensureStarted creates cache and executor
 * lazily and release discards them, after which the next loadImage creates new ones.
 */
package com.welrovex.jdxk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.welrovex.jdxk.utils.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small previews of local pictures (the photo picker's folder covers) off the main thread
 * and keeps them in a memory cache until release(). A view recycled for another path while its
 * load runs is not overwritten.
 */
public class PhotoCacheManager {

    private static final int PREVIEW_SIZE = 240;

    private static PhotoCacheManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LruCache<String, Bitmap> cache;
    private ExecutorService executor;

    private PhotoCacheManager() {
    }

    public static synchronized PhotoCacheManager getInstance() {
        if (instance == null) {
            instance = new PhotoCacheManager();
        }
        return instance;
    }

    private void ensureStarted() {
        if (cache == null) {
            // The limit is one sixteenth of the maximum heap, in kilobytes; e.g. a 256 MB heap
            // gives 262144 / 16 = 16384 KB.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
            cache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Entry sizes are counted in KB to match the limit's unit.
                    return value.getByteCount() / 1024;
                }
            };
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void loadImage(final String path, final ImageView view) {
        if (path == null || view == null) {
            return;
        }
        ensureStarted();
        // The tag is set before the cache check, so a load still running for the view's previous
        // path finds a different tag and is dropped.
        view.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The task keeps this cache object, so a release() during the decode cannot leave it
        // reading a null field.
        final LruCache<String, Bitmap> target = cache;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path);
                if (bitmap == null) {
                    return;
                }
                target.put(path, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds-only pass reads the size without pixels; a file that yields no size gives no
        // preview.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = BitmapUtils.calcSampleSize(options.outWidth, options.outHeight, PREVIEW_SIZE, PREVIEW_SIZE * PREVIEW_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Drops every cached preview and stops loads not yet begun.
     */
    public synchronized void release() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }
    }
}
