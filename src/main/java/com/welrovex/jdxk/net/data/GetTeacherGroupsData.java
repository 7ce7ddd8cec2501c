package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

/**
 * Sends teacherId in the query string and returns a null map. The reply, TeacherGroupsData, wraps
 * an array of Group.
 */
public class GetTeacherGroupsData extends BaseRequestData {

    public long teacherId;

    @Override
    public Class<?> getResponseDataClass() {
        return TeacherGroupsData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // teacherId=3 gives "?teacherId=3".
        return "?teacherId=" + teacherId;
    }

    public static class TeacherGroupsData extends BaseResponseData{
        public Group[] list;
    }
}
