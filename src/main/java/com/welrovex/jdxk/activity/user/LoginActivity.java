/*
 * Login screen offering a phone/password form and WeChat authorisation. A static instance lets
 * outside code drive it: startWeChatLogin, postLoginSuccess and postLoginFailure act on it, and
 * the latter two send messages to its handler. handleMessage then runs the login steps: on success
 * it checks the storage permission before loading user info. When that load reports back, it
 * broadcasts a user change and finishes the screen, opening MainActivity first when the screen was
 * opened after a kick-out.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.SessionHolder;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.handler.FragmentHandler;
import com.welrovex.jdxk.helper.UserHelper;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.manager.SessionManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.util.NetworkUtil;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Timer;

public class LoginActivity extends BaseActivity implements TextWatcher, MessageCallback {
    EditText phoneEdit;
    EditText passwordEdit;
    ImageView hidePassView;
    boolean passwordHidden;

    InputMethodManager inputMethodManager;
    /**
     * Set in onCreate and cleared in onDestroy; every static helper does nothing while it is null.
     */
    private static LoginActivity instance;
    private TextView loginButton;

    String savedPhone;
    String savedPassword;

    /**
     * Read from the "kickout" extra. When true, both leaving by back and finishing after login
     * start MainActivity before finish.
     */
    boolean kickedOut;
    /**
     * Built with this activity, which implements MessageCallback. postLoginSuccess,
     * postLoginFailure and SessionManager.loadUserInfo all send their messages to this handler.
     */
    FragmentHandler handler = new FragmentHandler(this);
    private BaseRequest<BaseResponseData> loginRequest;
    private IWXAPI wxApi;
    private String wxAppId = "YOUR_WECHAT_APP_ID";
    private LinearLayout wechatLayout;
    private LinearLayout otherLoginLayout;
    /**
     * Rescheduled on every onResume and cancelled in onPause, so at most one LoginResumeTimerTask
     * is pending.
     */
    private Timer resumeTimer;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                new UserHelper(this).onLoginSuccess();
                MobclickAgent.onEvent(this, "Register_login_success");
                // If the permission is missing, it is requested with code 0, and loadUserInfo then
                // runs in onRequestPermissionsResult instead. Either branch therefore reaches
                // loadUserInfo once.
                if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    SessionManager.getInstance().loadUserInfo(handler);
                }
                break;
            case 102:
                String msg1 = (String) msg.obj;
                // A non-empty message is shown, replaced by the net_work_error string when
                // offline. A null or empty one only dismisses the loading dialog.
                if (msg1 != null && msg1.length() > 0) {
                    boolean connected = NetworkUtil.isConnected((Context) this);
                    if (!connected)
                        showMessage(getResources().getString(R.string.net_work_error), false);
                    else
                        showMessage(msg1, false);
                } else {
                    loadingDialog.dismissDialog();
                }
                break;
            case 103:
                // Order: broadcast the user change, close the dialog if showing, open MainActivity
                // when kickedOut, then finish.
                sendChangeUserBroadcast();
                if (loadingDialog != null && loadingDialog.isDialogShowing()) {
                    loadingDialog.dismissDialog();
                }
                if (kickedOut)
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Lets other screens close the login page; does nothing when no instance is alive.
     */
    public static void finishInstance() {
        if (LoginActivity.instance != null)
            LoginActivity.instance.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_login);
        pageName = "登录页";

        kickedOut = getIntent().getBooleanExtra("kickout", false);
        String msg = getIntent().getStringExtra("msg");
        if (!TextUtils.isEmpty(msg)) {
            // A message passed in the "msg" extra is shown 300 ms later through the handler.
            handler.postDelayed(new LoginMessageRunnable(this, msg), 300);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("page", "login");
        MobclickAgent.onEvent(LoginActivity.this, "Register_page", map);
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), wxAppId, true);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.addTextChangedListener(this);

        passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.addTextChangedListener(this);

        // The password starts masked; passwordHidden records that state for the toggle listener
        // attached below.
        passwordHidden = true;
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        hidePassView = (ImageView) findViewById(R.id.hide_pass);
        wechatLayout = (LinearLayout) findViewById(R.id.layout_wechat);
        wechatLayout.setOnClickListener(new WechatLoginClickListener(this));
        otherLoginLayout = (LinearLayout) findViewById(R.id.other_login_layout);
        hidePassView.setOnClickListener(new HidePasswordClickListener(this));

        loginButton = (TextView) findViewById(R.id.login);
        loginButton.setOnClickListener(new LoginClickListener(this));

        findViewById(R.id.forget_pass).setOnClickListener(new ForgetPasswordClickListener(this));
        findViewById(R.id.regist).setOnClickListener(new RegisterClickListener(this));

        // Prefills the last phone stored under "last_login"/"phone", places the cursor at its end
        // and moves focus to the password field.
        String lastPhone = PreferenceHelper.getInstance().getString("last_login", "phone", "");
        if (!lastPhone.equals("")) {
            phoneEdit.setText(lastPhone);
            phoneEdit.setSelection(phoneEdit.getText().length());
            passwordEdit.requestFocus();
        }
        findViewById(R.id.close).setOnClickListener(new CloseClickListener(this));
    }

    /**
     * Shows the loading dialog, then checks first that WeChat is installed and then that its API
     * is supported. Either failure shows a toast and dismisses the dialog. Otherwise it registers
     * the app id and sends an auth request.
     */
    public static void startWeChatLogin() {
        if (instance != null) {
            instance.showLoading();
            if (!instance.wxApi.isWXAppInstalled()) {
                ToastUtils.show(instance, "请先安装微信应用");
                instance.loadingDialog.dismissDialog();
            } else if (!instance.wxApi.isWXAppSupportAPI()) {
                ToastUtils.show(instance, "请先更新微信应用");
                instance.loadingDialog.dismissDialog();
            } else {
                instance.wxApi.registerApp(instance.wxAppId);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The WeChat SDK echoes state back in its auth response. Here state is "login_"
                // followed by SessionHolder's login state.
                req.state = "login_" + SessionHolder.getInstance().getLoginState();
                instance.wxApi.sendReq(req);
            }
        }
    }

    public static void postLoginSuccess() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(101);
        }
    }

    public static void postLoginFailure() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(102);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WeChat entry and the other-login row are shown only when WeChat is installed. The
        // check runs on every resume, so a change made while away shows up.
        if (wxApi.isWXAppInstalled()) {
            wechatLayout.setVisibility(View.VISIBLE);
            otherLoginLayout.setVisibility(View.VISIBLE);
        } else {
            wechatLayout.setVisibility(View.GONE);
            otherLoginLayout.setVisibility(View.GONE);
        }
        // Any loading dialog still up from before the pause is dismissed, for example the one
        // shown when WeChat auth was launched.
        if (loadingDialog != null)
            loadingDialog.dismissDialog();
        // The earlier timer is cancelled first so tasks do not pile up. The new task runs after
        // 200 ms on the Timer's own thread, not the UI thread.
        if (resumeTimer != null)
            resumeTimer.cancel();
        resumeTimer = new Timer();
        resumeTimer.schedule(new LoginResumeTimerTask(this),200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps the task from firing while the screen is not in front.
        if (resumeTimer != null) {
            resumeTimer.cancel();
            resumeTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops the static helpers from acting on a destroyed
        // activity.
        instance = null;
    }

    private void doLogin(final String phone, String password) {
        MobclickAgent.onEvent(this, "Register_login");
        showLoading();
        DoLoginData doLoginData = new DoLoginData();
        doLoginData.phone = phone;
        doLoginData.password = password;
        // phone is passed to the callback separately from the request data; the request is kept in
        // loginRequest.
        loginRequest = RequestManager.getInstance().login(doLoginData, new LoginResponseCallback(this, phone));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled only when both fields hold at least one character. For example,
        // phone "1" with an empty password stays disabled with the disclickable colour.
        if (phoneEdit.getText() != null && phoneEdit.getText().toString().length() >= 1) {
            if (passwordEdit.getText() != null && passwordEdit.getText().toString().length() >= 1) {
                loginButton.setBackgroundColor(getResources().getColor(R.color.selected));
                loginButton.setClickable(true);
            } else {
                loginButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                loginButton.setClickable(false);
            }
        } else {
            loginButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            loginButton.setClickable(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches the activity (outside a view that consumes it) hides the soft
        // keyboard of the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    public void showLoading() {
        loadingDialog.showDialog(getString(R.string.login_loading));
        loadingDialog.setDialogGravity(Gravity.CENTER);
    }

    private void sendChangeUserBroadcast() {
        // The broadcast carries only the action "com.welrovex.jdxk.changeuser" and no extras.
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.changeuser");
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(this, "Register_close");
        // Logs the close event, then applies the same kickedOut rule as a completed login.
        if (kickedOut)
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request made in handleMessage. An empty result (request cancelled) or
        // a denial only shows a toast, and user info is loaded either way.
        if (requestCode == 0) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.show(this, "获取文件权限失败");
            }
            SessionManager.getInstance().loadUserInfo(handler);
        }

    }
    /**
     * Does nothing when there is no top activity. Otherwise it shows a non-cancelable dialog on
     * that activity, and only its "sure" button, through KickoutSureClickListener, handles closing
     * it. The custom view is set after show() so it replaces the dialog's layout, and the width is
     * then set from the dialog_width dimension.
     */
    public static void showKickoutDialog(String msg){
        if (BaseActivity.getTopActivity()!=null){
            Activity host=BaseActivity.getTopActivity();
            View view=LayoutInflater.from(host).inflate(R.layout.dialog_kickout,null);
            AlertDialog dialog=new AlertDialog.Builder(host).create();
            dialog.setCancelable(false);
            dialog.show();
            view.findViewById(R.id.sure).setOnClickListener(new KickoutSureClickListener(dialog));
            ((TextView)view.findViewById(R.id.message)).setText(msg);
            dialog.setContentView(view);
            Window window=dialog.getWindow();
            WindowManager.LayoutParams params=window.getAttributes();
            params.width=(int)host.getResources().getDimension(R.dimen.dialog_width);
            window.setAttributes(params);
        }
    }
}
