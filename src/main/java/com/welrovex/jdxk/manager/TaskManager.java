/*
 * Runs file downloads on a three-thread pool and keeps each started FileDownloadTask under its
 * resId for lookup. The single instance comes from clearItems(). startDownload registers the task
 * and hands it this manager as its ToggleListener, and onTextChanged drops the entry named by
 * marks.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.download.FileDownloadTask;
import com.welrovex.jdxk.listener.ToggleListener;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager implements ToggleListener{
    private ExecutorService executor;
    private HashMap<String, FileDownloadTask> tasks = new HashMap<>();
    private static TaskManager instance;


    private TaskManager() {
        int maxThreadNum = 3;
        // The queue is unbounded and the pool has three threads, so a fourth concurrent
        // download waits in the queue until a thread is free.
        BlockingQueue queue = new LinkedBlockingQueue();
        executor = new ThreadPoolExecutor(maxThreadNum, maxThreadNum, 0, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * Returns the one shared instance, creating it on the first call without locking.
     */
    public static TaskManager clearItems() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Starting a second download for the same resId replaces the stored task, while the earlier
     * one keeps running.
     */
    public synchronized FileDownloadTask startDownload(String resId, String downloadUrl) {
        FileDownloadTask fileDownloadTask;
        fileDownloadTask = new FileDownloadTask(resId, downloadUrl, this);
        tasks.put(resId, fileDownloadTask);
        fileDownloadTask.executeOnExecutor(executor);
        return fileDownloadTask;
    }

    public FileDownloadTask getDownload(String resId) {
        return tasks.get(resId);
    }

    @Override
    public void removeItem(int position) {

    }

    @Override
    public void getList() {

    }

    @Override
    public void onTextChanged(String marks, boolean isHasMark) {
        // After removal, getDownload returns null for marks.
        tasks.remove(marks);
    }
}
