/*
 * Serializable member record of a group: identity and names, teacher, order, do-not-disturb
 * setting, recent items and punch statistics.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;

public class GroupMember extends BaseResponseData implements Serializable{
    public static class MemberRecent implements Serializable{
        public String name;
        public String cover;
        public long id;
    }
    public String avatar;
    public long createTime;
    public long groupId;
    public String groupName;
    /**
     * hasPunch and notDisturb are held as ints rather than booleans.
     */
    public int hasPunch;
    public long id;
    public String nickname;
    public int notDisturb;
    public long order;
    public long orderId;
    /**
     * Recent items of the member, each with a name, cover and id.
     */
    public MemberRecent[] recent;
    public String realname;
    public long teacherId;
    public String teacherName;
    public int type;
    public long userId;
    public int punchContinuousCount;//连续次数
    public int punchTotalCount;
    public long punchLatestTime;
    public int punchLikeCount;
}
