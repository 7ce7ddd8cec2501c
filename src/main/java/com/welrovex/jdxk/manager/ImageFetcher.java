/*
 * Loads images into ImageView widgets from HTTP URLs or local paths, with a memory cache, a disk
 * cache and a two-thread background pool. Requests must come in on the main thread through
 * fetchImage or fetchRecycledImage. These check the view's tag and the memory cache, then join an
 * existing ImageLoader for the same key or queue a new ImageLoadTask. The task decodes or
 * downloads the bitmap on a pool thread and posts the result through the handler, which fills the
 * cache and updates every view the loader collected. The loaders map, keyed by URL plus a
 * head/non-head suffix, is the state shared between request and completion.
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
import com.welrovex.jdxk.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 负责加载图片，进行图片缓存的管理
 */
public class ImageFetcher {
    /**
     * Lazily created singleton; see getInstance.
     */
    private static ImageFetcher instance = null;

    /**
     * 异步任务线程池
     */
    private ExecutorService executor;
    /**
     * Created in the constructor, so completions run on the looper of whichever thread first built
     * the singleton.
     */
    private Handler handler;

    /**
     * Keys are md5(url + keySuffix), so one URL cached as head and non-head gives two separate
     * entries.
     */
    private LruCache<String, CacheBitmap> memoryCache;
    /**
     * Stays null when the app files directory does not exist; getCacheFile then returns null and
     * downloads are not written to disk.
     */
    private File cacheDir;

    /**
     * Maps url + keySuffix to the loader currently fetching it; an entry is added when a task is
     * queued and removed when that task's result is posted.
     */
    private HashMap<String, ImageLoader> loaders;

