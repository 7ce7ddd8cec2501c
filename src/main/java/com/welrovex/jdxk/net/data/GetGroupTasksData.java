/*
 * Pages through a group's task list: groupId, pageNo and pageSize form the query, and the response
 * carries one page of GroupTask items plus count and pageCount totals.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupTasksData extends BaseRequestData {

    public long groupId;

    public int pageNo;

    public int pageSize;


    @Override
    public Class<?> getResponseDataClass() {
        return GetGroupTasksResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // For groupId=3, pageNo=2, pageSize=15 the result is ?groupId=3&pageNo=2&pageSize=15;
        // values are written unchecked, so zero or negative numbers pass through.
        sb.append("?groupId=").append(groupId)
                .append("&pageNo=").append(pageNo)
                .append("&pageSize=").append(pageSize);
        return sb.toString();
    }

    public static class GetGroupTasksResponse extends BaseResponseData {
        public int count;

        public GroupTask[] data;

        public int pageCount;
    }
}
