/*
 * Requests a course catalog by courseId through the query string, with getParams returning null.
 * The reply holds three separate parts (course, teacher and album), each typed by a class nested
 * in CourseCatalog.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.CourseCatalog;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetCourseCataLogData extends BaseRequestData {

    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return CourseCatalogResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?courseId=" + courseId;
    }

    public static class CourseCatalogResponseData extends BaseResponseData {
        public CourseCatalog.PubCourse pubCourse;
        public CourseCatalog.PubTeacher teacher;
        public CourseCatalog.PubAlbum pubAlbum;
    }
}
