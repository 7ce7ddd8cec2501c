/*
 * Sends id and type in the query string and returns a null map. The reply holds a name, a configs
 * array, the teacher's name and avatar, and a balance.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetStudentRewordOrderData extends BaseRequestData {

    public long id;
    public int type;

    @Override
    public Class<?> getResponseDataClass() {
        return StudentRewordOrderResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // id=8 and type=1 give "?id=8&type=1".
        return "?id=" + id + "&type=" + type;
    }

    public static class StudentRewordOrderResponse extends BaseResponseData {
        public String name;
        /**
         * Integer is a boxed type, so entries of this array can be null, unlike an int[].
         */
        public Integer[] configs;
        public String teacherName;
        public int balance;
        public String teacherAvatar;
    }
}
