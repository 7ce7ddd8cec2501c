/*
 * Plain holder for one recording, with one getter and one setter per field. Nothing checks the
 * values, so any number is kept as given, including an uploadState other than 0 or 1.
 */
package com.welrovex.jdxk.bean;

/**
 * One recorded audio clip kept in the audio table until it is uploaded. uploadState is 0 when
 * waiting, 1 while uploading; progress and size are in bytes.
 */
public class RecordMedia {

    private long createTime;
    private long userId;
    private long length;
    private long timeStamp;
    private int uploadState;
    /**
     * Bytes sent so far out of size; a clip with progress 512 and size 2048 has a quarter of its
     * bytes sent, though nothing here computes that share.
     */
    private long progress;
    private long size;
    private String path;
    private int position;
    /**
     * groupId and slideId are stored and returned unchanged; nothing in this class relates them to
     * each other or to path.
     */
    private long groupId;
    private long slideId;
    private String url;

    /**
     * Leaves every number at 0 and path and url null, so a record built this way reads uploadState
     * 0, the waiting state, until a setter changes it.
     */
    public RecordMedia() {
    }

    /**
     * Sets all twelve fields in declaration order. createTime, userId, length and timeStamp are
     * all long, so swapping two of them still compiles and stores the wrong values.
     */
    public RecordMedia(long createTime, long userId, long length, long timeStamp, int uploadState, long progress, long size, String path, int position, long groupId, long slideId, String url) {
        this.createTime = createTime;
        this.userId = userId;
        this.length = length;
        this.timeStamp = timeStamp;
        this.uploadState = uploadState;
        this.progress = progress;
        this.size = size;
        this.path = path;
        this.position = position;
        this.groupId = groupId;
        this.slideId = slideId;
        this.url = url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getSlideId() {
        return slideId;
    }

    public void setSlideId(long slideId) {
        this.slideId = slideId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
