/*
 * Fetches one group by groupId in the query string, with getParams returning null, and reads the
 * reply directly as a Group bean.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class GetGroupDetailData extends BaseRequestData{

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return Group.class;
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
