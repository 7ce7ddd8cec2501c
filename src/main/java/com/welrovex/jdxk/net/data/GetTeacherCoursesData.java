package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends teacherId, orderId and pageSize in the query string with an empty map. The reply,
 * TeacherCoursesData, wraps an array of Course.
 */
public class GetTeacherCoursesData extends BaseRequestData {

    public long teacherId;
    public long orderId;
    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return TeacherCoursesData.class;
    }

    @Override
    public String getStringParams() {
        // teacherId comes first, unlike GetTeacherAlbumData: teacherId=9, orderId=0 and
        // pageSize=20 give "?teacherId=9&orderId=0&pageSize=20".
        return "?teacherId=" + teacherId + "&orderId=" + orderId + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class TeacherCoursesData extends BaseResponseData {
        public Course[] courseList;
    }
}
