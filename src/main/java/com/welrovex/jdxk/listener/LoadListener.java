/*
 * Single no-argument callback, onLoad, with no parameters or result.
 */
package com.welrovex.jdxk.listener;

public interface LoadListener {
    void onLoad();
}
