/*
 * Entry login screen offering WeChat login, phone login, registration and a way out. Static
 * methods reach the live activity held in instance: loginWithWechat sends a WeChat authorization
 * request, notifyLoginSuccess and notifyLoginFailed post 101 and 102 to its weak handler, and
 * closeAfterLogin finishes it and reports RESULT_OK to WebActivity. When started with logoutFirst,
 * onCreate first clears a logged-in session. initViews shows the previous login's type and
 * nickname from the JSON that LoginActivity_new stores under "last_login".
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class LoginFirstActivity extends BaseActivity implements View.OnClickListener, MessageCallback {
    private LinearLayout wechatLayout;
    private LinearLayout statusLayout;
    private TextView registView;
    private TextView loginView;
    private TextView seeView;
    private TextView closeView;

    private TextView statusText;
    private ImageView statusIcon;
    /**
     * Type of the previous login read from preferences; it stays -1 when nothing is stored or
     * parsing fails, and the status row is then hidden.
     */
    private int loginType = -1;
    private String nickName;

    /**
     * Set from the "firstlogin" extra; it picks the see button or the close button and decides
     * whether closeAfterLogin may open MainActivity.
     */
    private boolean firstLogin;
    private boolean kickedOut;

    private IWXAPI wxApi;

    /**
     * Set from the "logoutFirst" extra; when true and a user is logged in, onCreate clears the
     * session.
     */
    private boolean logoutFirst;

    /**
     * Assigned in onCreate and cleared in onDestroy; every static method except
     * showPermissionDialog does nothing while it is null.
     */
    private static LoginFirstActivity instance;

    /**
     * Login type codes written into the last-login JSON: 1 for phone and 2 for WeChat, with WeChat
     * as the default.
     */
    public static int loginTypePhone = 1;
    public static int loginTypeWechat = 2;
    public static int loginTypeDefault = loginTypeWechat;

    private String wxAppId = "YOUR_WECHAT_APP_ID";

    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Finishes the entry screen after a login. A first-login session opens MainActivity only when
     * none exists yet, a kicked-out session opens it as well, and WebActivity gets RESULT_OK
     * before the finish.
     */
    public static void closeAfterLogin() {
        if (instance != null) {
            if (instance.firstLogin) {
                if (MainActivity.getInstance() == null) {
                    Intent intent = new Intent(instance, MainActivity.class);
                    instance.startActivity(intent);
                }
            }
            MobclickAgent.onEvent(instance, "Register_close");
            if(instance.kickedOut) {
                Intent intent = new Intent(instance, MainActivity.class);
                instance.startActivity(intent);
            }
            WebActivity.onDialogResult(Activity.RESULT_OK);
            instance.finish();
        }
    }

    /**
     * The loading text appears first and is hidden again when WeChat is missing or reports a
     * supported API below the SDK's value; otherwise the app id is registered and a SendAuth
     * request with scope snsapi_userinfo is sent.
     */
    public static void loginWithWechat() {
        if (instance != null) {
            instance.showToastMessage(instance.getString(R.string.login_loading));
            if (!instance.wxApi.isWXAppInstalled()){
                ToastHelper.showToast(instance,"请先安装微信应用");
                instance.loadingDialog.hideLoading();
            }else if(!(instance.wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT)){
                ToastHelper.showToast(instance,"请先更新微信应用");
                instance.loadingDialog.hideLoading();
            }else{
                instance.wxApi.registerApp(instance.wxAppId);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // state is "login_" followed by the session id, so a session id abc gives
                // login_abc; WeChat returns state with its reply.
                req.state = "login_" + AppConfig.getInstance().getSessionId();
                instance.wxApi.sendReq(req);
            }
        }
    }

    /**
     * Lets callers outside this activity post 101 so handleMessage runs the post-login work;
     * ignored when no instance exists.
     */
    public static void notifyLoginSuccess() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(101);
        }
    }

    /**
     * Posts 102 with no text, which only hides the loading dialog in handleMessage.
     */
    public static void notifyLoginFailed() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(102);
        }
    }

    public static void hideLoadingIfShown(){
        if(instance != null){
            if(instance.loadingDialog != null && instance.loadingDialog.isLoadingShown()){
                instance.loadingDialog.hideLoading();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with one confirm button on whatever activity BaseActivity
     * reports as current, which need not be this one; nothing happens when there is none.
     */
    public static void showPermissionDialog(String message) {
        if (BaseActivity.currentActivity() != null) {
            final Activity activity = BaseActivity.currentActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View layout = inflater.inflate(R.layout.dialog_kickout, null);
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setCancelable(false);
            // show() comes before setContentView because AlertDialog builds its own content when
            // first shown, which would replace a layout set earlier.
            dialog.show();
            layout.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            dialog.setContentView(layout);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width comes from the dialog_width dimension, truncated to whole pixels.
            lp.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.login_first);
        kickedOut = getIntent().getBooleanExtra("kickout", false);
        firstLogin = getIntent().getBooleanExtra("firstlogin", false);
        logoutFirst = getIntent().getBooleanExtra("logoutFirst", false);

        // A non-empty "msg" extra is shown in that dialog 300 ms after creation, through the weak
        // handler.
        final String msg = getIntent().getStringExtra("msg");
        if (!TextUtils.isEmpty(msg)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPermissionDialog(msg);
                }
            }, 300);
        }
        // initViews must run before bindClickListeners and before any loginWithWechat call, since
        // it assigns the views and creates wxApi.
        initViews();

        // Full sign-out: login info is cleared, the main tab goes back to index 0, downloads, note
        // pages, collections, payments and message sessions are cleared, the NIM session is logged
        // out, all notifications are cancelled and the change-user broadcast goes out.
        if (logoutFirst && AppConfig.getInstance().isLoggedIn()) {
            AppConfig.getInstance().clearLoginInfo();
            MainActivity.selectTab(0);
            CourseDownloader.getInstance().clearAll();
            NotePageLoaderCache.getInstance().clear();
            CollectManager.getInstance().clearCollected();
            PayManager.getInstance().clearAll();
            MessageCacheManager.getInstance().clearSessions();
            NIMClient.getService(AuthService.class).logout();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            sendChangeUserBroadcast();
        }
        bindClickListeners();
    }

    private void bindClickListeners() {
        wechatLayout.setOnClickListener(this);
        registView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        seeView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void initViews() {
        // WeChat API client built from the application context and wxAppId; loginWithWechat
        // dereferences it.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), wxAppId, true);
        wechatLayout = (LinearLayout) findViewById(R.id.layout_wechat);
        statusLayout = (LinearLayout) findViewById(R.id.lf_ll_login_status);
        registView = (TextView) findViewById(R.id.tv_mobile_regist);
        loginView = (TextView) findViewById(R.id.tv_mobile_login);
        seeView = (TextView) findViewById(R.id.tv_login_first_see);
        closeView = (TextView) findViewById(R.id.tv_login_first_close);
        statusIcon = (ImageView) findViewById(R.id.lf_iv_login_status);
        statusText = (TextView) findViewById(R.id.lf_tv_login_status);
        // A first login offers the see button leading into MainActivity; otherwise the close
        // button is shown.
        if (firstLogin) {
            seeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }

        // For {"loginType":1,"nickName":"nick"} the phone icon and "nick" are shown and the row is
        // visible; type 2 uses the WeChat icon; any other positive type keeps the default icon but
        // still shows the row; an empty string or a parse error leaves the row hidden.
        String loginStatusJsonStr = SharedPrefs.getInstance().getString("last_login", "login_last_status", "");
        if (TextUtils.isEmpty(loginStatusJsonStr)) {
            statusLayout.setVisibility(View.GONE);
        } else {
            try {
                JSONObject loginStatusJson = new JSONObject(loginStatusJsonStr);
                loginType = loginStatusJson.optInt("loginType", -1);
                nickName = loginStatusJson.optString("nickName", "");

                if (loginType == loginTypePhone) {
                    statusIcon.setImageResource(R.drawable.login_status_phone);
                } else if (loginType == loginTypeWechat) {
                    statusIcon.setImageResource(R.drawable.login_status_wx);
                }

                statusText.setText(nickName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (loginType > 0) {
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same path as the static call, with this activity as instance.
            case R.id.layout_wechat:
                MobclickAgent.onEvent(this, "Register_weixin");
                loginWithWechat();
                break;
            case R.id.tv_mobile_regist:
                Intent intent = new Intent(LoginFirstActivity.this, RegistActivity_new.class);
                intent.putExtra("mode", 0);
                startActivity(intent);
                break;
            // Passes the kickout flag on, so the phone login screen exits the same way this one
            // does.
            case R.id.tv_mobile_login:
                intent = new Intent(LoginFirstActivity.this, LoginActivity_new.class);
                intent.putExtra("kickout", kickedOut);
                startActivity(intent);
                break;
            // Skips login and opens MainActivity with no transition animation.
            case R.id.tv_login_first_see:
                startActivity(new Intent(LoginFirstActivity.this, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.anim_no_anim,R.anim.anim_no_anim);
                break;
            case R.id.tv_login_first_close:
                onBackPressed();
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // Same post-login work as the phone login screen: sessions restored, the name
                // dialog flag reset, albums deleted and the storage permission requested with code
                // 0.
                MessageCacheManager.getInstance().restoreSessions();
                SharedPrefs.getInstance().putInt2("last_login", "show_name_set_dialog", 0);
                new AlbumDao(this).deleteAll();
                MobclickAgent.onEvent(this, "Register_login_success");

                //申请文件读写权限
                if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                } else {
                    CourseDownloader.getInstance().removeListener2(handler);
                }
                return;
            case 102:
                String message = (String) msg.obj;
                // An empty text only hides loading; a non-empty one becomes a toast, or the
                // network error string when offline.
                if (message == null || message.length() <= 0) {
                    loadingDialog.hideLoading();
                } else {
                    if(!CommonUtils.isNetworkAvailable(this)){
                        showToast(getResources().getString(R.string.net_work_error),false);
                    }else{
                        showToast(message,false);
                    }
                }
                return;
            case 103:
                // Final step: broadcast the user change, hide loading if shown, then close through
                // closeAfterLogin.
                sendChangeUserBroadcast();
                if(loadingDialog!=null&&loadingDialog.isLoadingShown()){
                    loadingDialog.hideLoading();
                }
                closeAfterLogin();
                break;
        }
    }

    private void sendChangeUserBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.changeuser");
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(this, "Register_close");
        if(kickedOut) {
            startActivity(new Intent(LoginFirstActivity.this, MainActivity.class));
        }
        WebActivity.onDialogResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one used in handleMessage case 101; a denial only produces a
        // toast, and the listener is removed either way.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastHelper.showToast(this, "获取文件权限失败");
            }
            CourseDownloader.getInstance().removeListener2(handler);
        }
    }
}
