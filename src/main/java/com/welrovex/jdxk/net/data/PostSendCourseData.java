/*
 * A BaseJsonRequestData subclass whose reply is read as SendCourseData, an array of Gift entries.
 * It returns null for both the form parameter map and the query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class PostSendCourseData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return SendCourseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return null;
    }

    public static class SendCourseData extends BaseResponseData {
        public Gift[] list;
    }

}
