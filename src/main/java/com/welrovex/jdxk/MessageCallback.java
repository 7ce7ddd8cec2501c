/*
 * Single-method callback that WeakHandler forwards each received Message to.
 */
package com.welrovex.jdxk;

import android.os.Message;

public interface MessageCallback
{

    public void handleMessage(Message msg);

}
