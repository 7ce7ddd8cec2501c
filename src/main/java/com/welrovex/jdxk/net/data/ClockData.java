/*
 * Builds a request from content text and a groupId, both placed in a fresh parameter map; the
 * query string is empty and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class ClockData extends BaseRequestData{

    public String content;
    public long groupId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String>map=new HashMap<>();
        map.put("content",content);
        map.put("groupId",groupId+"");
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
