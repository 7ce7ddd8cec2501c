/*
 * Request data sending oldPass and newPass as params, with an empty string from getStringParams.
 * The reply parses as plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostChangePass extends BaseRequestData {
    public String oldPass;
    public String newPass;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("oldPass", oldPass);
        map.put("newPass", newPass);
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
