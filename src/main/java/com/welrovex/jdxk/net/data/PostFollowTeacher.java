/*
 * Builds the form parameters to follow or unfollow a teacher, expecting only the base response and
 * adding an empty query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostFollowTeacher extends BaseRequestData {
    public long teacherId;
    public int type;  // 1:关注，0：取消

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // teacherId is sent under the key "id", and type is sent as its decimal digit.
        params.put("id", "" + teacherId);
        params.put("type", "" + type);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
