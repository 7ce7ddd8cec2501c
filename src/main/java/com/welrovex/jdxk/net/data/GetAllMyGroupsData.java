/*
 * A request with no parameters: getParams returns null and the query string is empty. The reply is
 * read as GetAllMyGroupResponse, holding a Group array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetAllMyGroupsData extends BaseRequestData {
    @Override
    public Class<?> getResponseDataClass() {
        return GetAllMyGroupResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class GetAllMyGroupResponse extends BaseResponseData {
        public Group[] data;
    }
}
