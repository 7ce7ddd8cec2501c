/*
 * Fetches a batch of live messages for a group, optionally anchored at a timestamp, and maps the
 * reply to a JDXKMessage array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.JDXKMessage;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetLiveMsgData extends BaseRequestData {

    public long groupId;

    public long timestamp;

    public int count;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveMsgResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // Only a positive timestamp is sent, so leaving the default 0 asks without an anchor:
        // timestamp=0, groupId=5, count=20 gives ?groupId=5&count=20, while timestamp=1000 gives
        // ?groupId=5&timestamp=1000&count=20.
        if (timestamp > 0) {
            sb.append("?groupId=").append(groupId)
                    .append("&timestamp=").append(timestamp)
                    .append("&count=").append(count);
        } else {
            sb.append("?groupId=").append(groupId)
                    .append("&count=").append(count);
        }
        return sb.toString();
    }

    public static class LiveMsgResponseData extends BaseResponseData {

        public JDXKMessage[] messageList;
    }
}
