/*
 * Requests the slides for one group by groupId in the query string, with getParams returning null.
 * The reply is read directly as a ClassSlides object rather than a nested response class.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class GetGroupClassSlidesData extends BaseRequestData{

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return ClassSlides.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?groupId=" + groupId;
    }
}
