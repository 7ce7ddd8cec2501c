/*
 * Requests the list of group categories with no parameters: getParams returns null,
 * getStringParams returns an empty string, and the reply maps to a GroupCategory array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupCategory;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupsCategoriesData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return GroupCategoryResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // No leading ? here, unlike the other requests in this package.
        return "";
    }

    public static class GroupCategoryResponseData extends BaseResponseData {
        public GroupCategory[] categories;
    }
}
