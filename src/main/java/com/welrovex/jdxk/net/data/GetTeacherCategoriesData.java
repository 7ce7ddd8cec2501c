package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.TeacherCategory;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

/**
 * Carries no parameters: a null map and an empty query string. The reply,
 * TeacherCategoryResponseData, wraps an array of TeacherCategory.
 */
public class GetTeacherCategoriesData extends BaseRequestData{

    @Override
    public Class<?> getResponseDataClass() {
        return TeacherCategoryResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns null where several sibling requests return an empty map, so anything reading
        // getParams across these classes meets both forms.
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class TeacherCategoryResponseData extends BaseResponseData{
        public TeacherCategory[] categories;
    }
}
