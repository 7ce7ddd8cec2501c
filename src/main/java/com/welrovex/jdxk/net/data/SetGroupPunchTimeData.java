/*
 * Request that sends a group id, a start time and an end time as decimal strings, plus a free-text
 * desc, all as form fields. No URL suffix is added, and the reply is the bare BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件描述：设置作业提交时间
 */

public class SetGroupPunchTimeData extends BaseRequestData{
    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        map.put("groupId",groupId+"");
        map.put("startTime",startTime+"");
        map.put("endTime",endTime+"");
        // desc is put in unconverted, so a null desc becomes a null map value rather than the text
        // "null".
        map.put("desc",desc);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public long groupId;
    public long startTime;
    public long endTime;
    public String desc;
}
