/*
 * Builds a click statistics request from an id and a key, both in the query string with the key
 * unencoded, so id 3 and key "abc" give "?id=3&key=abc".
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ClickStatisData extends BaseRequestData{

    public long id;
    public String key;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?id="+id+"&key="+key;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
