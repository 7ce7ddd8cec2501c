/*
 * Builds the request that adds a course to an album, sending courseId only in the query string and
 * reading the reply as a plain BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class AddCourseToAlbumData extends BaseRequestData{
    public long courseId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

}
