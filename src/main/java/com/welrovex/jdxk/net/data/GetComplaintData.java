/*
 * A request with no parameters at all: getParams returns null and the query string is empty. Its
 * reply, ComplaintData, is just an array of strings.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetComplaintData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return ComplaintData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class ComplaintData extends BaseResponseData {
        public String[] list;
    }
}
