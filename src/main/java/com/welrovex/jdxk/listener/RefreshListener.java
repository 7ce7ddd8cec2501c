/*
 * Single no-argument callback, onRefresh, with no parameters or result.
 */
package com.welrovex.jdxk.listener;

public interface RefreshListener {
    void onRefresh();
}
