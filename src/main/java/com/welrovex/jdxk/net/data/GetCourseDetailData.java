/*
 * Requests one course by courseId, which is sent only in the query string while getParams returns
 * an empty map. The reply is read as CourseDetailData, holding a single Course.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetCourseDetailData extends BaseRequestData {
    public long courseId;//课程id

    @Override
    public Class<?> getResponseDataClass() {
        return CourseDetailData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    @Override
    public String getStringParams() {
        // courseId is 0 if it is never set, and 0 is sent as it is.
        return "?courseId=" + courseId;
    }

    public static class CourseDetailData extends BaseResponseData {
        public Course course;//课程对象
    }
}
