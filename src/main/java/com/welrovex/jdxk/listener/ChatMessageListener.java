/*
 * Callback taking one JDXKMessage through onMessageSelected.
 */
package com.welrovex.jdxk.listener;

import com.welrovex.jdxk.bean.JDXKMessage;

public interface ChatMessageListener {
    void onMessageSelected(JDXKMessage message);
}
