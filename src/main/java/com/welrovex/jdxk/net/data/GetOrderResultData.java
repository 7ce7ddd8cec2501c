/*
 * Looks up an order by its id and maps the reply to a wrapper holding one Order.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Order;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetOrderResultData extends BaseRequestData {
    /**
     * Kept as a String, unlike the long orderId in GetOrderData's response, and appended without
     * encoding; null gives ?orderId=null.
     */
    public String orderId;

    @Override
    public Class<?> getResponseDataClass() {
        return OrderResultData.class;
    }


    @Override
    public Map<String, String> getParams() {
       
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("?orderId=").append(orderId);
        return sb.toString();
    }


    public static class OrderResultData extends BaseResponseData {

        public Order order;


    }


}
