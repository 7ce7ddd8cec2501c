package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * An image found by the media store: its file path and row id, and a thumbnail path when one is
 * known.
 */
public class Photo implements Serializable {
    private long id;
    private String path;
    private String thumbPath;

    public Photo(String path) {
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }
}
