/*
 * Loads images into ImageViews from the main thread. fetchImage checks the view's tag and the
 * memory cache, then either joins a pending ImageLoader for the same url and quality or queues an
 * ImageTask on a two-thread pool. Each task runs downloadAndDecode under decodeLock: it reuses a
 * per-item file on disk, downloads over HTTP when that file is absent, or decodes a plain local
 * path. It then posts back through handler to fill every view attached to the loader and to notify
 * listeners. pendingLoaders and the view tags are changed only from fetchImage, which insists on
 * the main thread, and from runnables posted through handler.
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
import com.welrovex.jdxk.bean.CacheBitmap;
import com.welrovex.jdxk.bean.ImageLoader;
import com.welrovex.jdxk.listener.ProgressUpdateListener;
import com.welrovex.jdxk.listener.VolumeListener;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.HttpUtils;
import com.felipecsl.gifimageview.library.GifImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片缓存
 */
public class ImageCache {
    /**
     * Keys are md5 hashes of the url plus the "0"/"1" quality suffix, and the limit is counted in
     * bytes through sizeOf, not in entries.
     */
    private LruCache<String, CacheBitmap> memoryCache;
    private static ImageCache imageCache = null;

    /**
     * Built without a Looper argument, so it binds to the thread that first constructs the
     * singleton. Decode results and download progress are posted to that thread.
     */
    private Handler handler = new Handler();
    private ExecutorService executor = null;
    /**
     * Makes the two pool threads run downloadAndDecode one at a time, so one request is
     * downloading or decoding at any moment.
     */
    private final Object decodeLock = new Object();

    //批量加载一张图片
    private HashMap<String, ImageLoader> pendingLoaders = new HashMap<String, ImageLoader>();

    /**
     * Each http url handed to downloadAndDecode is appended here, repeats included. It is written
     * from pool threads while decodeLock is held.
     */
    private ArrayList<String> loadedKeys;

