/*
 * Single no-argument callback, onFinish, with no parameters or result.
 */
package com.welrovex.jdxk.listener;

public interface FinishListener {
    void onFinish();
}
