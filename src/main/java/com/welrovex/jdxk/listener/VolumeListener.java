/*
 * Callback receiving a float volume value through onVolumeChanged.
 */
package com.welrovex.jdxk.listener;

public interface VolumeListener {
    void onVolumeChanged(float volume);
}
