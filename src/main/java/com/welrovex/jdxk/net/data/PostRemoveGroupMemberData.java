/*
 * A BaseJsonRequestData subclass with a fresh empty form map, an empty query suffix and the plain
 * base response as its reply type. It holds no fields of its own.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostRemoveGroupMemberData extends BaseJsonRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        return "";
    }



}
