/*
 * Declares a request that sends no parameters: a null form map and an empty query suffix. Its
 * reply is read as QueryHotWordsResponse, a plain array of strings.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class QueryHotWordsData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return QueryHotWordsResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class QueryHotWordsResponse extends BaseResponseData {
        public String[] list;
    }
}
