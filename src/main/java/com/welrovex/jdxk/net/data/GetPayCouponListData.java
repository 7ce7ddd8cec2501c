/*
 * Asks which coupons apply to one item, sending type and itemId in the query, and declares
 * CouponResultListBean, which GetOrderData's response also uses for its coupon field.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取可使用的优惠券列表请求类
 */
public class GetPayCouponListData extends BaseRequestData {

    /**
     * 条目类型
     */
    public int type = 1;

    /**
     * 条目id
     */
    public long itemId;

    @Override
    public Class<?> getResponseDataClass() {
        return GivePayCouponListData.class;
    }

    @Override
    public String getStringParams() {
        // type defaults to 1, so setting only itemId=88 gives ?type=1&itemId=88.
        return "?type=" + type + "&itemId=" + itemId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    public static class GivePayCouponListData extends BaseResponseData {
        public CouponResultListBean[] couponResultList;


        public static class CouponResultListBean extends BaseResponseData {

            public String title;
            public String description;
            public long id;
            public float price;
            public long startDate;
            public long endDate;
            public int status;

            /**
             * A Java boolean field defaults to false, so a bean starts unchecked unless something
             * sets it.
             */
            public boolean isCheck;
        }
    }
}
