/*
 * Requests clock records for one group between start and end. All three values are sent in the
 * query string and getParams returns null. The reply is ClockStudentData, holding a ClockInfo
 * array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClockInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetClockStudentData extends BaseRequestData {

    public long groupId;
    public long start;
    public long end;

    @Override
    public Class<?> getResponseDataClass() {
        return ClockStudentData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // Both bounds are sent as raw longs, with no check here that start comes before end.
        return "?groupId=" + groupId + "&start=" + start + "&end=" + end;
    }

    public static class ClockStudentData extends BaseResponseData {
        public ClockInfo[] list;
    }
}
