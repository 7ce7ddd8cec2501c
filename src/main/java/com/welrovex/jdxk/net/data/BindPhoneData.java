/*
 * Request data with phone, password and code, all three put into the params map.
 * getResponseDataClass makes the reply parse as BindPhone, which holds a token, user id and
 * Student.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneData extends BaseRequestData {
    public String phone;
    public String password;
    public String code;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        map.put("code", code);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BindPhone.class;
    }

    public static class BindPhone extends BaseResponseData {
        public String token;
        public long uid;
        public Student student;
    }
}
