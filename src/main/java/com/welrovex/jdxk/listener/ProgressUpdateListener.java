/*
 * Callbacks for start, float progress updates, and stop of a run.
 */
package com.welrovex.jdxk.listener;

public interface ProgressUpdateListener {
    void onStart();

    void onProgress(float progress);

    void onStop();
}
