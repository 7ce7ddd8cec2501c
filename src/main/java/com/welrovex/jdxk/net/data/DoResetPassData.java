/*
 * Request data putting code, password and phone into the params map. The reply parses as
 * BaseResponseData, with only the base response fields.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoResetPassData extends BaseRequestData {
    public String code;
    public String password;
    public String phone;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("password", password);
        map.put("phone", phone);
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
