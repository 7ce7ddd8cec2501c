/*
 * Builds a request from type, phone and an optional areaCode, all in a fresh parameter map, with
 * an empty query string and a plain BaseResponseData reply.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoSendSMSData extends BaseRequestData{
    public int type;
    public String phone;
    public String areaCode;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String>map=new HashMap<>();
        map.put("type",""+type);
        map.put("phone",phone);
        // A null areaCode leaves the key out of the map instead of storing null.
        if(areaCode!=null){
            map.put("areaCode",areaCode);
        }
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
