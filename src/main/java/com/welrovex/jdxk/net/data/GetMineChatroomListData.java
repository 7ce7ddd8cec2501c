/*
 * Requests a chat room list with no query fields and null params, and maps the reply to an array
 * of the LiveListBean records defined in GetLiveRecommedListData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetMineChatroomListData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return MineChatroomListData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // Always an empty string.
        return sb.toString();
    }

    public static class MineChatroomListData extends BaseResponseData {
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] list;
    }
}
