/*
 * Builds the form parameters to mute or unmute one member of a group, expecting only the base
 * response. All three fields are sent as decimal strings under their own names, and the query
 * suffix is empty.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class MuteLiveSingleData extends BaseRequestData {
    public long groupId;
    public long targetUserId;
    public int mute; // 1为禁言, 0为取消禁言


    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", "" + groupId);
        params.put("targetUserId", "" + targetUserId);
        params.put("mute", "" + mute);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
