/*
 * Plain advert record with an id, title, jump type, target, picture and target name.
 */
package com.welrovex.jdxk.bean;

public class Advert {

    public long id;
    public String title;
    // 跳转类型
    public int type;
    public String target;
    public String pic;
    public String targetName;
}
