/*
 * Serializable banner record from the server with an id, title, picture path, jump type and
 * target.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * 服务端请求的数据
 * Banner信息
 */

public class Banner implements Serializable {

    private static final long serialVersionUID = 1L;
    public long id;
    public String title;
    // 图片路径
    public String pic;
    // 跳转类型
    public int type;
    public String target;
}
