/*
 * Builds a click request that carries id and type in the query string, while getParams returns
 * null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ClickAdData extends BaseRequestData {
    public long id;
    public int type;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // For id 7 and type 2 this yields "?id=7&type=2".
        return "?id="+id+"&type="+type;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
