/*
 * Sends a redeem code in the query string with no form parameters. The reply is read as
 * ExchangeData, which carries course and album arrays plus a coupon result.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
        // Returns a fresh empty map rather than null.
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // code is appended URL encoded as UTF-8, e.g. "?code=ABC123".
        try {
            // String.valueOf makes a null code appear as the text "null" instead of throwing.
            return "?code="+URLEncoder.encode(String.valueOf(code), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw, unencoded code if the UTF-8 encoder is reported unavailable.
            return "?code="+code;
        }
    }
    public static class ExchangeData extends BaseResponseData {
        public Course[] courseList;
        public Album[] albumList;
        public Coupon couponResult;
    }
}
