package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends orderId, teacherId and pageSize in the query string with an empty map. The reply,
 * AlbumData, wraps an array of Album.
 */
public class GetTeacherAlbumData extends BaseRequestData {

    public long orderId;
    public long teacherId;
    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // orderId=0, teacherId=9 and pageSize=20 give "?orderId=0&teacherId=9&pageSize=20".
        return "?orderId=" + orderId + "&teacherId=" + teacherId + "&pageSize=" + pageSize;
    }

    public static class AlbumData extends BaseResponseData {
        public Album[] albumList;
    }

}
