/*
 * Receives WeChat Pay results. Intents from onCreate and onNewIntent are passed to the IWXAPI,
 * whose onResp callback maps a pay response's error code to PayManager's cancel, fail or success
 * page and then finishes the activity.
 */
package com.welrovex.jdxk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.PayManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        pendingTag = "微信支付结果页";
        pendingState = 1;
        // Uses the two-argument factory and does not call registerApp, unlike the auth entry
        // activity.
        wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Re-dispatches when a reused instance receives a new payment result.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored, and the activity stays open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PayManager.getInstance().startPayCancelPage(this);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                PayManager.getInstance().startPayFailPage(this);
                break;
            case BaseResp.ErrCode.ERR_OK:
                PayManager.getInstance().startPaySuccessPage(this);
                break;
            // Other error codes open no result page, but the activity still finishes below.
            default:
                break;
            }
            finish();
        }
    }
}
