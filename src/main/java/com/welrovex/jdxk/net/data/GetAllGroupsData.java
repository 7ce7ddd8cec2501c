/*
 * Requests one page of groups filtered by categoryId. The values go in the query string while
 * getParams returns an empty map. AllGroupsData returns a Group array with count and pageCount.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetAllGroupsData extends BaseRequestData {
    public int pageNo;
    public int pageSize;
    public long categoryId;

    @Override
    public Class<?> getResponseDataClass() {
        return AllGroupsData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // For pageNo=1, pageSize=20 and categoryId=3 this yields
        // ?pageNo=1&pageSize=20&categoryId=3. Any int or long left unset is sent as 0.
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize + "&categoryId=" + categoryId;
    }

    public static class AllGroupsData extends BaseResponseData {
        public Group[] data;
        public int count;
        public int pageCount;
    }
}
