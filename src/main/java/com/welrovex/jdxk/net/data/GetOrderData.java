/*
 * Places an order by sending type and id in the params map, not the query string, and maps the
 * reply to order details: id, coupon, title, fee, type, course names, item info, pay type options
 * and shareFreeId. The reward field is added to the map only for the types named in its comment.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.bean.PayType;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求下单接口
 */
public class GetOrderData extends BaseRequestData {

    public int type;

    public long id;

    /**
     * 打赏数量，仅type为4、6、7时提交
     */
    public int reward = -1;
    

    @Override
    public Class<?> getResponseDataClass() {
        return OrderData.class;
    }


    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Values are stored as strings; e.g. type=2, id=30 gives {type=2, id=30} with no reward
        // key.
        params.put("type", "" + type);
        params.put("id", "" + id);
        if (type == 4 || type == 6 || type == 7) {
            // If the caller never sets reward, the default -1 is sent; e.g. type=4 with reward
            // unset gives reward=-1.
            params.put("reward", "" + reward);
        }
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }


    public static class OrderData extends BaseResponseData {

        /**
         * 下单成功后的id
         */
        public long orderId;

        /**
         * 优惠券信息
         */
        public GetPayCouponListData.GivePayCouponListData.CouponResultListBean coupon;

        /**
         * 下单成功后的标题
         */
        public String title;

        /**
         * 下单成功后的金额
         */
        public int totalFee;

        /**
         * 下单成功后的订单类型
         */
        public int type;

        /**
         * 课程名字数组
         */
        public String[] courseNames;
        //课程下单用，用于课程介绍
        public OrderItemObj obj;

        /**
         * 支付方式配置
         */
        public PayType[] payTypeList;

        public long shareFreeId;
    }
}
