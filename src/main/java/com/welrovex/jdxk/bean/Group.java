/*
 * Serializable group returned by the server: category, creator, schedules, punch window and text,
 * price, member limit and count, and the current user's membership in mine.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;

public class Group extends BaseResponseData implements Serializable{
    public Category category;
    public static class Category implements Serializable{
        public String name;
        public long id;
    }
    public static class Creator implements Serializable{
        public String name;
        public long id;
    }
    public String cover;
    public long id;
    /**
     * The description is held as Course page items rather than plain text.
     */
    public Course.PageItem[] description;
    public String name;
    public int type;
    public int price;
    public long punchEnd;
    public long punchStart;
    public String punchDesc;
    public GroupShedule[] schedules;
    public int maxCount;
    public Creator creator;
    public int count;
    public long tid;
    public GroupMember mine;
}
