/*
 * Callback receiving a new integer index through onIndexChanged.
 */
package com.welrovex.jdxk.listener;

public interface IndexListener {
    void onIndexChanged(int index);
}
