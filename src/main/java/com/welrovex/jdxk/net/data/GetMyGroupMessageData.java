/*
 * Sends a single tids string in the query and maps the reply to a GroupInfo array, with an empty
 * params map.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMyGroupMessageData extends BaseRequestData {

    public String tids;

    @Override
    public Class<?> getResponseDataClass() {
        return MyGroupMessageData.class;
    }


    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // tids is appended as given, with no URL encoding, so any separators in it pass through
        // unchanged; null becomes the text null.
        sb.append("?tids=").append(tids);
        return sb.toString();
    }

    public static class MyGroupMessageData extends BaseResponseData {
        public GroupInfo[] list;
    }
}
