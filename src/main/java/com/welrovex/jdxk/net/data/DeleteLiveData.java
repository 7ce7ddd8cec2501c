/*
 * Builds a delete request that carries only groupId, as decimal text in a fresh parameter map,
 * with an empty query string and a plain BaseResponseData reply.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DeleteLiveData extends BaseRequestData{
    public long groupId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String>map=new HashMap<>();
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
