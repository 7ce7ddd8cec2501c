/*
 * Check-in record used in class group lists and group details, holding user identity, check-in and
 * like counts, streak, ordering, group ids and latest check-in time.
 */
package com.welrovex.jdxk.bean;

/**
 * 班级群列表里面，班组详情里面涉及的打卡实体
 */
public class ClockInfo {
    public long id;
    public long userId;
    public String nickname;
    public String avatar;
    //总打卡次数
    public int punchTotalCount;
    //点赞数量
    public int punchLikeCount;
    //连续打卡次数
    public int punchContinuousCount;
    public  long order;
    public long groupId;
    public long orderId;
    public int type;
    //最后一次打卡时间
    public long punchLatestTime;
    public long teacherId;

}
