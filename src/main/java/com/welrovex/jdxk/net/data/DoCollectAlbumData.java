/*
 * Builds the request that collects an album; albumId goes only into the query string, e.g.
 * "?albumId=9", getParams returns null and the reply is a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoCollectAlbumData extends BaseRequestData {
    public long albumId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?albumId=" + albumId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
