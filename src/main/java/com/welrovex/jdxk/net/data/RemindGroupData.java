/*
 * Request that sends a group id and a text as two form parameters, with an empty string body, and
 * reads the reply as the plain base response type.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class RemindGroupData extends BaseRequestData {
    public long groupId;
    public String text;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        // The id becomes its decimal string through concatenation, and text is stored as it is, so
        // a null text gives a null map value.
        map.put("groupId", groupId + "");
        map.put("text", text);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
