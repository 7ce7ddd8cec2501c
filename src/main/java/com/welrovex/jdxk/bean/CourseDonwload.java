/*
 * Serializable download item with a URL, total and finished sizes, a finished flag and a content
 * kind from TYPE.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class CourseDonwload implements Serializable {

    public String url;
    public long size;
    public boolean finished = false;
    public long finishedSize;
    public TYPE type;

    public enum TYPE {
        PREVIEW_URL, URL, VOICE, VIDEO
    }
}
