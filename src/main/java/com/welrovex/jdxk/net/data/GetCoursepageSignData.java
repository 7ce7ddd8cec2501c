/*
 * Requests signing data for one page: pageId goes in the query string and getParams returns null.
 * CoursepageSignResponseData carries back sharerId, the pageId, a sign string and a timestamp.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetCoursepageSignData extends BaseRequestData {

    public long pageId;

    @Override
    public Class<?> getResponseDataClass() {
        return CoursepageSignResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?pageId=" + pageId;
    }

    public static class CoursepageSignResponseData extends BaseResponseData {
        public long sharerId;
        public long pageId;
        public String sign;
        public long timestamp;
    }
}
