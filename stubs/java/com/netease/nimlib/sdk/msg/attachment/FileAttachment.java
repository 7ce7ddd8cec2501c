/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg.attachment;

/**
 * path: the file on this device (null until downloaded); url: where the in-memory cloud keeps
 * the uploaded copy; md5: hex digest of the file, which names the downloaded copies.
 */
public class FileAttachment implements MsgAttachment {
    private String path;
    private String thumbPath;
    private String url;
    private String md5;
    private long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
