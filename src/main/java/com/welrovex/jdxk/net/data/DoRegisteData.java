/*
 * Request data for registering: phone, code and password are put into the params even when null,
 * and areaCode is added only when set. The reply parses as plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoRegisteData extends BaseRequestData {
    public String phone;
    public String code;
    public String password;
    public String areaCode;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        map.put("password", password);
        if (areaCode != null) {
            map.put("areaCode", areaCode);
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
