/*
 * Request whose form fields are groupId and disturb, both sent as decimal strings with no URL
 * suffix. The reply is read as the bare BaseResponseData, so only the shared response fields are
 * parsed.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件描述：设置禁止接收群通知
 */

public class SetDisturbData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        map.put("disturb",disturb+"");
        map.put("groupId",groupId+"");
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public long groupId;
    public int disturb;

}
