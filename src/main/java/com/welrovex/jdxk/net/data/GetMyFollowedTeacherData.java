/*
 * Pages through followed teachers with a lastId value and a limit, returning a Teacher array;
 * params are an empty map.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMyFollowedTeacherData extends BaseRequestData {

    public long lastId;

    public int limit;


    @Override
    public Class<?> getResponseDataClass() {
        return FollowedTeachersData.class;
    }


    @Override
    public String getStringParams() {
        // Like GetMyCoursesData the string begins with ?&, so lastId=0, limit=20 gives
        // ?&lastId=0&limit=20.
        return "?&lastId=" + lastId + "&limit=" + limit;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    public static class FollowedTeachersData extends BaseResponseData {
        public Teacher[] teachers;
    }
}
