/*
 * Lists coupons filtered by one integer type sent in the query string, with an empty params map,
 * and maps the reply to a Coupon array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的优惠券请求类
 */
public class GetMyCouponsRequest extends BaseRequestData {

    public int type;

    @Override
    public Class<?> getResponseDataClass() {
        return MyCouponResponse.class;
    }


    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // e.g. type=0, the field's default, gives ?type=0.
        return "?type=" + type;
    }

    /**
     * 我的优惠券响应类
     */
    public static class MyCouponResponse extends BaseResponseData {
        public Coupon[] couponResultList;
    }
}
