/*
 * Builds the form parameters for a payment feedback report, expecting only the base response and
 * adding an empty query suffix.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PayFeedbackData extends BaseRequestData{
    public int type; //	类型，0-微信支付，1-支付宝，3-充值,5-课程购买
    public String objId; // 类型ID
    public String msg;  //	描述
    public String phone; //	联系电话

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "" + type);
        // A null objId is sent as "0" rather than being left out.
        params.put("objId", objId == null ? "0" : objId);
        params.put("msg", msg);
        // The phone field is sent under the key "contact", not "phone".
        params.put("contact", phone);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
