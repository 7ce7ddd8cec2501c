/*
 * Builds the request that changes a nickname in a group: getParams puts nickname and groupId into
 * a fresh map, getStringParams returns an empty string, and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class ChangeGroupNickData extends BaseRequestData{
    public String nickname;
    public long groupId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String> map = new HashMap<>();
        map.put("nickname", nickname);
        map.put("groupId", groupId+"");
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
