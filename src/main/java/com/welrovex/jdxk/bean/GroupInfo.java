/*
 * Summary of a group, reusing Group's category and creator types, with its latest schedule.
 */
package com.welrovex.jdxk.bean;

public class GroupInfo {
    public String cover;
    public String name;
    public int type;
    public long id;
    public long tid;
    public Group.Category category;
    public int notDisturb;
    public Group.Creator creator;
    public GroupShedule latestSchedule;
}