    private ImageCache() {
        // The byte budget is one eighth of the heap limit. For example, a 64 MB maxMemory gives an
        // 8,388,608-byte cache.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        loadedKeys = new ArrayList<>();
        memoryCache = new LruCache<String, CacheBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, CacheBitmap value) {
                // An entry's weight is its bitmap's pixel storage. A 1000x800 ARGB_8888 bitmap has
                // 4000 row bytes, so it weighs 3,200,000.
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, CacheBitmap value) {
                // Entries with no bitmap weigh 0, so they never push other entries out.
                if (null != value && null != value.bitmap) {
                    return value.bitmap.getRowBytes() * value.bitmap.getHeight();
                }
                return 0;
            }
        };
    }

    //单例
    public static synchronized ImageCache getInstance() {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }

    /**
     * Creates the pool lazily with double-checked locking on the ExecutorService class object.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ExecutorService.class) {
                if (executor == null) {
                    // 10 is only the initial capacity, because a PriorityBlockingQueue grows
                    // without bound. The pool therefore never rejects work, and the 2-thread
                    // maximum is never exceeded.
                    PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<>(10);
                    // Two core threads with no keep-alive. Until both threads exist, execute hands
                    // a task straight to a new thread. After that, tasks wait in the priority
                    // queue ordered by ImageTask.compareTo.
                    executor = new ThreadPoolExecutor(
                            2,
                            2,
                            0,
                            TimeUnit.MILLISECONDS,
                            queue);
                }
            }
        }
        return executor;
    }

    public void fetchImage(final ImageView image, String url, int reqSize, int defaultImage, final long bizId, final long itemInfo, final ProgressUpdateListener listener) throws Exception {
        // Calling off the main thread still fires listener.onStart before the exception, so a
        // caller's spinner sees a start event.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (listener != null) {
                listener.onStart();
            }
            throw new Exception(
                    "method fetchImage should run on main thread");
        }

        if (image != null) {
            // A view's tag holds the ImageLoader it is waiting on, or null, or the empty-key
            // loader set after a load finishes.
            ImageLoader oldLoader = (ImageLoader) image.getTag();
            // An empty url releases the view from any pending load and shows the default image
            // (when it is non-zero), then returns without queuing work.
            if (TextUtils.isEmpty(url)) {
                if (oldLoader != null) {
                    detachLoader(oldLoader, image, false);
                }
                image.setTag(null);
                if (defaultImage != 0) {
                    image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultImage));
                }
                if (listener != null) {
                    listener.onStart();
                }
                return;
            } else {
                if (oldLoader != null) {
                    // The same url is already pending for this view, so nothing new is queued.
                    if (oldLoader.checkKey(url, false)) {
                        if (listener != null)
                            listener.onStart();
                        return;
                    } else {
                        // The view is switching to another url, so it leaves its old loader first;
                        // otherwise the old result would later overwrite this view.
                        detachLoader(oldLoader, image, false);
                    }
                }
                CacheBitmap cacheBitmap = getCache(url, false);
                if (cacheBitmap != null && cacheBitmap.bitmap != null) {
                    //setImageBitmap
                    image.setImageBitmap(cacheBitmap.bitmap);
                    if (listener != null) {
                        listener.onStop();
                    }
                    // The cached bitmap is enough when its width equals reqSize or covers a
                    // non-zero reqSize. For example, reqSize 200 with a cached width 400 returns
                    // here, but reqSize 600 falls through to a fresh load.
                    if (reqSize == cacheBitmap.width ||
                            (reqSize != 0 && reqSize <= cacheBitmap.width)) {
                        image.setTag(null);
                        return;
                    }
                }

                // Requests for one url and quality share one loader and one task, and later views
                // and listeners just attach to it.
                if (pendingLoaders.containsKey(url + qualityKey(false))) {
                    ImageLoader imageLoader = pendingLoaders.get(url + qualityKey(false));
                    imageLoader.addView(image);
                    imageLoader.addListener(listener);
                    image.setTag(imageLoader);
                } else {
                    ImageLoader imageLoader = new ImageLoader(url, false);
                    pendingLoaders.put(url + qualityKey(false), imageLoader);
                    imageLoader.addView(image);
                    image.setTag(imageLoader);
                    // Only the first request's listener travels with the task. Listeners of joined
                    // requests are reached through the loader.
                    ImageTask task = new ImageTask(url, reqSize, false, bizId, itemInfo, listener);
                    getExecutor().execute(task);
                }
            }
        }
        try {
            // -1 leaves the view's current drawable untouched, 0 shows plain white, and any other
            // value is used as a drawable resource id.
            if (defaultImage != -1) {
                if (defaultImage != 0) {
                    image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultImage));
                } else {
                    image.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One queued load. Its Comparable order makes the pool start newer requests before older ones.
     */
    class ImageTask implements Comparable, Runnable {
        private String url;
        private int reqSize;
        private boolean highQuality;
        /**
         * Taken at construction; it sets the task's place in the priority queue.
         */
        private long startTime;
        /**
         * Written on a pool thread, then read inside the runnable posted to handler.
         */
        private CacheBitmap result;
        private long bizId;
        private long itemId;
        private ProgressUpdateListener listener;

        public ImageTask(String url, int reqSize, boolean highQuality, long bizId, long itemId, ProgressUpdateListener listener) {
            this.url = url;
            this.reqSize = reqSize;
            this.highQuality = highQuality;
            this.startTime = System.currentTimeMillis();
            this.bizId = bizId;
            this.itemId = itemId;
            this.listener = listener;
        }

        public long getStartTime() {
            return startTime;
        }

        @Override
        public void run() {
            if (!CommonUtils.isEmpty(url)) {
                synchronized (decodeLock) {
                    // The lock makes the two workers download and decode one after another, not at
                    // the same time.
                    result = downloadAndDecode(url, reqSize, highQuality, bizId, listener);
                }
                // Views, loaders and listeners are updated on handler's thread, not on the pool
                // thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        putCache(url, highQuality, new CacheBitmap(result.bitmap, reqSize, highQuality));
                        // Removing the loader ends sharing for this key, so a later fetchImage for
                        // the url starts a new task.
                        ImageLoader oldLoader = pendingLoaders.remove(url
                                + qualityKey(highQuality));
                        if (oldLoader != null) {
                            // Each joined listener gets onStop once, whatever the number of views.
                            for (ProgressUpdateListener progressUpdateListener : oldLoader.getmListeners()) {
                                if (progressUpdateListener != null) {
                                    progressUpdateListener.onStop();
                                }
                            }
                            for (ImageView image : oldLoader.getViews()) {
                                if (image != null) {
                                    // A GIF is shown from its file, not from a bitmap, and only
                                    // when the view is a GifImageView. It is registered under
                                    // bizId_itemId with GifAnimationManager.
                                    if (result.ifGif && image instanceof GifImageView) {
                                        if (listener != null) {
                                            listener.onStop();
                                        }
                                        try {
                                            ((GifImageView) image).setFile(result.file);
                                            GifAnimationManager.getInstance().addGifView(bizId + "_" + itemId, (GifImageView) image);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (result.bitmap != null) {
                                        if (listener != null) {
                                            listener.onStop();
                                        }
                                        try {
                                            image.setImageBitmap(result.bitmap);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onStart();
                                        }
                                    }
                                }
                                // Gives the view a fresh loader with an empty key, so it no longer
                                // points at the finished loader.
                                image.setTag(new ImageLoader("", false));
                            }
                            // Clearing the loader's views and listeners drops its references to
                            // them now that the loader is out of pendingLoaders.
                            oldLoader.clearViews();
                            oldLoader.clearListeners();
                        } else {
                            // The loader was detached before the result arrived, so no view is
                            // updated and only the task's listener hears onStart.
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    }

                });
            }
        }

        @Override
        public int compareTo(Object o) {
            return this.compareWith((ImageTask) o);
        }

        public int compareWith(ImageTask that) {
            // A later startTime compares as smaller and so comes out of the queue first. For
            // example, a task started at 1500 against one started at 1000 returns -1 and runs
            // first. A null argument also sorts this task first.
            if (that == null
                    || this.startTime > that.getStartTime()) {
                return -1;
            } else if (this.startTime < that.getStartTime()) {
                return 1;
            }
            return 0;
        }
    }

    private void detachLoader(ImageLoader loader, ImageView view, boolean head) {
        // Acts only on loaders whose isHead flag matches the requested quality. fetchImage always
        // passes false.
        if (loader.isHead != head)
            return;
        // When cancelView returns true, the key leaves pendingLoaders. The task still runs, but
        // its result finds no loader.
        if (loader.cancelView(view)) {
            pendingLoaders.remove(loader.getKey());
        }
    }

    // Loaded bitmaps are not put into the memory cache.
    private synchronized void putCache(String key, boolean highQuality, CacheBitmap bitmap) {
    }

    private synchronized CacheBitmap getCache(String key, boolean highQuality) {
        CacheBitmap bitmap = null;
        if (!CommonUtils.isEmpty(key)) {
            // The lookup key has the same md5(url + quality suffix) form used for memoryCache
            // keys.
            key = CommonUtils.md5(key + qualityKey(highQuality));
            bitmap = memoryCache.get(key);
            // An entry whose isHead differs from the requested quality is treated as a miss.
            if (bitmap != null && bitmap.isHead != highQuality) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    public synchronized void clearMemory() {
        memoryCache.evictAll();
    }

    /**
     * Returns the byte read, -1 at end of stream, or 0 when the read throws.
     */
    protected int readByte(BufferedInputStream stream) {
        int ch = 0;
        try {
            ch = stream.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ch;
    }

    /**
     * Fills writeToBitmap from a file already on disk. It returns that same object, and on an
     * empty path it returns it untouched.
     */
    private CacheBitmap decodeLocal(CacheBitmap writeToBitmap, String filePath, int reqSize, boolean highQuality) {

        // True when the path is empty. In that case nothing is read and writeToBitmap comes back
        // as given.
        boolean isNetExist = CommonUtils.isEmpty(filePath);
        CacheBitmap bitmap = null;
        try {
            if (!isNetExist) {
                bitmap = writeToBitmap;
                // A missing file throws here. The catch then returns writeToBitmap with no bitmap,
                // which lets downloadAndDecode fetch the image over the network.
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(filePath));
                String result = "";
                // Reads the first six bytes as chars. A file with fewer bytes yields -1 cast to a
                // char for the missing positions.
                for (int i = 0; i < 6; i++) {
                    result += (char) readByte(is);
                }
                String gifHead = result;
                try {
                    is.close();
                } catch (Exception e) {
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this fills only outWidth, outHeight and
                // outMimeType, and it stores null in bitmap.
                writeToBitmap.bitmap = BitmapFactory.decodeFile(filePath, options);
                // A reqSize of 0 uses 800 as the target size for the sample-size calculation.
                options.inSampleSize = BitmapUtils.calcSampleSizeCapped(
                        options.outWidth, options.outHeight, reqSize == 0 ? 800 : reqSize, -1);

                // The file counts as a GIF when either the decoder's MIME type or the six-byte
                // header says so. GIFs are not decoded into a bitmap, so bitmap stays null.
                if ((options.outMimeType != null && options.outMimeType
                        .equals("image/gif")) ||
                        (gifHead != null && gifHead.contains("GIF"))) {
                    options.inJustDecodeBounds = false;
                    writeToBitmap.ifGif = true;
                } else {
                    writeToBitmap.ifGif = false;
                    options.inJustDecodeBounds = false;
                    if (!highQuality) {
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    }
                    writeToBitmap.bitmap = BitmapFactory.decodeFile(filePath, options);
                    // A file that exists but does not decode is deleted. Because the file is gone,
                    // the caller's bitmap-null and file-missing test passes and the image is
                    // downloaded again.
                    if (null == writeToBitmap.bitmap) {
                        File tmp = new File(filePath);
                        tmp.delete();
                    }
                }
            } else {
                bitmap = writeToBitmap;
            }
        } catch (Exception e) {
            // Any failure deletes the file at filePath, so the next request for it will download a
            // fresh copy.
            e.printStackTrace();
            File tmp = new File(filePath);
            tmp.delete();
        }
        return bitmap;
    }

    /**
     * Callers hold decodeLock, so the two workers decode one at a time without holding the
     * instance monitor used by getCache, putCache and clearMemory.
     */
    private CacheBitmap downloadAndDecode(String filePath,
                                                       int reqSize, boolean highQuality, long oid, ProgressUpdateListener listener) {

        // One CacheBitmap object is filled along every path and returned. On failure it comes back
        // with a null bitmap rather than null.
        CacheBitmap bitmap = new CacheBitmap(null, 0, false);
        CacheBitmap writeToBitmap = bitmap;

        // http urls go through the on-disk file for oid; any other string is decoded as a local
        // file path.
        boolean isNetExist = CommonUtils.isHttpUrl(filePath);
        if (isNetExist) {
            File imgFile = FileUtils.getImageFile(oid, filePath);
            loadedKeys.add(filePath);
            // The disk copy is tried first. A GIF file left on disk comes back with a null bitmap
            // but an existing file, so the download below is skipped.
            writeToBitmap = decodeLocal(writeToBitmap, imgFile.getAbsolutePath(), reqSize, highQuality);
            writeToBitmap.file = imgFile;
            if (writeToBitmap.bitmap == null && !imgFile.exists()) {
                InputStream is = null;
                try {
                    URL url = new URL(filePath);
                    HttpURLConnection httpUrl = (HttpURLConnection) url.openConnection();
                    //设置连接超时毫秒
                    httpUrl.setConnectTimeout(3000);
                    //读取超时毫秒
                    httpUrl.setReadTimeout(5000);
                    is = httpUrl.getInputStream();
                    // Header lookup uses the exact key "Content-Type". Its value list is matched
                    // through its toString form, for example "[image/gif]".
                    Map<String, List<String>> map = httpUrl.getHeaderFields();
                    byte[] data = null;
                    // Each progress value is posted to handler, so listener.onProgress runs on
                    // that thread, not on the pool thread.
                    data = CommonUtils.readStreamBuffered(is, httpUrl.getContentLength(), new VolumeListener() {
                        @Override
                        public void onVolumeChanged(final float volume) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgress(volume);
                                    }
                                }
                            });
                        }
                    });
                    // GIF bytes are only saved to the file. No bitmap is decoded, and the view
                    // later plays the saved file.
                    if (data != null && map.get("Content-Type") != null && map.get("Content-Type").toString().contains("image/gif")) {
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(imgFile);
                            outputStream.write(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        writeToBitmap.ifGif = true;
                        writeToBitmap.file = imgFile;
                    } else if (data != null) {
                        FileOutputStream outputStream = null;
                        writeToBitmap.ifGif = false;
                        try {
                            outputStream = new FileOutputStream(
                                    imgFile);
                            outputStream.write(data);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Non-GIF bytes are saved first and then decoded from memory in two
                        // passes: bounds to pick inSampleSize, then the real decode.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length,
                                options);

                        // Calculate inSampleSize
                        options.inSampleSize = BitmapUtils
                                .calcSampleSizeCapped(options.outWidth,
                                        options.outHeight, (reqSize == 0 ? 800
                                                : reqSize), -1);
                        // Decode bitmap with inSampleSize set
                        options.inJustDecodeBounds = false;
                        if (!highQuality) {
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        }
                        writeToBitmap.bitmap = BitmapFactory.decodeByteArray(data, 0,
                                data.length, options);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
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
            // For local paths the GIF check relies only on outMimeType, without the six-byte
            // header check used in decodeLocal.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            writeToBitmap.bitmap = BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = BitmapUtils.calcSampleSizeCapped(
                    options.outWidth, options.outHeight, reqSize == 0 ? 800 : reqSize, -1);
            if ("image/gif".equals(options.outMimeType)) {
                options.inJustDecodeBounds = false;
                writeToBitmap.ifGif = true;
                writeToBitmap.file = new File(filePath);
            } else {
                writeToBitmap.ifGif = false;
                options.inJustDecodeBounds = false;
                if (!highQuality) {
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }
                writeToBitmap.bitmap = BitmapFactory.decodeFile(filePath, options);

                int degree = 0;
                // A non-zero value from readRotationDegrees rotates the decoded bitmap by that
                // many degrees.
                if ((degree = BitmapUtils.readRotationDegrees(filePath)) != 0) {
                    writeToBitmap.bitmap = BitmapUtils.rotateBitmap(writeToBitmap.bitmap, degree, true);
                }
            }
        }
        // High-quality results go through scaleHalf after decoding, whichever path produced the
        // bitmap.
        if (writeToBitmap.bitmap != null && highQuality) {
            writeToBitmap.bitmap = BitmapUtils.scaleHalf(writeToBitmap.bitmap);
        }
        return writeToBitmap;
    }


    /**
     * This suffix keeps low- and high-quality entries apart in pendingLoaders and the cache.
     */
    private String qualityKey(boolean highQuality) {
        return highQuality ? "1" : "0";
    }
}
