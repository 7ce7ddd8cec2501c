/*
 * Describes a request keyed by albumId, which is sent only in the query string while getParams
 * returns null. The reply is read as GetAlbumDescReponse, which holds an array of Course.PageItem
 * entries.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetAlbumDescData extends BaseRequestData {
    public long albumId;
    @Override
    public Class<?> getResponseDataClass() {
        return GetAlbumDescReponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?albumId=" + albumId;
    }

    public static class GetAlbumDescReponse extends BaseResponseData {
        public Course.PageItem[] items;
    }
}
