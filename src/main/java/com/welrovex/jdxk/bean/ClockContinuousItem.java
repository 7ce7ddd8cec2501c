/*
 * Row in the consecutive check-in ranking, holding the user's identity, total, liked and
 * consecutive check-in counts, do-not-disturb setting, order and group ids, latest check-in time
 * and whether the user has checked in.
 */
package com.welrovex.jdxk.bean;

/**
 * 打卡详情中，连续打卡的排行榜实体
 */
public class ClockContinuousItem {
    public long id;
    public long userId;
    public String nickname;
    public String realname;
    public String avatar;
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

    //是否打卡了
    public int hasPunch;

}
