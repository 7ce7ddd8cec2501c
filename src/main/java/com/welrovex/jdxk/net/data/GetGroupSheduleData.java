/*
 * Requests a group's schedule list: getStringParams turns groupId into a one-field query string,
 * and the nested response class holds the returned GroupShedule array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupSheduleData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return GroupSheduleData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // With groupId=12 this yields ?groupId=12; a zero id is still sent, as ?groupId=0.
        sb.append("?groupId=").append(groupId);
        return sb.toString();
    }

    public static class GroupSheduleData extends BaseResponseData {
        public GroupShedule[] list;
    }
}
