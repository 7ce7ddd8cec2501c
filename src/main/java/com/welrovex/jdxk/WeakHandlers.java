/*
 * Provides a Handler that holds its MessageCallback only through a weak reference, so a queued
 * message does not keep the callback's owner reachable; once the callback is collected, later
 * messages are dropped.
 */
package com.welrovex.jdxk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandlers
{
    public static class WeakHandler extends Handler
    {
        private final WeakReference<MessageCallback> callbackRef;

        /**
         * Binds to the constructing thread's Looper, as Handler's no-arg constructor does.
         */
        public WeakHandler(MessageCallback callback)
        {
            callbackRef = new WeakReference<MessageCallback>(callback);
        }

        public WeakHandler(Looper looper, MessageCallback callback)
        {
            super(looper);
            callbackRef = new WeakReference<MessageCallback>(callback);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            MessageCallback callback = callbackRef.get();
            if (callback != null)
            {
                callback.handleMessage(msg);
            }
        }
    }
}
