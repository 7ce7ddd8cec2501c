package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends teacherId in the query string. The reply, GetTeacherDescReponse, is an array of
 * Course.PageItem.
 */
public class GetTeacherDescData extends BaseRequestData{
    public long teacherId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetTeacherDescReponse.class;
    }

    /**
     * This returns null, so teacherId reaches the request only through getStringParams.
     */
    @Override
    public Map<String, String> getParams() {
        Map<String,String> params = new HashMap<>();
        params.put("teacherId", Long.toString(teacherId));
        return null;
    }

    @Override
    public String getStringParams() {
        // teacherId=12 gives "?teacherId=12".
        return "?teacherId=" + teacherId;
    }


    public static class GetTeacherDescReponse extends BaseResponseData{
        public Course.PageItem[] items;
    }

}
