/*
 * Bound service that runs audio uploads one at a time and tracks each live task by its media path.
 * A client binds, takes the service from LocalBinder and calls startTask. It may later call
 * attachListener to point a running task at a new listener. When a task reports back through
 * onRecordMedia, its entry is dropped.
 */
package com.welrovex.jdxk.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.download.AudioUploadTask;
import com.welrovex.jdxk.listener.RecordMediaListener;
import com.welrovex.jdxk.listener.RecordStateListener;

import java.util.HashMap;

public class JdxkService extends Service implements RecordMediaListener {

    private LocalBinder binder = new LocalBinder();
    /**
     * Keyed by RecordMedia path. Starting a second task for the same path replaces the entry, but
     * the earlier task keeps running.
     */
    private HashMap<String, AudioUploadTask> tasks = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void attachListener(RecordMedia media,RecordStateListener listener) {
        // If no task is tracked for the path, nothing happens and the listener is discarded.
        AudioUploadTask task = tasks.get(media.getPath());
        if (task != null) {
            task.setUploadListener(listener);
        }
    }

    public void startTask(RecordMedia media,RecordStateListener listener) {
        AudioUploadTask task = new AudioUploadTask(media);
        task.setUploadListener(listener);
        task.setFinishListener(this);
        // SERIAL_EXECUTOR runs every upload in this process one after another, in the order they
        // were submitted.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        tasks.put(media.getPath(), task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRecordMedia(RecordMedia media) {
        tasks.remove(media.getPath());
    }

    public class LocalBinder extends Binder {
        public JdxkService getService() {
            return JdxkService.this;
        }
    }
}
