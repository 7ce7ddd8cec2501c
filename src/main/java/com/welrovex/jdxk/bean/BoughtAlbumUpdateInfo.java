/*
 * Carries an update count and the latest update time for bought albums.
 */
package com.welrovex.jdxk.bean;

public class BoughtAlbumUpdateInfo {

    public int updateCount;
    public long lastestUpdateTime;
}
