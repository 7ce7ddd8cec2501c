/*
 * Request data asking for an order's pay parameters: payType and orderId always go into the
 * params, couponId only when non-null. The reply parses as PayParamsData, whose single data string
 * holds the result.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetPayParamsData extends BaseRequestData {
    public String payType;
    public String orderId;
    public String couponId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("payType", payType);
        map.put("orderId", orderId);
        if (couponId != null) {
            map.put("couponId", couponId);
        }
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return PayParamsData.class;
    }

    /**
     * The pay parameters, encrypted; AesCrypto.decrypt opens them with the pay type.
     */
    public static class PayParamsData extends BaseResponseData {
        public String data;
    }
}
