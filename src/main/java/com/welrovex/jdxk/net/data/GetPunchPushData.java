/*
 * Sends groupId, content and type as key-value parameters from getParams, with an empty query
 * string, and expects only the base response type.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetPunchPushData extends BaseRequestData {

    public long groupId;

    public String content;

    /**
     * Starts at 0, so unless a caller sets it, "type" is sent as "0".
     */
    public int type = 0;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        map.put("groupId",groupId+"");
        // content is stored as is, so a null content puts a null value under "content".
        map.put("content",content);
        map.put("type",type+"");
        return map;
    }
}
