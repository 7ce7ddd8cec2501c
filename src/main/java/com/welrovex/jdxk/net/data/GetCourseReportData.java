/*
 * Sends courseId in the query string, with getParams returning null. The reply class
 * CourseReportData declares no fields of its own, so only what BaseResponseData holds is read
 * back.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetCourseReportData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return CourseReportData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    public static class CourseReportData extends BaseResponseData {

    }
}
