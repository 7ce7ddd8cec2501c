/*
 * A BaseJsonRequestData subclass whose reply is read as the plain base response. It returns null
 * for both the form parameter map and the query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class PostAllAnswerQuesitonData extends BaseJsonRequestData {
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
        return null;
    }
}
