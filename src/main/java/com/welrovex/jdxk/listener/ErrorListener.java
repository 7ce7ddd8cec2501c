/*
 * Callback receiving an integer error code and a message string.
 */
package com.welrovex.jdxk.listener;

public interface ErrorListener {
    void onError2(int error, String msg);
}
