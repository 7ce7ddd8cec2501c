/*
 * Sends userId, courseId and identifyId in the query string, for example
 * "?userId=5&courseId=9&identifyId=3". The form map is null and the reply type is the plain base
 * response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportStartCourseData extends BaseRequestData {
    public long userId;
    public long courseId;
    public long identifyId;  // 签到成功的id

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
        return "?userId=" + userId + "&courseId=" + courseId+ "&identifyId=" + identifyId;
    }
}
