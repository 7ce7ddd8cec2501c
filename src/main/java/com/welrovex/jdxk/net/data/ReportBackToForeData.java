/*
 * Sends userId only in the query string, for example "?userId=5", with a null form map and the
 * plain base response as the reply type.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportBackToForeData extends BaseRequestData {
    public long userId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?userId=" + userId;
    }
}
