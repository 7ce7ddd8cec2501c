/*
 * Serializes objects to per-user files in a "course" directory on one background thread and reads
 * them back, sending the result to the caller as a Handler message. A write needs the
 * external-storage write permission. Without it, the item is queued in pendingItems while
 * AppConfig.lastStatus is 1, to be written later by flushPending(); otherwise the permission is
 * requested and the data is not kept. For a Course, the download size and update time are also
 * recorded with CourseDownloader, and that downloader's save task is posted ahead of the object
 * write. Each file is named from the stored uid, an underscore and the key.
 */
package com.welrovex.jdxk.manager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CourseCache {
    /**
     * A single HandlerThread runs every read and write in the order they were posted, so a read
     * posted after a write sees that write.
     */
    private HandlerThread workerThread;
    private Handler handler;
    private static CourseCache instance;
    private ArrayList<CacheItem> pendingItems = new ArrayList<>();

    private CourseCache() {
        workerThread = new HandlerThread("serialize_course");
        workerThread.start();
        initHandler();
    }

    public static synchronized CourseCache getInstance() {
        if (instance == null) {
            instance = new CourseCache();
        }
        return instance;
    }

    /**
     * Builds the handler on the worker thread's looper and returns false when the thread or its
     * looper is missing. The handleMessage override only defers to the superclass, so the handler
     * is used only for posted runnables.
     */
    private boolean initHandler() {
        if(workerThread != null && workerThread.getLooper() != null) {
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            if (handler != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the runnable on the worker thread and assumes the handler has already been built.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void save(String key, Serializable data) {
        save(key, data, null);
    }

    public void save(String key, Serializable data, CourseDownloader.DownloadListener listener) {
        boolean hasPermission = ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission) {
            // Queued items are kept only in memory, so they are lost if the process ends before
            // flushPending().
            if(AppConfig.lastStatus == 1) {
                // Kept until flushPending() is called
                CacheItem item = new CacheItem();
                item.key = key;
                item.value = data;
                pendingItems.add(item);
            } else {
                // Asks the current activity for the permission with request code 0; the data
                // passed to this call is not saved.
                ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        } else {
            // Tries to rebuild the handler if it is missing, and skips the write silently if that
            // fails.
            if(handler != null || initHandler()) {
                if (data instanceof Course) {
                    Course course = (Course) data;
                    // Falls back to "0MB" when finding the download directory or measuring its
                    // size throws.
                    String size = "0MB";
                    try {
                        File dir = FileUtils.getDownloadDirById(course.id);
                        size = FileUtils.getDirSizeText(dir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CourseDownloader.getInstance().saveCourseInfo("" + course.id, course.updateTime, size);
                    // Posted before the write task, so on the single worker thread the
                    // downloader's save runs first.
                    handler.post(CourseDownloader.getInstance().createSaveTask(course.id));
                }
                handler.post(new CacheWriteTask(key, data));
            }
        }
    }

    /**
     * Replies to outHandler with 104 and the object in obj, or 105 when there is no handler or
     * nothing could be read. A null outHandler gets no reply.
     */
    public void load(Handler outHandler, String key) {
        if(handler == null && !initHandler()) {
            if(outHandler != null) {
                outHandler.sendEmptyMessage(105);
            }
        } else {
            // The file is read on the worker thread, and the reply is delivered on whatever thread
            // owns outHandler.
            handler.post(new CacheReadTask(outHandler, key));
        }
    }

    /**
     * Writes every queued item the same way save() does when the permission is granted, without
     * checking the permission again. If no handler can be built, the queue is kept for a later
     * call.
     */
    public void flushPending() {
        if(handler != null || initHandler()) {
            for(int i = 0; i < pendingItems.size(); ++i) {
                CacheItem item = pendingItems.get(i);
                String key = item.key;
                Serializable data = item.value;
                if (data instanceof Course) {
                    Course course = (Course) data;
                    String size = "0MB";
                    try {
                        File dir = FileUtils.getDownloadDirById(course.id);
                        size = FileUtils.getDirSizeText(dir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CourseDownloader.getInstance().saveCourseInfo("" + course.id, course.updateTime, size);
                    handler.post(CourseDownloader.getInstance().createSaveTask(course.id));
                }
                handler.post(new CacheWriteTask(key, data));
            }
            pendingItems.clear();
        }
    }

    private class CacheWriteTask implements Runnable {
        private String fileName;
        private Serializable data;
        public CacheWriteTask(String key, Serializable value) {
            // The uid is read when the task is created, not when it runs. With uid 42 and key "c7"
            // the file is "42_c7", and with no stored uid it is "-1_c7".
            long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
            this.fileName = uid + "_" + key;
            this.data = value;
        }

        @Override
        public void run() {
            File file = null;
            ObjectOutputStream output = null;
            FileOutputStream fileOutput = null;
            try {
                // Opening the stream replaces any file that already has this name.
                file = new File(FileUtils.getDir("course"), fileName);
                fileOutput = new FileOutputStream(file);
                output = new ObjectOutputStream(fileOutput);
                output.writeObject(data);
            } catch (IOException e) {
                // Removes the file that may have been partly written when the write fails.
                if (file != null) {
                    try {
                        file.delete();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                e.printStackTrace();
            } finally {
                // Closing the object stream also closes the file stream beneath it; the file
                // stream is closed directly only when the object stream was never created.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
    }

    private class CacheReadTask implements Runnable {
        private Handler replyHandler;
        private String fileName;

        public CacheReadTask(Handler handler, String key) {
            this.replyHandler = handler;
            long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
            this.fileName = uid + "_" + key;
        }

        @Override
        public void run() {
            ObjectInputStream input = null;
            File file = null;
            Object data = null;
            try {
                file = new File(FileUtils.getDir("course"), fileName);
                input = FileUtils.openObjectInput(file);
                data = input.readObject();
            } catch (Exception e1) {
                e1.printStackTrace();

                // Any failure, whether a missing file, unreadable data or a class mismatch,
                // deletes the file, so later reads of this key reply 105.
                if (file != null) {
                    try {
                        file.delete();
                    } catch (Exception ee) {

                    }
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }

            // With no reply handler, the read still runs, and a failed read still deletes the
            // file, but no message is sent.
            if (replyHandler == null) {
                return;
            }
            // A failed read and a stored null both give 105.
            if (data == null) {
                replyHandler.sendEmptyMessage(105);
            } else {
                Message message = new Message();
                message.obj = data;
                message.what = 104;
                replyHandler.sendMessage(message);
            }
        }
    }

    /**
     * A key and value pair held in pendingItems until flushPending() writes it.
     */
    public class CacheItem implements Serializable {
        public String key;
        public Serializable value;
    }
}
