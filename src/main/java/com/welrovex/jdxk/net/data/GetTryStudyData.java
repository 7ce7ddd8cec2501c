package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends id in the query string with an empty map. The reply, TryStudyData, wraps an array of
 * Album.
 */
public class GetTryStudyData extends BaseRequestData{

    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return TryStudyData.class;
    }

    @Override
    public String getStringParams() {
        // id=3 gives "?id=3".
        return "?id=" + id;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class TryStudyData extends BaseResponseData{
        public Album[] albumList;
    }
}
