/*
 * A BaseJsonRequestData subclass whose reply is read as the plain base response. It returns a
 * fresh empty form map and an empty query suffix rather than null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostNewGroupTaskData extends BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        return "";
    }



}
