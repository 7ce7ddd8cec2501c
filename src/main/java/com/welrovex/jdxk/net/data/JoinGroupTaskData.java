package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends groupTaskId as its only key-value parameter with an empty query string, and expects only
 * the base response type.
 */
public class JoinGroupTaskData extends BaseRequestData {

    public long groupTaskId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> params = new HashMap<>();
        // groupTaskId=15 is stored as "15".
        params.put("groupTaskId", groupTaskId+"");
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
