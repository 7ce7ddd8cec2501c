/*
 * Pages through a course list by an orderId value and a page size, mapping the reply to a Course
 * array; params are an empty map.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMyCoursesData extends BaseRequestData {

    public long orderId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return MyCoursesData.class;
    }


    @Override
    public String getStringParams() {
        // The query starts with ?&, so orderId=0, pageSize=10 gives ?&orderId=0&pageSize=10.
        return "?&orderId=" + orderId + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    public static class MyCoursesData extends BaseResponseData {
        public Course[] courseList;
    }
}
