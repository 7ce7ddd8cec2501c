/*
 * Sends a tid as the only query field and expects the reply to map straight onto GroupStatus
 * rather than onto a nested response class.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupStatus;
import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class GetGroupStatusData extends BaseRequestData {

    public String tid;

    @Override
    public Class<?> getResponseDataClass() {
        return GroupStatus.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // A null tid is appended as the text null.
        sb.append("?tid=").append(tid);
        return sb.toString();
    }

}
