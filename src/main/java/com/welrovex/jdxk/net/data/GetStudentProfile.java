package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries no parameters: an empty map and an empty query string. The reply, StudentProfileData,
 * wraps a single Student.
 */
public class GetStudentProfile extends BaseRequestData{

    @Override
    public Class<?> getResponseDataClass() {
        return StudentProfileData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class StudentProfileData extends BaseResponseData{
        public Student student;
    }

}
