/*
 * Builds the form parameters that remove one member, expecting only the base response and adding
 * an empty query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class RemoveMemberData extends BaseRequestData {
    public long memberId;  // 被移除人的id
    public boolean forever; //是否将改用户永久移出该群,true 表示重新进此群不可见

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberId", ""+memberId);
        // The boolean goes out as the text "true" or "false".
        params.put("forever", ""+forever);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
