/*
 * Builds the form parameters for a request that switches muting of a whole group on or off. The
 * reply is read as the plain base response, and no query suffix is added.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class LiveMuteAllData extends BaseRequestData {
    public long groupId;
    public int mute;  //是否全体禁言,1开启全体禁言,0取消全体禁言

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with "" turns the long into its decimal text, so groupId 42 is sent as
        // "42".
        params.put("groupId", "" + groupId);
        params.put("mute", "" + mute);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