    private ImageFetcher() {
        executor = null;
        handler = new Handler();
        loaders = new HashMap<>();

        // Disk cache root is "cached_list" under the app's internal files directory.
        File root = MyApplication.getInstance().getApplication().getFilesDir();
        if (root.exists()) {
            cacheDir = new File(root, "cached_list");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }

        // 建立内存缓存
        // Get the largest memory limit of our java process
        // to determine the max size of our memory cache.
        int     maxMemory  = (int) Runtime.getRuntime().maxMemory();
        // Calculate the total allocated memory for cache
        int     cacheSize  = maxMemory / 16;
        // Capacity is measured in bytes: a heap limit of 256 MB gives 256 / 16 = 16 MB of cached
        // bitmaps.
        memoryCache = new LruCache<String, CacheBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, CacheBitmap value) {
                // Delegates to bitmapSize so the cache charges each entry by its pixel memory, not
                // as one item.
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, CacheBitmap value) {
                if (value == null || value.bitmap == null)
                    return 0;
                // Row bytes times height is the pixel buffer size, e.g. a 400x300 ARGB_8888 bitmap
                // is 1600 * 300 = 480000 bytes; null entries count as 0.
                return value.bitmap.getRowBytes() * value.bitmap.getHeight();
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized ImageFetcher getInstance() {
        if (instance == null) {
            instance = new ImageFetcher();
        }

        return instance;
    }

    /**
     * The pool is built on first use, not in the constructor.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ExecutorService.class) {
                if (executor == null) {
                    // A priority queue ordered by ImageLoadTask.compareTo, so once both threads
                    // are busy the newest waiting task runs first; 10 is only the initial capacity
                    // and the queue grows as needed.
                    PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(10);
                    // Two threads fixed; the zero keep-alive has no effect because core and
                    // maximum sizes are equal.
                    executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, queue);
                }
            }
        }

        return executor;
    }

    /**
     * if the loader is working for the view, cancel it
     */
    private void cancelLoader(ImageLoader loader, ImageView view , boolean isHead) {
        // Only a loader of the same head/non-head mode is touched; when cancelView reports true
        // the loader is dropped from the map, so a later request for its key starts a new task.
        if (loader.isHead == isHead){
            if (loader.cancelView(view)) {
                loaders.remove(loader.getKey());
            }
        }
    }

    /**
     * fetch the specific picture for the imageview
     *
     * @throws Exception when not called on the main thread
     */
    public void fetchImage(ImageView view, String url, int width, int placeResId , boolean isHead) throws Exception {
        // The loaders map and view tags are used without locking, so this thread check is their
        // guard.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Exception("method fetchImage should run on main thread");
        }

        if (view != null) {
            ImageLoader loader = (ImageLoader)view.getTag();
            // An empty URL detaches the view from any loader, clears its tag and shows the
            // placeholder if one is given; the white fallback is not applied on this path.
            if (TextUtils.isEmpty(url)) {
                if (loader != null) {
                    cancelLoader(loader, view , isHead);
                }
                view.setTag(null);
                if (placeResId != 0) {
                    view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), placeResId));
                }
                return;
            }

            // the imageview is loading this image
            if (loader != null && loader.checkKey(url , isHead)) {
                return;
            }

            // the image loaded has not right size and the view is loading
            // other image, cancel the loader
            if (loader != null) {
                cancelLoader(loader, view , isHead);
            }

            // read from cache
            CacheBitmap bitmap = getCache(url , isHead);
            // A cached copy is shown at once even if it may be too small.
            if (bitmap != null && bitmap.bitmap != null) {
                view.setImageBitmap(bitmap.bitmap);

                // the bitmap is the wanted size, so completed
                if (width == bitmap.width || (width != 0 && width <= bitmap.width)) {
                    view.setTag(null);
                    return;
                }
            }

            // the image is loading, just set new task
            if (loaders.containsKey(url + keySuffix(isHead))) {
                loader = loaders.get(url + keySuffix(isHead));
                loader.addView(view);
                view.setTag(loader);
            } else { // otherwise create new loader and new loading task
                loader = new ImageLoader(url, isHead);
                loaders.put(url + keySuffix(isHead), loader);
                loader.addView(view);
                view.setTag(loader);
                // groupId -1 selects the shared disk cache in loadBitmap instead of a per-group
                // image file.
                getExecutor().execute(new ImageLoadTask(url, width, isHead,-1));
            }
        }

        // use default image as place holder
        if (placeResId != 0) {
            // Reached after a load was joined or queued; the placeholder stands until the posted
            // result replaces it.
            view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), placeResId));
        }else{
            view.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        }
    }

    /**
     * fetch the specific picture for a recycled imageview, only shown if the
     * view's recycle_image tag still matches the url
     *
     * @throws Exception when not called on the main thread
     */
    public void fetchRecycledImage(ImageView view, String url, int width, int placeResId , boolean isHead) throws Exception {
        // Same flow as fetchImage, except a cached bitmap is shown only while the view's
        // recycle_image tag still names this URL, and the queued task carries recycle = true for
        // the same check on completion.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Exception("method fetchImage should run on main thread");
        }

        if (view != null) {
            ImageLoader loader = (ImageLoader)view.getTag();
            if (TextUtils.isEmpty(url)) {
                if (loader != null) {
                    cancelLoader(loader, view , isHead);
                }
                view.setTag(null);
                if (placeResId != 0) {
                    view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), placeResId));
                }
                return;
            }

            // the imageview is loading this image
            if (loader != null && loader.checkKey(url , isHead)) {
                return;
            }

            // the image loaded has not right size and the view is loading
            // other image, cancel the loader
            if (loader != null) {
                cancelLoader(loader, view , isHead);
            }

            // read from cache
            CacheBitmap bitmap = getCache(url , isHead);
            if (bitmap != null && bitmap.bitmap != null) {
                String oldurl = (String) view.getTag(R.id.recycle_image);
                // The comparison ignores case; an empty or missing recycle_image tag means the
                // cached bitmap is not shown.
                if(!TextUtils.isEmpty(oldurl)&&url.equalsIgnoreCase(oldurl))
                    view.setImageBitmap(bitmap.bitmap);
                // the bitmap is the wanted size, so completed
                if (width == bitmap.width || (width != 0 && width <= bitmap.width)) {
                    view.setTag(null);
                    return;
                }
            }

            // the image is loading, just set new task
            if (loaders.containsKey(url + keySuffix(isHead))) {
                loader = loaders.get(url + keySuffix(isHead));
                loader.addView(view);
                view.setTag(loader);
            } else { // otherwise create new loader and new loading task
                loader = new ImageLoader(url, isHead);
                loaders.put(url + keySuffix(isHead), loader);
                loader.addView(view);
                view.setTag(loader);
                // The last argument makes the completion handler apply the recycle_image check to
                // each view.
                getExecutor().execute(new ImageLoadTask(url, width, isHead, -1 , true));
            }
        }

        // use default image as place holder
        if (placeResId != 0) {
            view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), placeResId));
        }else{
            view.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        }
    }


    /**
     * 获取图片缓存文件
     */
    private File getCacheFile(String url) {
        File file = null;
        // Files are spread over up to 20 subdirectories by URL hash, e.g. a hash of 123 gives 123
        // % 20 = 3 and directory "3", with the file named by the URL's md5.
        if (!CommonUtils.isEmpty(url) && cacheDir != null) {
            int hashCode = Math.abs(url.hashCode());
            hashCode %= 20;
            File dir = new File(cacheDir, String.valueOf(hashCode));
            if (!dir.exists()) {
                dir.mkdir();
            }
            file = new File(dir, CommonUtils.md5(url));
        }
        return file;
    }

    /**
     * put image in the cache
     */
    private synchronized void putCache(String key, boolean isHead, CacheBitmap bitmap) {
        // The CacheBitmap passed in records the requested width, not the decoded one, and that
        // width is what fetchImage compares against.
        memoryCache.put(CommonUtils.md5(key + keySuffix(isHead)), bitmap);
    }

    /**
     * get image from the cache
     */
    private synchronized CacheBitmap getCache(String key, boolean isHead) {
        // An empty key never hits, so callers treat it as a cache miss.
        if (CommonUtils.isEmpty(key)) {
            return null;
        }
        CacheBitmap bitmap = memoryCache.get(CommonUtils.md5(key + keySuffix(isHead)));
        // Besides the key suffix, the stored isHead flag must match the mode asked for, or the
        // entry is treated as absent.
        if (bitmap == null || bitmap.isHead != isHead) {
            return null;
        }
        return bitmap;
    }

    /**
     * clear the memory cache
     */
    public synchronized void clearCache() {
        // Clears only the memory cache; files on disk remain.
        memoryCache.evictAll();
    }
    /**
     * 解码本地图片
     */
    private Bitmap decodeSampled(String pathName, int width, boolean isHead) {
        // Returns null for an empty path, and also when the file is missing or cannot be decoded,
        // since any exception is swallowed.
        if (CommonUtils.isEmpty(pathName)) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, which the sample size is computed
            // from.
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(pathName, options);
            // 800 is the target size when the caller passes width 0.
            int sampleIn = 800;
            if (width != 0) {
                sampleIn = width;
            }
            options.inSampleSize = BitmapUtils.calcSampleSizeCapped(options.outWidth, options.outHeight, sampleIn, -1);
            options.inJustDecodeBounds = false;
            // Non-head images ask for 32-bit ARGB_8888 decoding; head images keep the decoder's
            // default.
            if (!isHead) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            bitmap = BitmapFactory.decodeFile(pathName, options);
        } catch (Exception e) {

        }

        return bitmap;
    }

    /**
     * load the bitmap from url (saving it locally) or from a local path
     */
    private Bitmap loadBitmap(String url, int width, boolean isHead,long groupId) {
        Bitmap bitmap = null;
        // HTTP URLs go through disk cache then network; anything else is decoded as a local file
        // path.
        boolean isHttpUrl = CommonUtils.isHttpUrl(url);
        if (isHttpUrl) {
            File file;
            // A groupId other than -1 reads and writes the per-group image file from FileUtils
            // instead of the shared cache file.
            if(groupId != -1){
                file = FileUtils.getImageFile(groupId, url);
            }else{
                file = getCacheFile(url);
            }

            if (file != null && file.getAbsolutePath() != null) {
                // The disk copy is tried first; a null result leads to a download.
                bitmap = decodeSampled(file.getAbsolutePath(), width, isHead);
            }
            if (bitmap == null) {
                InputStream inputStream = null;
                try {
                    URL MyURL = new URL(url);
                    HttpURLConnection httpConnection = (HttpURLConnection) MyURL.openConnection();
                    // Connect timeout 3 s and read timeout 5 s; a failure in either is caught
                    // below and leaves the bitmap null.
                    httpConnection.setConnectTimeout(3000);
                    httpConnection.setReadTimeout(5000);
                    inputStream = httpConnection.getInputStream();
                    // The whole body is held in memory so it can be written to disk and then
                    // decoded twice from the same bytes.
                    byte[] data = CommonUtils.readStream(inputStream);
                    if (data != null) {
                        // write to file first
                        FileOutputStream fileOutputStream = null;
                        try {
                            // A failed write is only logged; decoding from the downloaded bytes
                            // still goes ahead.
                            fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Same bounds-then-sample decode as decodeSampled, applied to the
                        // downloaded bytes.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        int sampleIn = 800;
                        if (width != 0) {
                            sampleIn = width;
                        }
                        options.inSampleSize = BitmapUtils.calcSampleSizeCapped(options.outWidth, options.outHeight,
                                sampleIn, -1);
                        options.inJustDecodeBounds = false;
                        if (!isHead) {
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        }
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Local paths are not copied to the disk cache; each load decodes the file again.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(url, options);
            int sampleIn = 800;
            if (width != 0) {
                sampleIn = width;
            }
            options.inSampleSize = BitmapUtils.calcSampleSizeCapped(options.outWidth, options.outHeight, sampleIn, -1);
            options.inJustDecodeBounds = false;
            if (!isHead) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            bitmap = BitmapFactory.decodeFile(url, options);
            // Only local files are rotated by the degrees BitmapUtils reads from them; downloaded
            // and disk-cached images are used as decoded.
            int degree = BitmapUtils.readRotationDegrees(url);
            if (degree != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
            }
        }
        // Head images are halved again after decoding on every path, so their final size is below
        // the sampled one.
        if (bitmap != null && isHead){
            bitmap = BitmapUtils.scaleHalf(bitmap);
        }
        return bitmap;
    }

    /**
     * The suffix keeps the head and non-head loads of one URL apart in the loaders map and the
     * memory cache.
     */
    private String keySuffix(boolean isHead) {
        return isHead ? "1" : "0";
    }

    /**
     * the task used to load image in the thread
     */
    class ImageLoadTask implements Comparable, Runnable {
        private String  url;
        private int     width;
        /**
         * Set at construction and used only for queue ordering.
         */
        private long    createTime;
        private Bitmap  bitmap;
        private boolean isHead;
        /**
         * -1 means the shared disk cache; any other value picks the per-group image file.
         */
        private long    groupId;
        /**
         * True only for tasks from fetchRecycledImage; the one-line constructor leaves it false.
         */
        private boolean recycle;

        public long getCreateTime() {
            return createTime;
        }

        /**
         * Used by fetchImage; recycle stays false.
         */
        public ImageLoadTask(String url, int width , boolean isHead,long groupId) {
            this.url = url;
            this.width = width;
            this.isHead = isHead;
            this.createTime = System.currentTimeMillis();
            this.groupId = groupId;
        }

        public ImageLoadTask(String url, int width, boolean isHead, long groupId, boolean recycle) {
            this.url = url;
            this.width = width;
            this.isHead = isHead;
            this.createTime = System.currentTimeMillis();
            this.groupId = groupId;
            this.recycle = recycle;
        }

        /**
         * Runs on a pool thread; all map and view work is posted back through the handler so it
         * runs on the handler's looper.
         */
        @Override
        public void run() {
            // An empty URL ends the task with no posted callback, so its loader entry is not
            // removed.
            if (!CommonUtils.isEmpty(url)) {
                bitmap = loadBitmap(url, width, isHead,groupId);
                if (bitmap == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // task failed, it is necessary to remove the key from the loaders
                            ImageLoader loader = loaders.remove(url + keySuffix(isHead));
                            // On failure, views are released from the loader and keep their
                            // placeholder; removing the key lets a later request try again.
                            if (loader != null) {
                                loader.releaseViews();
                            }
                        }
                    });
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // task succeed, it is necessary to remove the key from the loaders
                            putCache(url, isHead, new CacheBitmap(bitmap, width, isHead));
                            // The cache is filled before the loader is removed, so a request
                            // arriving after this runnable finds the bitmap in memory.
                            ImageLoader loader = loaders.remove(url + keySuffix(isHead));
                            if (loader != null) {
                                for (ImageView view : loader.getViews()) {
                                    if (view != null) {
                                        // Recycled views get the bitmap only while their
                                        // recycle_image tag still matches this URL, ignoring case,
                                        // so a row reused for another item is not overwritten.
                                        if (recycle) {
                                            String oldurl = (String) view.getTag(R.id.recycle_image);
                                            if (bitmap != null && !TextUtils.isEmpty(oldurl) && url.equalsIgnoreCase(oldurl))
                                                view.setImageBitmap(bitmap);
                                        } else {
                                            if (bitmap != null) {
                                                view.setImageBitmap(bitmap);
                                            }
                                        }
                                    }
                                }
                                // The loader no longer holds its views once its result has been
                                // delivered.
                                loader.clearViews();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Newer tasks compare as smaller, e.g. a task created at 1500 ms against one at 1000 ms
         * returns -1 and is taken first from the priority queue.
         */
        public int compareByCreateTime(ImageLoadTask task) {
            if (createTime > task.getCreateTime()) {
                return -1;
            } else if (createTime < task.getCreateTime()) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Casts without a check, so only ImageLoadTask instances may share the executor's queue.
         */
        @Override
        public int compareTo(Object o) {
            ImageLoadTask task = (ImageLoadTask)o;
            return compareByCreateTime(task);
        }

    }
}
