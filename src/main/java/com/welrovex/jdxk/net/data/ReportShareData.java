/*
 * Sends userId, id and type in the query string with a null form map, expecting only the base
 * response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportShareData extends BaseRequestData {
    public long userId;
    public long id;//docId或者albumId
    public String type; //album, doc, note

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // type is appended unencoded, and a null type appears as "null"; for example,
        // "?userId=5&id=9&type=album".
        return "?userId=" + userId + "&id=" + id + "&type=" + type;
    }
}
