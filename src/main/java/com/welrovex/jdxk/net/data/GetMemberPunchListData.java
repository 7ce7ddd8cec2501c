/*
 * Pages through one student's punch records in a group: groupId, orderId, pageSize and studentId
 * go into the query, and the reply holds a ClockHistoryItem list, a ClockHistorySelfInfo and a
 * hash string.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.bean.ClockHistorySelfInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetMemberPunchListData extends BaseRequestData {
    public long studentId;

    public long groupId;

    public long orderId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return GetMemberPunchListResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // studentId comes last, after the same three fields GetGroupPunchListData sends; e.g.
        // ?groupId=2&orderId=0&pageSize=20&studentId=77.
        sb.append("?groupId=").append(groupId)
                .append("&orderId=").append(orderId)
                .append("&pageSize=").append(pageSize)
                .append("&studentId=").append(studentId);
        return sb.toString();
    }

    public static class GetMemberPunchListResponse extends BaseResponseData {
        public ClockHistoryItem[] list;

        public ClockHistorySelfInfo selfInfo;

        public String hash;
    }
}
