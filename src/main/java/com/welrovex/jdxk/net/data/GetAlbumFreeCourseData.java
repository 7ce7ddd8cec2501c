/*
 * Requests an album's course list by albumId, which is passed only in the query string (getParams
 * returns null). The reply is read as AlbumFreeCourseResponseData, holding a Course array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetAlbumFreeCourseData extends BaseRequestData {
    public long   albumId;      //专辑id
    @Override
    public Class<?> getResponseDataClass() {
        return AlbumFreeCourseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?albumId=" + albumId;
    }

    public static class AlbumFreeCourseResponseData extends BaseResponseData {
        public Course[] list;
    }
}
