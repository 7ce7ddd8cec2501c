package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies an empty parameter map and an empty query string, so it adds no parameters of its own.
 * The reply is read into GetQuestionGroupReportResponse, which holds the user's avatar and nick,
 * question and correct counts, duration, rank and the course and question ids.
 */
public class GetQuestionGroupData extends  BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetQuestionGroupReportResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns a new empty map on each call rather than null.
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class GetQuestionGroupReportResponse extends BaseResponseData {
        public String avatar;

        public int correctCount;

        public long courseId;

        public int duration;

        public String nick;

        public int questionCount;

        public long questionId;

        public int rank;
    }

}
