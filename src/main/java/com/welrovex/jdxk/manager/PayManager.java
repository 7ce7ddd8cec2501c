/*
 * Sends WeChat payment requests and passes payment results on to the rest of the app. sendWxPay
 * stores the order key and builds a PayReq from the server's JSON. dispatchPayResult later marks
 * that key as paid and, depending on which marker the key contains, sends a purchase broadcast,
 * refreshes screens or tells reward callbacks to cancel. The three startPay*Page methods open
 * PayingActivity with paystate 0, -1 or -2 unless the matching PayingActivity static call returns
 * true. paidMap records paid keys for isPaid checks until they are cleared.
 */
package com.welrovex.jdxk.manager;

import android.content.Context;
import android.content.Intent;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.activity.pay.PayingActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.fragment.MyLiveFragment;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PayManager {
    IWXAPI wxApi;
    private HashMap<String, Boolean> paidMap;
    private String payOrderKey;
    private ArrayList<PayCallback> callbacks;

    private PayManager() {
        // The SDK instance is created and registered with the same app id before any request is
        // sent.
        wxApi = WXAPIFactory.createWXAPI(MyApplication.getInstance().getApplication(),
                "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        paidMap = new HashMap<>();
        callbacks = new ArrayList<>();
    }

    private static PayManager instance;

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void startPaySuccessPage(Context context) {
        // The page is launched only when showPayingLoading returns false.
        boolean show = PayingActivity.showPayingLoading();
        if (!show) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", 0);
            context.startActivity(intent);
        }
    }

    public void startPayFailPage(Context context) {
        boolean show = PayingActivity.cancelTasks();
        if (!show) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", -1);
            context.startActivity(intent);
        }
    }

    public void startPayCancelPage(Context context) {
        boolean show = PayingActivity.cancelRequests();
        if (!show) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", -2);
            context.startActivity(intent);
        }
    }

    public void dispatchPayResult() {
        // Depends on payOrderKey having been set by sendWxPay or setPayOrderKey; the key is marked
        // paid before any branch runs.
        paidMap.put(payOrderKey, true);
        // Markers are tested with contains in the order c_, a_, g_, reward_, l_, p_, and only the
        // first match runs.
        if (payOrderKey.contains("c_")) {
            // The id is the second underscore-separated part; for example, "c_123" gives 123, and
            // a non-numeric part throws NumberFormatException.
            long courseId = Long.parseLong(payOrderKey.split("_")[1]);
            broadcastBuyCourse(courseId);
        } else if (payOrderKey.contains("a_")) {
            long albumId = Long.parseLong(payOrderKey.split("_")[1]);
            broadcastBuyAlbum(albumId);
        } else if (payOrderKey.contains("g_")) {
            long groupId = Long.parseLong(payOrderKey.split("_")[1]);
            broadcastBuyGroup(groupId);
        } else if (payOrderKey.contains("reward_")) {
            // Reward payments broadcast nothing; each registered callback cancels its tasks, then
            // RewardPayActivity.wechatCheck runs.
            for (PayCallback callback : callbacks) {
                if (callback != null) {
                    callback.cancelTasks();
                }
            }
            RewardPayActivity.wechatCheck();
        } else if (payOrderKey.contains("l_")) {
            long jiemuId = Long.parseLong(payOrderKey.split("_")[1]);
            MyLiveFragment.refreshIfAlive(jiemuId);
            broadcastBuyLive(jiemuId);
        } else if (payOrderKey.contains("p_")) {
            long jiemuId = Long.parseLong(payOrderKey.split("_")[1]);
            MyLiveFragment.refreshIfAlive(jiemuId);
            MyCourseFragment.initHeader();
            broadcastBuyPackage(jiemuId);
        }
        // Runs for every key, including ones that match no marker.
        PayActivity.cancelTasks();
        PayActivity.cancelRequests();
    }

    public void sendWxPay(String reqData, String payOrderKey, Context context) {
        this.payOrderKey = payOrderKey;
        PayReq request = new PayReq();
        final String Key_AppId = "appid";
        final String Key_PartnerId = "partnerid";
        final String Key_PrepayId = "prepayid";
        final String Key_NonceStr = "noncestr";
        final String Key_TimeStamp = "timestamp";
        final String Key_Package = "package";
        final String Key_Sign = "sign";
        try {
            // Any missing field throws and is caught, so no request is sent, though payOrderKey
            // has already been replaced.
            JSONObject json = new JSONObject(reqData);
            request.appId = json.getString(Key_AppId);
            request.partnerId = json.getString(Key_PartnerId);
            request.prepayId = json.getString(Key_PrepayId);
            request.packageValue = json.getString(Key_Package);
            request.nonceStr = json.getString(Key_NonceStr);
            request.timeStamp = json.getString(Key_TimeStamp);
            request.sign = json.getString(Key_Sign);
            wxApi.sendReq(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPayOrderKey() {
        return payOrderKey;
    }

    public void setPayOrderKey(String payOrderKey) {
        this.payOrderKey = payOrderKey;
    }

    public boolean isPaid(String key) {
        // A key that was never recorded returns false.
        return paidMap.get(key) != null && paidMap.get(key);
    }

    public void clearPaid(String key) {
        paidMap.remove(key);
    }

    public void clearAll() {
        paidMap.clear();
    }

    private void broadcastBuyCourse(long id) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.buynewcourse");
        intent.putExtra("courseId", id);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    private void broadcastBuyAlbum(long id) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.buynewalbum");
        intent.putExtra("albumId", id);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    private void broadcastBuyGroup(long id) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.buynewgroup");
        intent.putExtra("groupId", id);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    /**
     * Live and package purchases put their id under the "groupId" extra, like group purchases, so
     * receivers read that name.
     */
    private void broadcastBuyLive(long id) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.buynewlive");
        intent.putExtra("groupId", id);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    private void broadcastBuyPackage(long id) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.buynewpackage");
        intent.putExtra("groupId", id);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    public void addCallback(PayCallback callback) {
        // Null and already registered callbacks are ignored, so each callback is called at most
        // once per dispatch.
        if (callbacks.contains(callback) || callback == null) {
            return;
        }
        callbacks.add(callback);
    }

    public void removeCallback(PayCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    public interface PayCallback {
        public void cancelTasks();
    }
}
