/*
 * Fetches the category tree with no parameters: getParams returns null and the query string is
 * empty. The reply is read as CategoryTreeData, holding an array of Category.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetCategoryTreeData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return CategoryTreeData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class CategoryTreeData extends BaseResponseData {
        public Category[] categories;
    }
}
