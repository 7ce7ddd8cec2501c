/*
 * Requests material related to a course: courseId travels in the query string, and the reply is
 * read as RelatedCourseData, wrapping one CourseRelated result.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.CourseRelated;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetCourseRelatedData extends BaseRequestData {
    public long courseId;
    @Override
    public Class<?> getResponseDataClass() {
        return RelatedCourseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> data = new HashMap<>();
        data.put("courseId", Long.toString(courseId));
        return null;
    }

    @Override
    public String getStringParams() {
        // For example, courseId=77 yields ?courseId=77.
        return "?courseId=" + courseId;
    }

    public static class RelatedCourseData extends BaseResponseData {
        public CourseRelated courseRelatedResult;
    }

}
