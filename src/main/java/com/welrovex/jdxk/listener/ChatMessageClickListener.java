/*
 * Callback receiving a JDXKMessage together with a View.
 */
package com.welrovex.jdxk.listener;

import android.view.View;

import com.welrovex.jdxk.bean.JDXKMessage;

public interface ChatMessageClickListener {
    void onMessageClick(JDXKMessage message, View v);
}
