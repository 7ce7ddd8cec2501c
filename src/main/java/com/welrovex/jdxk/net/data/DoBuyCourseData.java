/*
 * Builds the course purchase request; courseId goes only into the query string, e.g.
 * "?courseId=6", getParams returns null and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoBuyCourseData extends BaseRequestData{


    public long courseId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
