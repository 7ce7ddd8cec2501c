/*
 * Asks for a live room's address and state by groupId: the id goes in the query string while
 * getParams supplies an empty map. The response holds the room's status, time window, mute flag,
 * creator, assistants, room id and server time.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetLiveAddressData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveAddressResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        // A new empty map on each call, so changes to it reach no other request.
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("?groupId=").append(groupId);
        return sb.toString();
    }

    public static class LiveAddressResponse extends BaseResponseData {
        public int status;

        public long startTime;

        public long endTime;

        public int isMute;

        public long creator;

        public String[] assistant;

        public long roomid;

        public int pullMsgFromServer;

        public long currentSystemTime;
    }
}
