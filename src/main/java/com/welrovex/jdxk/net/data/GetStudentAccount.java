package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries no parameters: a fresh empty map and an empty query string. The reply,
 * StudentAcountData, holds two ints, balance and followingCount.
 */
public class GetStudentAccount extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return StudentAcountData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }


    public static class StudentAcountData extends BaseResponseData {
        public int balance;
        public int followingCount;
    }
}
