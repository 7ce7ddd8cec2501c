/*
 * Declares a request that sends no parameters: a null form map and an empty query suffix. Its
 * reply is read as RefreshToken, which carries a single token string.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class RefreshTokenData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return RefreshToken.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class RefreshToken extends BaseResponseData {
        public String token;
    }
}
