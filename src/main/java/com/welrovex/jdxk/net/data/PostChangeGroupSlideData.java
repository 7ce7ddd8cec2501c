/*
 * A BaseJsonRequestData subclass whose reply is parsed as ClassSlides. It returns null for both
 * the form parameter map and the query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClassSlides;

import java.util.Map;

public class PostChangeGroupSlideData extends BaseJsonRequestData {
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
        return null;
    }


}
