/*
 * Requests a study report for one course by courseId and maps the reply to a wrapper holding one
 * ReportDatas object.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ReportDatas;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;


public class GetNewCourseReportData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return NewCourseReportResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // courseId is the only field; e.g. courseId=55 gives ?courseId=55, and a zero id is sent
        // as it is.
        sb.append("?courseId=").append(courseId);
        return sb.toString();
    }


    public static class NewCourseReportResponseData extends BaseResponseData {
        public ReportDatas studyReportResult;
    }
}
