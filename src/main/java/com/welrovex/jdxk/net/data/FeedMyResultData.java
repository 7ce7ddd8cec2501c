/*
 * Builds a request that sends result figures for a course, every value in the query string, and
 * reads back a ReportDatas through FeedMyResultResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ReportDatas;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.net.URLEncoder;
import java.util.Map;

public class FeedMyResultData extends BaseRequestData {
    public long courseId;
    /**
     * 答题用时
     */
    public int costTime;
    public int correctCount;
    public int star;
    public long identifyId;
    public long userId;
    public String detail;


    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String encodedDetail;
        try {
            // detail is URL-encoded as UTF-8; if encoding throws, as it does for a null detail,
            // the raw value is appended instead.
            encodedDetail = URLEncoder.encode(detail, "UTF-8");
        } catch (Exception e) {
            encodedDetail = detail;
        }
        // Fields go in declaration order with detail last, e.g.
        // "?courseId=4&costTime=30&correctCount=8&star=3&identifyId=1&userId=2&detail=...".
        return "?courseId=" + courseId + "&costTime=" + costTime + "&correctCount=" + correctCount
            + "&star=" + star + "&identifyId=" + identifyId + "&userId=" + userId + "&detail="
            + encodedDetail;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return FeedMyResultResponseData.class;
    }

    public static class FeedMyResultResponseData extends BaseResponseData {
        public ReportDatas studyReportResult;
    }
}
