/*
 * Builds the request that changes a group notice: getParams puts groupId and notice into a fresh
 * map, getStringParams returns an empty string, and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class ChangeGroupNoticeData extends BaseRequestData{

    public String notice;
    public long groupId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String> map = new HashMap<>();
        map.put("groupId", groupId+"");
        map.put("notice", notice);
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
