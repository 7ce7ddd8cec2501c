/*
 * Requests a single Course by its id and reads the reply as GetCourseDescResponse.
 */
package com.welrovex.jdxk.net.data;

import android.text.TextUtils;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * The query string carries courseId and, when set, pvid. getParams returns the same values as a
 * map.
 */
public class GetCourseDescData extends BaseRequestData {
    public long courseId;
    public String pvid;

    @Override
    public Class<?> getResponseDataClass() {
        return GetCourseDescResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Long.toString gives the same decimal text that the query string uses, so the map and the
        // query string agree.
        params.put("courseId", Long.toString(courseId));
        // TextUtils.isEmpty treats null and empty alike, so pvid="" is left out of the map just as
        // it is left out of the query string.
        if(!TextUtils.isEmpty(pvid)){
            params.put("pvid", pvid);
        }
        return params;
    }

    @Override
    public String getStringParams() {
        // For example, courseId=12 with pvid unset gives ?courseId=12; with pvid="ab" it gives
        // ?courseId=12&pvid=ab.
        return "?courseId=" + courseId + (TextUtils.isEmpty(pvid) ? "" : "&pvid=" + pvid);
    }

    public static class GetCourseDescResponse extends BaseResponseData {
        public Course course;
    }
}
