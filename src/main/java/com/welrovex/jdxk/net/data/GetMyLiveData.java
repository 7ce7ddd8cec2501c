/*
 * Pages through a live session list by an orderId value with pageSize preset to 10, and maps the
 * reply to an array of LiveListBean records from GetLiveRecommedListData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetMyLiveData extends BaseRequestData {

    public long orderId;

    /**
     * With only the defaults set, the query is ?orderId=0&pageSize=10.
     */
    public int pageSize = 10;


    @Override
    public Class<?> getResponseDataClass() {
        return MyLiveListData.class;
    }


    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("?orderId=").append(orderId)
                .append("&pageSize=").append(pageSize);
        return sb.toString();
    }

    public static  class MyLiveListData extends BaseResponseData {
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] list;
    }
}
