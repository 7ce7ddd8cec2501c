/*
 * Requests one page of a group's members: groupId, pageNo and pageSize go in the query string
 * while getParams returns null. GroupMemberData returns a GroupMember array with count and
 * pageCount.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupMembersData extends BaseRequestData {

    public int pageNo;
    public int pageSize;
    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return GroupMemberData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // For example, groupId=4, pageNo=1 and pageSize=30 give ?groupId=4&pageNo=1&pageSize=30.
        return "?groupId=" + groupId + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
    }

    public static class GroupMemberData extends BaseResponseData {
        public GroupMember[] data;
        public int count;
        public int pageCount;
    }
}
