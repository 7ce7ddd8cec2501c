/*
 * Pages through messages using an orderId value and a page size, with an empty params map; the
 * reply has count, pageCount and a KMessage array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.KMessage;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMessageListData extends BaseRequestData {

    public long orderId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return MessageListData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // e.g. orderId=0, pageSize=20 gives ?orderId=0&pageSize=20; no pageNo is sent, so only
        // orderId marks the position.
        sb.append("?orderId=").append(orderId).append("&pageSize=").append(pageSize);
        return sb.toString();
    }

    public static class MessageListData extends BaseResponseData {
        public int count;
        public int pageCount;
        public KMessage[] data;
    }
}
