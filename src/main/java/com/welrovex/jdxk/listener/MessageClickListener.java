/*
 * Callback receiving a nimlib IMMessage together with a View.
 */
package com.welrovex.jdxk.listener;

import android.view.View;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MessageClickListener {
    void onMessageClick(IMMessage message, View v);
}
