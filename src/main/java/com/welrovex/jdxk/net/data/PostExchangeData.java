package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostExchangeData extends BaseRequestData {
    public String code;

    @Override
    public Class<?> getResponseDataClass() {
        return ExchangeData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // code is appended as it is, without URL encoding, e.g. "?code=ABC123".
        return "?code="+code;
    }
    /**
     * Reply of an exchange, holding a course array, an album array and a coupon result.
     */
    public static class ExchangeData extends BaseResponseData {
        public Course[] courseList;
        public Album[] albumList;
        public Coupon couponResult;
    }
}
