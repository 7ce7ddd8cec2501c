/*
 * Declares a request with a null form map and an empty query suffix. Its reply is read as
 * QuerySuggestCourseResponse, an array of Album entries.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class QuerySuggestCourseData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return QuerySuggestCourseResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class QuerySuggestCourseResponse extends BaseResponseData {
        public Album[] albumList;
    }
}
