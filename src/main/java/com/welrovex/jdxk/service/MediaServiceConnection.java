/*
 * ServiceConnection that starts one upload as soon as JdxkService is bound. It holds the media and
 * an optional listener. On connect, it takes the LocalBinder handed over by the system and calls
 * startTask with them.
 */
package com.welrovex.jdxk.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.listener.RecordStateListener;

public class MediaServiceConnection implements ServiceConnection {

    private JdxkService.LocalBinder binder;
    private RecordMedia media;
    private RecordStateListener listener;

    public MediaServiceConnection(RecordMedia media, JdxkService.LocalBinder binder) {
        this.media = media;
        this.binder = binder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.binder = (JdxkService.LocalBinder) service;
        this.binder.getService().startTask(media,listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Must be called before the connection completes. A listener set afterwards never reaches the
     * task already started in onServiceConnected.
     */
    public void setListener(RecordStateListener listener) {
        this.listener = listener;
    }
}
