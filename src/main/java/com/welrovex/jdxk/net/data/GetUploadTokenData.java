package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries no parameters: an empty query string and an empty map. The reply, UploadTokenData, holds
 * one token string.
 */
public class GetUploadTokenData extends BaseRequestData{

    @Override
    public Class<?> getResponseDataClass() {
        return UploadTokenData.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class UploadTokenData extends BaseResponseData {
        public String token;
    }
}
