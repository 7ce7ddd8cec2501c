/*
 * Callback receiving an integer progress value and a long id.
 */
package com.welrovex.jdxk.listener;

public interface ProgressListener {
    void onProgress(int progress, long id);
}
