/*
 * Loads images into ImageViews from a memory cache, a file on disk or an HTTP download, with view
 * updates on the main thread and loading on a two-thread pool. fetchImage, which must run on the
 * main thread, shows a cached bitmap or a placeholder, then joins or creates an ImageLoader that
 * is registered in loaders and set as the view's tag. A LoadTask reads the disk file or downloads
 * and saves it, decodes a downsampled bitmap, and posts back through mainHandler to fill the
 * memory cache and the waiting views. Loader and cache entries are keyed by the caller's key plus
 * a suffix, 0 for hasTip and 1 otherwise; on disk, hasTip picks imageDir or thumbDir instead.
 */
package com.welrovex.jdxk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CacheBitmap;
import com.welrovex.jdxk.bean.ImageLoader;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.netease.nimlib.sdk.NIMClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageFetcher2 {
    private static ImageFetcher2 instance = null;
    /**
     * Loads in progress, keyed like the cache. It is read and changed by fetchImage, which checks
     * that it runs on the main thread, and by runnables posted to mainHandler, so pool threads
     * never touch it directly.
     */
    private HashMap<String, ImageLoader> loaders;
    private ExecutorService executor = null;
    private LruCache<String, CacheBitmap> bitmapCache;
    private Handler mainHandler = new Handler();
    /**
     * Disk copies: hasTip images go to imageDir, others to thumbDir; both stay null if the app
     * files directory doesn't exist.
     */
    private File thumbDir;
    private File imageDir;
    /**
     * Target and minimum sizes in pixels that computeScale uses for images loaded with hasTip
     * false.
     */
    private int imageWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_width);
    private int imageMinWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_min_width);

    private ImageFetcher2() {
        loaders = new HashMap<String, ImageLoader>();
        mainHandler = MyApplication.getMainHandler();
        // Only thumbDir is created here; imageDir is used as it is.
        if (MyApplication.getInstance().getApplication().getFilesDir().exists()) {
            thumbDir = new File(NIMClient.getSdkStorageDirPath(), "thumb");
            imageDir = new File(NIMClient.getSdkStorageDirPath(), "image");
            if (!thumbDir.exists()) {
                thumbDir.mkdir();
            }
        }
        //使用最大可用内存值的1/16作为缓存的大小。
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // maxMemory is in bytes and sizeOf reports bytes, so the limit is a byte count: with 256
        // MB available the cache holds up to 16 MB.
        int cacheSize = maxMemory / 16;
        bitmapCache = new LruCache<String, CacheBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, CacheBitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, CacheBitmap value) {
                // 在每次存入缓存的时候调用
                // 返回图片大小
                if (value != null && value.bitmap != null) {
                    // Bytes held by the pixels: a 1000x800 ARGB_8888 bitmap has 4000-byte rows, so
                    // it counts as 3,200,000.
                    return value.bitmap.getRowBytes() * value.bitmap.getHeight();
                }
                // Entries without a bitmap cost nothing against the limit.
                return 0;
            }
        };
    }

    /**
     * synchronized so that concurrent first calls can't build two instances.
     */
    public synchronized static ImageFetcher2 getInstance() {
        if (instance == null) {
            instance = new ImageFetcher2();
        }
        return instance;
    }

    /**
     * Built on first use. Runnables given to execute enter the queue as they are, so once both
     * threads are busy the PriorityBlockingQueue orders the waiting LoadTasks by compareTo, newest
     * first. The 10 is only the queue's initial capacity; the queue is unbounded, so nothing is
     * rejected for being full.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ExecutorService.class) {
                if (executor == null) {
                    BlockingQueue queue = new PriorityBlockingQueue(10);
                    int maxThreadNum = 2;
                    executor = new ThreadPoolExecutor(maxThreadNum, maxThreadNum, 0, TimeUnit.MILLISECONDS, queue);
                }
            }
        }
        return executor;
    }

    /**
     * Detaches the view from the load. The loader is forgotten only when cancelView returns true;
     * its task still runs, and when it finishes it removes whatever loader is then registered
     * under the key.
     */
    private void cancelLoad(ImageLoader item, ImageView view) {
        if (item.cancelView(view)) {
            loaders.remove(item.getKey());
        }
    }

    /**
     * key names the cache entry, the loader and the disk file, while url is where the image is
     * downloaded from. width is the requested decode width, with 0 meaning the 800 default, and
     * rdDefultId is a placeholder drawable, with 0 meaning plain white. Throws unless called on
     * the main thread; a null view does nothing.
     */
    public void fetchImage(final ImageView view, final String key, final String url, final boolean hasTip, int width, int rdDefultId) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Exception("method fetchImage should run on main thread");
        }
        if (view != null) {
            ImageLoader oldLoader = (ImageLoader) view.getTag();
            // No url: stop any pending load for this view, clear its tag and show the placeholder
            // if one is given.
            if (TextUtils.isEmpty(url)) {
                if (oldLoader != null) {
                    cancelLoad(oldLoader, view);
                }
                view.setTag(null);
                if (rdDefultId != 0) {
                    view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), rdDefultId));
                }
                return;
            }
            // The view's loader already matches url, so the load in progress will fill the view.
            if (oldLoader != null && oldLoader.checkKey(url, false)) {
                return;
            } else {
                if (oldLoader != null) {
                    cancelLoad(oldLoader, view);
                }
            }
            // getCache checks url only for emptiness; the lookup itself uses key and hasTip.
            CacheBitmap bitmap = getCache(url, key, hasTip);
            if (bitmap != null && bitmap.bitmap != null) {
                view.setImageBitmap(bitmap.bitmap);
                // The cached copy is enough when it was stored for the same width, or for one at
                // least as large as a nonzero request: a copy cached at 300 serves 200 or 300,
                // while 0 or 400 starts a reload.
                if (width == bitmap.width) {
                    view.setTag(null);
                    return;
                } else if (width != 0 && width <= bitmap.width) {
                    view.setTag(null);
                    return;
                }
            }
            ImageLoader loader;
            // A load for the same key and hasTip is already running, so the view joins it instead
            // of starting a second download; views with different urls under the same key share
            // that one result.
            if (loaders.containsKey(key + "" + (hasTip ? 0 : 1))) {
                loader = loaders.get(key + "" + (hasTip ? 0 : 1));
                loader.addView(view);
                view.setTag(loader);
            } else {
                // Only a new loader queues a LoadTask, and the task carries this call's width.
                loader = new ImageLoader(url, false);
                loaders.put(key + "" + (hasTip ? 0 : 1), loader);
                loader.addView(view);
                view.setTag(loader);
                getExecutor().execute(new LoadTask(url, width, key, hasTip));
            }
        }
        // Reached only when a load was joined or queued; the placeholder replaces any cached
        // bitmap set above until the task posts its result.
        if (view != null) {
            if (rdDefultId != 0) {
                view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), rdDefultId));
            } else {
                view.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
            }
        }
    }

    /**
     * The entry is keyed by key plus the hasTip suffix, so a later bitmap under the same key
     * overwrites it.
     */
    private synchronized void putCache(String md5key, String key, boolean hasTip, CacheBitmap bModel) {
        bitmapCache.put(key + "" + (hasTip ? 0 : 1), bModel);
    }

    /**
     * Returns null for an empty md5key without looking at the cache; otherwise looks up key plus
     * the hasTip suffix.
     */
    private synchronized CacheBitmap getCache(String md5key, String key, boolean hasTip) {
        if (!CommonUtils.isEmpty(md5key)) {
            CacheBitmap bModel = bitmapCache.get(key + "" + (hasTip ? 0 : 1));
            if (bModel != null) {
                return bModel;
            }
        }
        return null;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes downsampled
     * for the requested width, 800 when width is 0. For hasTip false the result is rescaled by
     * computeScale from the sampled size that the second pass leaves in opts. Any exception gives
     * null.
     */
    private Bitmap decodeLocal(int width, String filepath, boolean hasTip) {
        Bitmap bitmap = null;
        if (!CommonUtils.isEmpty(filepath)) {
            Bitmap temp = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                temp = BitmapFactory.decodeFile(filepath, opts);
                opts.inSampleSize = BitmapUtils.calcSampleSize(opts.outWidth, opts.outHeight, (width == 0 ? 800 : width), -1);
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                temp = BitmapFactory.decodeFile(filepath, opts);
                if (!hasTip) {
                    temp = BitmapUtils.scaleBitmap(temp, computeScale(opts.outWidth, opts.outHeight), true);
                }
                bitmap = temp;
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Files are named by key alone, and hasTip picks the directory.
     */
    private File getCacheFile(String key, boolean hasTip) {
        File file = null;
        if (hasTip) {
            file = new File(imageDir, key);
        } else {
            file = new File(thumbDir, key);
        }
        return file;
    }

    /**
     * Runs on a pool thread. Returns the local copy when it decodes; otherwise downloads, saves
     * and decodes the bytes, and returns null when any step throws.
     */
    private Bitmap downloadBitmap(String url, int width, String key, boolean hasTip) {
        Bitmap bitmap = null;
        File file = getCacheFile(key, hasTip);
        if (file != null) {
            bitmap = decodeLocal(width, file.getAbsolutePath(), hasTip);
            if (bitmap == null) {
                URL myFileUrl = null;
                InputStream is = null;
                try {
                    myFileUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    // Bounds how long a stalled server can hold one of the two pool threads: 3 s
                    // to connect, 5 s per read.
                    conn.setConnectTimeout(3 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    is = conn.getInputStream();
                    byte[] data = CommonUtils.readStream(is);
                    if (data != null) {
                        FileOutputStream fops = null;
                        try {
                            // Overwrites any earlier file for the key; a failed write is only
                            // logged, and the bytes are still decoded below.
                            fops = new FileOutputStream(file);
                            fops.write(data);
                        } catch (FileNotFoundException fe) {
                            fe.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fops != null) {
                                try {
                                    fops.flush();
                                    fops.close();
                                } catch (IOException fe2) {
                                    fe2.printStackTrace();
                                }
                            }
                        }
                        Bitmap temp = null;
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        // Same two-pass decode as decodeLocal, but from the downloaded bytes.
                        temp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        opts.inSampleSize = BitmapUtils.calcSampleSize(opts.outWidth, opts.outHeight, (width == 0 ? 800 : width), -1);
                        opts.inJustDecodeBounds = false;
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        temp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        if (!hasTip) {
                            temp = BitmapUtils.scaleBitmap(temp, computeScale(opts.outWidth, opts.outHeight), true);
                        }
                        bitmap = temp;
                    }
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            Bitmap temp = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            temp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            opts.inSampleSize = BitmapUtils.calcSampleSize(opts.outWidth, opts.outHeight, 150, -1);
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            temp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (temp != null) {
                if (!hasTip) {
                    temp = BitmapUtils.scaleBitmap(temp, computeScale(opts.outWidth, opts.outHeight), false);
                }
            }
            int rotation = BitmapUtils.readRotationDegrees(file.getAbsolutePath());
            if (rotation != 0) {
                temp = BitmapUtils.rotateBitmap(temp, rotation, true);
            }
            bitmap = temp;
        }
        return bitmap;
    }

    // Scale so the longer side fits imageWidth, but the shorter side stays at least imageMinWidth
    private float computeScale(int width, int height) {
        // For example, with imageWidth 200 and imageMinWidth 80, a 1000x300 image would shrink to
        // 60 rows at 200/1000, below 80, so the scale becomes 80/300, about 0.267, giving roughly
        // 267x80; a 1000x500 image uses 0.2. A square image takes the portrait branch.
        float scale;
        if (width > height) {
            if ((float) imageWidth / width * height < imageMinWidth) {
                scale = (float) imageMinWidth / height;
            } else {
                scale = (float) imageWidth / width;
            }
        } else {
            scale = (float) imageWidth / height;
            if (width * scale < imageMinWidth) {
                scale = (float) imageMinWidth / width;
            }
        }
        return scale;
    }

    /**
     * Queued work for one key, whose url, width and hasTip come from the fetchImage call that
     * created the loader. Tasks are ordered by creation time, so the pool's queue serves the
     * latest requests first.
     */
    class LoadTask implements Comparable, Runnable {
        private String url;
        private long timestamp;
        private int width;
        private String cacheKey;
        private Bitmap bitmap;
        private boolean hasTip;

        public LoadTask(String url, int width, String cacheKey, boolean hasTip) {
            super();
            this.url = url;
            this.width = width;
            this.cacheKey = cacheKey;
            timestamp = System.currentTimeMillis();
            this.hasTip = hasTip;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public void run() {
            if (!CommonUtils.isEmpty(url)) {
                bitmap = downloadBitmap(url, width, cacheKey, hasTip);
                if (bitmap == null) {
                    // On failure the loader is removed and its views released through mainHandler,
                    // without any bitmap being set.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader loader = loaders.remove(cacheKey + "" + (hasTip ? 0 : 1));
                            if (loader != null) {
                                loader.releaseViews();
                            }
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache entry records the requested width, which fetchImage later
                        // compares against; views are filled only from the loader registered when
                        // this runnable runs.
                        putCache(url, cacheKey, hasTip, new CacheBitmap(bitmap, width, false));
                        ImageLoader loader = loaders.remove(cacheKey + "" + (hasTip ? 0 : 1));
                        if (loader != null) {
                            for (ImageView view : loader.getViews()) {
                                if (view != null) {
                                    if (bitmap != null) {
                                        view.setImageBitmap(bitmap);
                                    }
                                }
                            }
                            // Drops the loader's view references once the views show the bitmap.
                            loader.clearViews();
                        }
                    }
                });
            }
        }

        /**
         * A later timestamp gives -1, so newer tasks sort first; equal timestamps give 0.
         */
        public int compareTimestamp(LoadTask node) {
            int result = 0;
            if (timestamp > node.getTimestamp()
                    ) {
                result = -1;
            } else if (timestamp < node.getTimestamp()
                    ) {
                result = 1;
            }
            return result;
        }

        @Override
        public int compareTo(Object o) {
            // Only LoadTasks are given to this executor, so the cast holds for every queued item.
            return compareTimestamp((LoadTask) o);
        }
    }
}
