/*
 * Builds on the JSON request base instead of BaseRequestData. Both getParams and getStringParams
 * return null, and the reply is parsed as UpdateChatroomResponse, which carries one live-detail
 * result bean.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class UpdateChatroomData extends BaseJsonRequestData {


    public static class UpdateChatroomResponse extends BaseResponseData {

        public GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean pubLiveDetailResult;
    }


    @Override
    public Class<?> getResponseDataClass() {
        return UpdateChatroomResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return null;
    }
}
