/*
 * Request data that binds an account by code and type. getParams puts both into the map, and
 * getResponseDataClass points the reply at BindOauth2, which carries a token, user id and Student.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class BindOauth2Data extends BaseRequestData {
    public String code;
    public String type;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("type", type);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BindOauth2.class;
    }

    public static class BindOauth2 extends BaseResponseData {
        public String token;
        public long uid;
        public Student student;
    }
}
