/*
 * Requests punch-order data using only a query string built from groupId, orderId and pageSize.
 * getParams returns null, so no key-value parameters are supplied. The reply is read into
 * PunchOrderData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.ClockContinuousItem;
import com.welrovex.jdxk.bean.ClockHistorySelfInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetPunchOrderData extends BaseRequestData {

    public long groupId;

    public long orderId;

    public int pageSize;

    @Override
    public Class<?> getResponseDataClass() {
        return PunchOrderData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // Values are joined unencoded in a fixed order: groupId=5, orderId=0 and pageSize=20 give
        // "?groupId=5&orderId=0&pageSize=20".
        return "?groupId=" + groupId + "&orderId=" + orderId + "&pageSize=" + pageSize;
    }

    /**
     * Reply shape: an array of ClockContinuousItem, a hash string and one ClockHistorySelfInfo.
     */
    public static class PunchOrderData extends BaseResponseData {
        public ClockContinuousItem[] list;

        public String hash;

        public ClockHistorySelfInfo selfInfo;
    }
}
