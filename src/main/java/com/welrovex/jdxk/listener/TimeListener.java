/*
 * Callbacks carrying a long play time and a long seek start.
 */
package com.welrovex.jdxk.listener;

public interface TimeListener {
    void onPlay(long time);

    void onSeek(long from);
}
