/*
 * Builds the request that deletes a message by id; the id is sent as "?id=" plus the number, e.g.
 * "?id=15", and getParams returns null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DeleteMessageData extends BaseRequestData{
    public long id;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?id="+id;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
