/*
 * Pages through the members of a live group, building groupId, pageNo and pageSize into a query
 * and reusing the member response class from GetGroupMembersData instead of declaring its own.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class GetLiveMembersData extends BaseRequestData {

    public long groupId;

    public int pageNo;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return GetGroupMembersData.GroupMemberData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("?groupId=").append(groupId).append("&pageNo=").append(pageNo)
                .append("&pageSize=").append(pageSize);
        return sb.toString();
    }
}
