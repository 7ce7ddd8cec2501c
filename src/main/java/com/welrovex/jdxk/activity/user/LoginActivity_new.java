/*
 * Phone-and-password login screen. doLogin sends the credentials through ApiService, and its
 * callback stores the token, uid, phone and a last-login status record in the "last_login"
 * preferences before posting message 101 to the weak handler; failures post 102 with a text to
 * show. handleMessage runs the post-login work, including a storage permission request whose
 * answer arrives in onRequestPermissionsResult. A static instance lets other screens close this
 * page, and a KeyboardWatcher hides the bottom text while the soft keyboard is up.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.KeyboardWatcher;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity_new extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, MessageCallback,KeyboardWatcher.KeyboardListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView forgetPassView;
    private TextView registView;
    private InputMethodManager inputMethodManager;

    /**
     * Constructed with this activity, which implements MessageCallback; the login callback posts
     * 101 and 102 to it and onResume schedules the delayed keyboard Runnable on it.
     */
    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);
    private BaseRequest<BaseResponseData> loginRequest;

    private View phoneLine;
    private View passwordLine;
    private TextView bottomContentView;

    /**
     * Watches the soft keyboard for this activity and reports to onKeyboardShown and
     * onKeyboardHidden; it is unregistered in onDestroy.
     */
    private KeyboardWatcher permissionHelper;

    /**
     * Set from the "kickout" extra; when true, leaving by back or by the title button starts
     * MainActivity before finishing.
     */
    private boolean kickedOut;

    /**
     * Assigned in onCreate and cleared in onDestroy, so finishInstance only reaches an activity
     * that has not been destroyed.
     */
    private static LoginActivity_new instance;

    /**
     * Lets other screens close the login page without holding a reference; does nothing when no
     * instance is alive.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_login_new);
        pendingTag = "登录页";
        kickedOut = getIntent().getBooleanExtra("kickout", false);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("page", "login");
        // Records the page view as an analytics event with page=login.
        MobclickAgent.onEvent(this, "Register_page", hashMap);

        // The keyboard callbacks check bottomContentView for null because the watcher is set up
        // before initViews assigns that view.
        permissionHelper = new KeyboardWatcher(this);
        permissionHelper.setListener(this);

        // initViews must run before bindClickListeners, which dereferences the view fields it
        // assigns.
        initViews();
        bindClickListeners();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the request code used by handleMessage case 101 for the storage permission.
        if (requestCode == 0) {
            // A denial only produces a toast; the listener removal below runs whether or not the
            // permission was granted, as in the already-granted branch of handleMessage.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastHelper.showToast(this, "获取文件权限失败");
            }
            CourseDownloader.getInstance().removeListener2(handler);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the keyboard watcher registered in onCreate.
        permissionHelper.unregister();
        instance = null;
    }


    private void bindClickListeners() {
        loginButton.setOnClickListener(this);
        forgetPassView.setOnClickListener(this);
        registView.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);
    }

    private void initViews() {
        phoneLine = findViewById(R.id.phone_line);
        passwordLine = findViewById(R.id.password_line);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        phoneEdit = (EditText) findViewById(R.id.phone);
        passwordEdit = (EditText) findViewById(R.id.password);
        phoneEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        loginButton = (Button) findViewById(R.id.login);
        forgetPassView = (TextView) findViewById(R.id.forget_pass);
        registView = (TextView) findViewById(R.id.regist);
        // Focus starts on the phone field; if doLogin saved a phone number on an earlier success,
        // it is prefilled, the cursor is moved to its end and focus passes to the password field.
        phoneEdit.requestFocus();
        String phone = SharedPrefs.getInstance().getString("last_login", "phone", "");
        if (!phone.equals("")) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phoneEdit.getText().length());
            passwordEdit.requestFocus();
        }
        bottomContentView = (TextView) findViewById(R.id.tv_bottom_content);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages posted to the weak handler arrive here: 101 after a successful login, 102 after
        // a failed one, and 103 for the final close.
        switch (msg.what) {
            case 101:
                // Post-login housekeeping: cached message sessions are restored, the
                // show_name_set_dialog flag is reset to 0 and the album table is emptied before
                // the success event is recorded.
                MessageCacheManager.getInstance().restoreSessions();
                SharedPrefs.getInstance().putInt2("last_login", "show_name_set_dialog",
                        0);
                new AlbumDao(this).deleteAll();
                MobclickAgent.onEvent(this, "Register_login_success");
                //申请文件读写权限
                if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 0 is matched in onRequestPermissionsResult; when the permission
                    // is already held, the listener is removed here directly.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                } else {
                    CourseDownloader.getInstance().removeListener2(handler);
                }
                break;
            case 102:
                String message = (String) msg.obj;
                // An empty text only hides the loading dialog; doLogin always supplies a fallback
                // text, so a failure from this file always reaches a toast.
                if (message == null || message.length() <= 0) {
                    loadingDialog.hideLoading();
                } else {
                    // With no network, the generic network error string is shown in place of the
                    // server's message.
                    if(!CommonUtils.isNetworkAvailable(this)){
                        showToast(getResources().getString(R.string.net_work_error),false);
                    }else{
                        showToast(message,false);
                    }
                }
                break;
            case 103:
                // Broadcasts the user change, hides loading if shown, leaves this screen through
                // onBackPressed and then lets LoginFirstActivity close itself.
                sendChangeUserBroadcast();
                if (loadingDialog != null && loadingDialog.isLoadingShown()) {
                    loadingDialog.hideLoading();
                }
                onBackPressed();
                LoginFirstActivity.closeAfterLogin();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed, so a tap on empty
        // space hides the keyboard of whichever view has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sends the app-wide change-user broadcast; LoginFirstActivity sends the same action.
     */
    private void sendChangeUserBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.changeuser");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A loading dialog left over from an earlier attempt is hidden when the screen returns to
        // the foreground.
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }
        //延迟弹出软键盘
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 200 ms after resume the keyboard opens on the password field if a phone number
                // is present, for example the prefilled one, and otherwise on the phone field.
                if (!TextUtils.isEmpty(phoneEdit.getText())) {
                    inputMethodManager.showSoftInput(passwordEdit, 0);
                } else {
                    inputMethodManager.showSoftInput(phoneEdit, 0);
                }
            }
        },200l);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                MobclickAgent.onEvent(this, "Register_close");
                // Same exit behaviour as onBackPressed.
                if (kickedOut) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
            case R.id.forget_pass:
                Intent intent = new Intent(this, FindPassActivity.class);
                // The typed phone number, if any, is passed on to the password recovery screen.
                if (!TextUtils.isEmpty(phoneEdit.getText())) {
                    intent.putExtra("phone", phoneEdit.getText().toString());
                }
                startActivity(intent);
                break;
            case R.id.login:
                // Both fields must be non-empty; each failed check shows its own toast and sends
                // no request.
                if (TextUtils.isEmpty(phoneEdit.getText())) {
                    ToastHelper.showToast(LoginActivity_new.this, getResources().getString(R.string.need_email));
                    return;
                }
                if (TextUtils.isEmpty(passwordEdit.getText())) {
                    ToastHelper.showToast(LoginActivity_new.this, getResources().getString(R.string.need_pass));
                    return;
                }
                doLogin(phoneEdit.getText().toString(), passwordEdit.getText().toString());
                break;
            case R.id.regist:
                // Registration opens with mode 0 and the typed phone number if there is one.
                intent = new Intent(LoginActivity_new.this, RegistActivity_new.class);
                intent.putExtra("mode", 0);
                if (!TextUtils.isEmpty(phoneEdit.getText())) {
                    intent.putExtra("phone", phoneEdit.getText().toString());
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds and sends the login request; the callback reports its result by posting messages to
     * the handler, and handleMessage does the remaining work.
     */
    private void doLogin(final String phone, String password) {
        MobclickAgent.onEvent(this, "Register_login");
        showToastMessage(getResources().getString(R.string.login_loading));
        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = password;
        loginRequest = ApiService.getInstance().login(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String message, BaseResponse<DoLoginData.LoginData> baseResponse) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    DoLoginData.LoginData loginData = baseResponse.data;
                    String token = loginData.token;
                    long uid = loginData.uid;
                    // On success the current time in epoch milliseconds, the token, the phone
                    // number and the uid are stored under "last_login"; the stored phone prefills
                    // the field on the next visit.
                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
                    SharedPrefs.getInstance().putString2("last_login", "token", token);
                    SharedPrefs.getInstance().putString2("last_login", "phone", phone);
                    SharedPrefs.getInstance().putLong2("last_login", "uid", uid);
                    if (loginData.student != null) {
                        // A null union id is stored as an empty string.
                        SharedPrefs.getInstance().putString2("last_login", "wxUnionId", loginData.student.wxUnionId == null ? "" : loginData.student.wxUnionId);
                        try {
                            // Records the last login as JSON such as
                            // {"loginType":1,"nickName":"nick"}, which
                            // LoginFirstActivity.initViews reads to show the icon and name of the
                            // previous login.
                            JSONObject loginStatusJson = new JSONObject();
                            loginStatusJson.put("loginType", LoginFirstActivity.loginTypePhone);
                            loginStatusJson.put("nickName", loginData.student.nick);
                            SharedPrefs.getInstance().putString2("last_login", "login_last_status", loginStatusJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Saves the student info with the flag true, then posts 101 so the rest of the
                    // post-login work runs in handleMessage.
                    AppConfig.getInstance().saveStudentInfo(loginData.student, true);
                    handler.sendEmptyMessage(101);
                } else {
                    Message message1 = handler.obtainMessage();
                    message1.what = 102;
                    // A null or empty server message is replaced by a fixed failure text, so case
                    // 102 always gets a non-empty string from here.
                    message1.obj = message == null || message.length() < 1 ? "登录失败" : message;
                    handler.sendMessage(message1);
                }
            }
        });
        // The built request is handed to addRequest from BaseActivity.
        addRequest(loginRequest);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The line under the focused field takes the highlight colour #47B3FF, and the line under
        // a field that loses focus goes back to grey #D8D8D8.
        switch (v.getId()) {
            case R.id.phone:
                if (hasFocus) {
                    phoneLine.setBackgroundColor(Color.parseColor("#47B3FF"));
                } else {
                    phoneLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
                break;
            case R.id.password:
                if (hasFocus) {
                    passwordLine.setBackgroundColor(Color.parseColor("#47B3FF"));
                } else {
                    passwordLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
                break;
        }
    }

    /**
     * Records the close event and, for a kicked-out session, opens MainActivity before finishing;
     * case 103 also leaves through here.
     */
    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(this, "Register_close");
        if (kickedOut) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (bottomContentView != null) {
            bottomContentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardHidden() {
        if (bottomContentView != null) {
            bottomContentView.setVisibility(View.VISIBLE);
        }
    }
}
