package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends albumId and token as key-value parameters with an empty query string, and expects only the
 * base response type.
 */
public class JoinPrivateAlbumData extends BaseRequestData {
    public long albumId;
    public String token;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        // Concatenating with "" writes the long as decimal text, so albumId=21 becomes "21".
        map.put("albumId", "" + albumId);
        // token is stored unchanged, so a null token leaves a null value in the map.
        map.put("token", token);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

}
