/*
 * Builds the form parameters that switch reminders for one group on or off, expecting only the
 * base response. groupId and remind go out as decimal strings, and the query suffix is empty.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class LiveRemindData extends BaseRequestData {
    public long groupId;
    public int remind;  // 1为开启提醒，0为关闭提醒


    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", "" + groupId);
        params.put("remind", "" + remind);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
