/*
 * Live session details: schedule, price, membership and purchase flags, member count, teacher,
 * status, editable description and related public live entries.
 */
package com.welrovex.jdxk.bean;

public class Live {
    public String cover;
    public long creatorId;
    public String descStr;
    public boolean isDescEditable;
    public long endTime;
    public boolean isBought;
    public int memberCount;
    public boolean isMember;
    public String name;
    public int price;
    public long startTime;
    public String teacherName;
    public int status;
    public long adminIdList;
    public long currentUserId;
    public String[] relatedPubLiveList;
}
