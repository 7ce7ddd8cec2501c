/*
 * Builds a delete request keyed by coursePageId; the id goes into the parameter map as decimal
 * text, the query string is empty and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DeleteNotebookData extends BaseRequestData{
    public long coursePageId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String>map=new HashMap<>();
        map.put("coursePageId",coursePageId+"");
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
