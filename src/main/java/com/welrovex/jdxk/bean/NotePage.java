package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * A course page saved to the notebook: the page's own content and preview, the course it belongs
 * to, and whether it was removed from the notebook on this device.
 */
public class NotePage implements Serializable {
    public long id;
    public long orderId;
    public long courseId;
    public long coursePageId;
    public long createTime;
    public String preview;
    public Course course;
    public Course.PageItem[] pageContent;
    public boolean deleted;
}
