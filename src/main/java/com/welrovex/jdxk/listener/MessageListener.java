/*
 * Callback receiving a single message string through onMessage.
 */
package com.welrovex.jdxk.listener;

public interface MessageListener {
    void onMessage(String message);
}
