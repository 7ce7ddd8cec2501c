/*
 * Fetches live categories with an empty query string and null params; the reply is an array of
 * flat CategoriesBean records, each with a name, parent id, own id, display order, icon and code.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetLiveCategoriesData extends BaseRequestData {


    @Override
    public Class<?> getResponseDataClass() {
        return LiveCategoriesData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // The builder is never appended to, so this always returns an empty string.
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    public static class LiveCategoriesData extends BaseResponseData {
        public CategoriesBean[] categories;

        public static class CategoriesBean {
            public String name;

            public int parentId;

            public int id;

            public int showOrder;

            public String icon;

            public int code;
        }
    }
}
