/*
 * Builds the form parameters for a request that carries one course id, sent as its decimal string
 * under "courseId". The reply is read as the plain base response, and the query suffix is empty.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostStudyingCourseData extends BaseRequestData {
    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("courseId", "" + courseId);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
