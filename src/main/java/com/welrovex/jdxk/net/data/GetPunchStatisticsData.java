/*
 * Sends groupId in the query string and returns null from getParams. The reply is read into
 * GetPunchStatisticsResponse, which holds two counts, otherCount and punchedCount.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetPunchStatisticsData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetPunchStatisticsResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // groupId=7 gives "?groupId=7".
        return "?groupId=" + groupId;
    }

    public static class GetPunchStatisticsResponse extends BaseResponseData {
        public int otherCount;

        public int punchedCount;
    }
}
