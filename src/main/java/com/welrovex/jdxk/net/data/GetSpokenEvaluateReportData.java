package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.compoent.bean.SpokenRankItemBean;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds no parameters of its own: an empty map and an empty query string. The reply is read into
 * GetSpokenEvaluateReportResponse, which holds a ranked list, the user's own entry and the
 * question and course ids.
 */
public class GetSpokenEvaluateReportData extends  BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetSpokenEvaluateReportResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class GetSpokenEvaluateReportResponse extends BaseResponseData {
        public SpokenRankItemBean[] list;

        /**
         * Uses the same type as the list entries but is a separate field, not an index into list.
         */
        public SpokenRankItemBean mine;

        public long questionId;

        public long courseId;
    }

}
