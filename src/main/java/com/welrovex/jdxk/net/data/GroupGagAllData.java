package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends groupId and disable as key-value parameters with an empty query string, and expects only
 * the base response type.
 */
public class GroupGagAllData extends BaseRequestData {

    public long groupId;

    /**
     * 1 全员禁言
     * 0 取消全员禁言
     */
    public int disable;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        map.put("groupId",groupId+"");
        // The int is sent as its decimal text, so 1 becomes "1". The value is not checked, so any
        // int is sent as given.
        map.put("disable",disable+"");
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
