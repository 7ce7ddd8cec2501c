/*
 * Requests the rewards recorded for one course, with courseId in the query string and getParams
 * returning null. CourseRewardListResponse returns a CourseReward array and a count.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.CourseReward;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetCourseRewardListData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return CourseRewardListResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    public static class CourseRewardListResponse extends BaseResponseData {
        public CourseReward[] data;
        public int count;
    }
}
