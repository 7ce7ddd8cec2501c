/*
 * Receives WeChat SDK callbacks for account authorization. Each incoming intent is handed to the
 * IWXAPI, and a successful SendAuth response is routed by its state string to either binding the
 * WeChat account or logging in with it. Both paths send the code to ApiService, store the token,
 * uid and profile fields in SharedPrefs under "last_login", save the student through AppConfig,
 * and post a result code from 0 to 3 to the handler. handleMessage then records an analytics event
 * or shows the error text, notifies SettingsActivity or LoginFirstActivity, and closes the
 * activity half a second later.
 */
package com.welrovex.jdxk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.SettingsActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.BindOauth2Data;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements MessageCallback, IWXAPIEventHandler {
    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must run before any later intent
     * is handled.
     */
    private IWXAPI wxApi;
    /**
     * Built with this activity as its callback target. Network responses post their outcome here
     * instead of acting on the activity directly.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * 处理消息
     * 
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        // Codes: 0 is bind success, 1 is bind failure with the toast text in obj, 2 is login
        // success, and 3 is login failure with the toast text in obj.
        if (msg.what == 0) {
            MobclickAgent.onEvent(WXEntryActivity.this, "Register_register_success");
            SettingsActivity.cancelRequests();
        } else if (msg.what == 1) {
            ToastHelper.showToast(WXEntryActivity.this, (String) msg.obj);
            SettingsActivity.cancelTasks();
        } else if (msg.what == 2) {
            MobclickAgent.onEvent(WXEntryActivity.this, "Register_login_success");
            LoginFirstActivity.notifyLoginSuccess();
        } else if (msg.what == 3) {
            ToastHelper.showToast(WXEntryActivity.this, (String) msg.obj);
            LoginFirstActivity.notifyLoginFailed();
        }

        // Every message, including one with an unlisted code, ends the activity 500 ms after it is
        // handled.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        pendingTag = "微信分享结果页";
        pendingState = 1;

        // The same app id string is used to create the API and to register it. Signature checking
        // is turned off by the false argument.
        wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // handleIntent dispatches the launching intent to onReq or onResp on this activity.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent when an existing instance is reused
        // for another callback.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("main", "onreq");
        // Requests coming from WeChat are not processed; the activity simply closes.
        finish();

    }

    @Override
    public void onResp(BaseResp resp) {
        AppLogger.log("wxonresp==" + resp.errCode);

        // Cancelled or denied authorizations, and response types other than SendAuth, go to the
        // else branch.
        if ((resp instanceof SendAuth.Resp) && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            final SendAuth.Resp sendAuth = (SendAuth.Resp) resp;

            // The state must equal the prefix plus the current session id exactly. With session
            // "abc", only "bind_abc" binds and only "login_abc" logs in; a state from an earlier
            // session falls through to finish.
            if (("bind_" + AppConfig.getInstance().getSessionId()).equals(sendAuth.state)) {
                showPermissionDialog(sendAuth.code);
            } else if (("login_" + AppConfig.getInstance().getSessionId()).equals(sendAuth.state)) {
                loginWechat(sendAuth.code);
            } else {
                LoginFirstActivity.hideLoadingIfShown();
                finish();
            }
        } else {
            LoginFirstActivity.hideLoadingIfShown();
            finish();
        }
    }

    /**
     * 绑定微信
     * 
     * @param code
     *            授权码
     */
    private void showPermissionDialog(final String code) {
        // No dialog is shown. The authorization code is sent to the bind endpoint, and the result
        // is reported to the handler as code 0 or 1.
        BindOauth2Data data = new BindOauth2Data();
        data.code = code;
        data.type = "weixin";
        ApiService.getInstance().bindOauth2(data, new BaseRequest.BaseResponseListener<BindOauth2Data.BindOauth2>() {

            @Override
            public void onResponse(BaseRequestData req, int errCode, String errString,
                    BaseResponse<BindOauth2Data.BindOauth2> baseResp) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    // 绑定成功
                    SharedPrefs.getInstance().putString2("last_login", "token",
                            baseResp.data.token);
                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time",
                            System.currentTimeMillis());
                    SharedPrefs.getInstance().putLong2("last_login", "uid",
                            new Long(baseResp.data.uid).longValue());

                    // The union id is stored only when a student is returned, with null saved as
                    // an empty string.
                    if (baseResp.data.student != null) {
                        SharedPrefs.getInstance().putString2("last_login", "wxUnionId",
                                baseResp.data.student.wxUnionId == null ? "" : baseResp.data.student.wxUnionId);
                    }
                    Student student = baseResp.data.student;

                    // Binding passes false as the second argument, while the login path passes
                    // true.
                    AppConfig.getInstance().saveStudentInfo(student, false);

                    handler.sendEmptyMessage(0);
                } else {
                    // The default tip is used when the server gives a null or empty error string.
                    String errTip = "绑定微信失败";
                    if (errString != null && errString.length() >= 1) {
                        errTip = errString;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = errTip;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 微信登录
     * 
     * @param code
     *            授权码
     */
    private void loginWechat(final String code) {
        // Exchanges the authorization code at the login endpoint, and reports the result to the
        // handler as code 2 or 3.
        BindOauth2Data data = new BindOauth2Data();
        data.code = code;
        data.type = "weixin";
        ApiService.getInstance().loginOauth2(data, new BaseRequest.BaseResponseListener<BindOauth2Data.BindOauth2>() {

            @Override
            public void onResponse(BaseRequestData req, int errCode, String errString,
                    BaseResponse<BindOauth2Data.BindOauth2> baseResp) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    // 登录成功
                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time",
                            System.currentTimeMillis());
                    SharedPrefs.getInstance().putString2("last_login", "token",
                            baseResp.data.token);
                    SharedPrefs.getInstance().putLong2("last_login", "uid",
                            new Long(baseResp.data.uid).longValue());

                    if (baseResp.data.student != null) {
                        // A phone number of 0 is stored as an empty string; any other value is
                        // stored as its decimal text.
                        SharedPrefs.getInstance().putString2("last_login", "phone",
                                baseResp.data.student.phoneNumber == 0 ? "" : baseResp.data.student.phoneNumber + "");
                        SharedPrefs.getInstance().putString2("last_login", "wxUnionId",
                                baseResp.data.student.wxUnionId == null ? "" : baseResp.data.student.wxUnionId);

                        // 记录登录状态
                        try {
                            // Records the login type and nickname as a JSON string. A
                            // JSONException here skips only this record, and the rest of the login
                            // still completes.
                            JSONObject statusJson = new JSONObject();
                            statusJson.put("loginType", LoginFirstActivity.loginTypeWechat);
                            statusJson.put("nickName", baseResp.data.student.nick);
                            SharedPrefs.getInstance().putString2("last_login", "login_last_status",
                                    statusJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Student student = baseResp.data.student;

                    AppConfig.getInstance().saveStudentInfo(student, true);

                    handler.sendEmptyMessage(2);
                } else {
                    // The error text falls back to this default when the server gives no message.
                    String errTip = "微信登录失败";
                    if (errString != null && errString.length() >= 1) {
                        errTip = errString;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = errTip;
                    handler.sendMessage(msg);
                }
            }
        });
    }
}
