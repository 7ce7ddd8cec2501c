/*
 * Builds the form parameters for leaving a group, sending groupId as its decimal string. It
 * expects only the base response and adds no query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class QuitGroupData extends BaseRequestData {
    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId+"");
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
