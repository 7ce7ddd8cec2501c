package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends groupId and text as key-value parameters with an empty query string, and expects only the
 * base response type.
 */
public class GroupPushMsgData extends BaseRequestData {

    public long groupId;

    public String text;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        map.put("groupId",groupId+"");
        // text is stored unchanged, so a null text leaves a null value under "text".
        map.put("text",text);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
