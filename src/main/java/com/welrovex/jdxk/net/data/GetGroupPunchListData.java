/*
 * Builds the query string for a page of a group's punch records and declares the response shape,
 * which has a ClockHistorySelfInfo and a ClockHistoryItem array. Callers set groupId, orderId and
 * pageSize, and getStringParams joins them; getParams returns null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.bean.ClockHistorySelfInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupPunchListData extends BaseRequestData {

    public long groupId;

    public long orderId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return GetGroupPunchListResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // Fields are appended in a fixed order; e.g. groupId=7, orderId=0, pageSize=20 gives
        // ?groupId=7&orderId=0&pageSize=20.
        sb.append("?groupId=").append(groupId)
                .append("&orderId=").append(orderId)
                .append("&pageSize=").append(pageSize);
        return sb.toString();
    }

    public static class GetGroupPunchListResponse extends BaseResponseData {
        public ClockHistorySelfInfo selfInfo;

        public ClockHistoryItem[] list;
    }
}
