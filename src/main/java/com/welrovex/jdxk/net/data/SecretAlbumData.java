/*
 * Describes a paged album list request. getParams sends orderId and pageSize as string form
 * fields, and getStringParams adds no URL suffix. The reply is parsed as GetSecretAlbumData, which
 * holds a total count and an album array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class SecretAlbumData extends BaseRequestData{
    @Override
    public Class<?> getResponseDataClass() {
        return GetSecretAlbumData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> map = new HashMap<>();
        // Concatenating with "" gives decimal text, so orderId 42 is sent as "42" and an unset
        // field is sent as "0".
        map.put("orderId",orderId+"");
        map.put("pageSize",pageSize+"");
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }
    public long orderId;
    public int pageSize;
    public static class GetSecretAlbumData extends BaseResponseData{
        public int totalCount;
        public Album[]albumList;
    }
}
