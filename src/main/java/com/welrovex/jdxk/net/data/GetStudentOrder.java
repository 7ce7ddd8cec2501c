/*
 * Sends pageSize and lastId in the query string and returns an empty map. The reply,
 * GetStudentOrderData, wraps an array of Order.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Order;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetStudentOrder extends BaseRequestData {
    public long lastId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return GetStudentOrderData.class;
    }

    @Override
    public String getStringParams() {
        // pageSize comes first here: pageSize=10 and lastId=0 give "?pageSize=10&lastId=0".
        return "?pageSize=" + pageSize + "&lastId=" + lastId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GetStudentOrderData extends BaseResponseData {
        public Order[] orderList;
    }
}
