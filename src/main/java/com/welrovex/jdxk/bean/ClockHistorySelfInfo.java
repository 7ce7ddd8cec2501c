/*
 * The current user's check-in summary within one class: totals for check-ins and likes, the
 * consecutive streak, do-not-disturb setting, group and order ids, latest check-in time and
 * whether they checked in today.
 */
package com.welrovex.jdxk.bean;

/**
 * 我在某个班内的打卡相关的信息
 */
public class ClockHistorySelfInfo {

    public long id;
    public long userId;
    public String avatar;
    public String nickname;
    //总打卡次数
    public int punchTotalCount;
    //点赞数量
    public int punchLikeCount;
    //连续打卡次数
    public int punchContinuousCount;
    //用户设置：免打扰
    public int notDisturb;
    public int order;
    public long groupId;
    public long orderId;
    public int type;
    //最后一次打卡时间
    public long punchLatestTime;
    public long teacherId;
    public long createTime;
    //今日是否打卡
    public int hasPunch;


}
