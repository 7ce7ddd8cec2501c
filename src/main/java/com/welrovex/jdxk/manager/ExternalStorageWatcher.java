/*
 * Registers content observers on the internal and external image stores. On each change it queries
 * the newest image by DATE_ADDED, filters it with isScreenshot, the 10-second window and lastPath,
 * and passes the path to the callback. The observers run on a main-looper handler, so the query
 * and the callback happen on the main thread. start registers only once until stop is called, and
 * a callback set later applies from the next change.
 */
package com.welrovex.jdxk.manager;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the shared image store for new screenshots while started, and hands the path of each
 * new one to the callback (on the main thread). An image counts as a screenshot when its path
 * holds "screenshot" (or the Chinese "截屏"/"截图") and it was added within the last 10 seconds.
 */
public class ExternalStorageWatcher {

    /**
     * Matched as substrings of the lower-cased path, so a folder named "Screenshots" matches
     * "screenshot".
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏", "截图"};

    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StorageCallback callback;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;
    /**
     * Path last reported, shared by both observers, so repeated change notices for the same newest
     * image report it once.
     */
    private String lastPath;

    public interface StorageCallback {
        void onStoragePath(String path);
    }

    private ExternalStorageWatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ExternalStorageWatcher create(Context context) {
        return new ExternalStorageWatcher(context);
    }

    public void setCallback(StorageCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // A non-null externalObserver marks a running watcher, so a second start registers nothing
        // more.
        if (externalObserver != null) {
            return;
        }
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    /**
     * Each observer is unregistered and cleared, so start can register afresh afterwards.
     */
    public void stop() {
        if (internalObserver != null) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
    }

    private void handleChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the newest row matters, so the query sorts by DATE_ADDED descending and reads
            // the first row.
            cursor = context.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
            if (path == null || path.equals(lastPath) || !isScreenshot(path)) {
                return;
            }
            // DATE_ADDED is in seconds, so now is divided by 1000; e.g. added at 1000 with now at
            // 1012 gives 12, over 10, so the image is skipped.
            if (System.currentTimeMillis() / 1000 - dateAdded > 10) {
                return;
            }
            lastPath = path;
            if (callback != null) {
                callback.onStoragePath(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenshot(String path) {
        String lower = path.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri contentUri;

        MediaObserver(Uri contentUri) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleChange(contentUri);
        }
    }
}
