/*
 * Unlike its neighbours, this request passes albumId only through the parameter map and returns an
 * empty query string. The reply is read as AlbumInfoData, holding one Album.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetAlbumInfoData extends BaseRequestData {
    public long albumId;

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumInfoData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Concatenating with "" turns the long into its decimal text, so 42 becomes "42".
        params.put("albumId", "" + albumId);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class AlbumInfoData extends BaseResponseData{
        public Album album;//专辑对象
    }

}
