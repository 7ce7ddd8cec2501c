/*
 * Callbacks for a boolean success flag and for string content.
 */
package com.welrovex.jdxk.listener;

public interface ResultListener {
    void onSuccess(boolean result);

    void onResult(String content);
}
