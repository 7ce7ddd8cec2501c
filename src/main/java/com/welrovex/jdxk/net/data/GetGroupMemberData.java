/*
 * Fetches one group member, read directly as a GroupMember, either by memberId or by the userId
 * and groupId pair.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class GetGroupMemberData extends BaseRequestData {

    public long memberId;
    public long userId;
    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return GroupMember.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // Any memberId above 0 is used and the other fields are ignored. With memberId=0, userId=7
        // and groupId=3 the query is ?userId=7&groupId=3.
        return memberId > 0 ? "?memberId=" + memberId : "?userId=" + userId + "&groupId=" + groupId;
    }
}
