/*
 * Sends a courseId as the only query field and reads back a single integer reward from the reply.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetMineCourseRewardData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return MineCourseRewardResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // e.g. courseId=101 gives ?courseId=101; getParams above returns null, so the id appears
        // only here.
        sb.append("?courseId=").append(courseId);
        return sb.toString();
    }

    public static class MineCourseRewardResponse extends BaseResponseData {
        public int reward;
    }
}
