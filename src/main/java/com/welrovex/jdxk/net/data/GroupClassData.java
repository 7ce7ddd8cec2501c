package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

/**
 * Sends groupId in the query string with a null map. It expects only the base response type, so no
 * fields beyond BaseResponseData are read.
 */
public class GroupClassData extends BaseRequestData {

    public long groupId;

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
        // groupId=6 gives "?groupId=6".
        return "?groupId=" + groupId;
    }

}
