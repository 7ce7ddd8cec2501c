/*
 * Daily free offer that names a target by id and type, with a time window, cover, remaining count,
 * teacher name and price.
 */
package com.welrovex.jdxk.bean;

public class DailyFrees {

    public long id;
    public String title;
    /**
     * 专栏或课程的id
     */
    public long targetId;
    public int targetType;
    public String name;
    public long startTime;
    public long endTime;
    public String cover;
    public int leftCount;
    public int type;
    public String teacherName;
    public int price;
}
