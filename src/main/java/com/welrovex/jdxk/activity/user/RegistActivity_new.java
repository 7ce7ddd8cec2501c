/*
 * Runs a screen that either registers a new account or binds a phone number to the current one,
 * chosen by the "mode" intent extra (0 register, 1 bind). The user requests an SMS code with
 * sendCode, then submit validates the form and calls doRegister or bindPhone. Network callbacks
 * post integer "what" codes to handler, and handleMessage picks its branch from those codes. A
 * successful registration triggers login after a short delay. A successful login or bind stores
 * the token, uid and phone under the "last_login" prefs and opens MainActivity in a fresh task.
 */
package com.welrovex.jdxk.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.ProtocolActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.BindPhoneData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.net.data.DoRegisteData;
import com.welrovex.jdxk.net.data.DoSendSMSData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.KeyboardWatcher;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册/绑定手机--新版样式
 *
 */
public class RegistActivity_new extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, MessageCallback, KeyboardWatcher.KeyboardListener {
    private TextView bottomContent;
    private TextView titleText;//标题
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText areaCodeInput;
    private Button submitButton, sendCodeButton;
    private CheckBox agreeCheckBox;
    /**
     * Created only after an SMS request succeeds; handleMessage cancels any previous timer before
     * replacing it, and onDestroy cancels it.
     */
    private SendCodeTimer sendCodeTimer;
    /**
     * Holds the number captured when an SMS code was requested, so submit sends that number even
     * if the input field was edited afterwards; it stays null until sendCode succeeds in
     * validation.
     */
    private String phone;
    /**
     * Callbacks post message codes here; each "what" value maps to one branch of handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Any value other than 0 makes submit take the bind path, though initViews sets up texts only
     * for 0 and 1.
     */
    private int mode;//0注册，1绑定
    private KeyboardWatcher keyboardHelper;
    private TextView bindDesc;
    private LinearLayout registDescLayout;
    private View phoneLine, codeLine, passwordLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_new);
        pendingTag = "手机注册／绑定手机页";
        // Registers this activity for keyboard show/hide events, which toggle bottomContent.
        keyboardHelper = new KeyboardWatcher(this);
        keyboardHelper.setListener(this);
        initViews();
        // Despite its name, this only wires the click listeners, so it must run after initViews
        // has assigned submitButton and sendCodeButton, or it would throw a NullPointerException.
        cancelTasks();
    }

    private void cancelTasks() {
        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.protocol).setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);
    }

    /**
     * 初始化控件相关
     */
    private InputMethodManager inputMethodManager;

    /**
     * Looks up all views, applies the register or bind texts from the "mode" extra, logs a page
     * event, and pre-fills the phone if one was passed in.
     */
    private void initViews() {
        bottomContent = (TextView) findViewById(R.id.tv_bottom_content);

        phoneLine = findViewById(R.id.phone_line);
        passwordLine = findViewById(R.id.password_line);
        codeLine = findViewById(R.id.code_line);

        titleText = (TextView) findViewById(R.id.tv_title_text);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox);

        phoneInput = (EditText) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.password);
        codeInput = (EditText) findViewById(R.id.code);
        areaCodeInput = (EditText) findViewById(R.id.area_code);

        phoneInput.setOnFocusChangeListener(this);
        codeInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        areaCodeInput.setOnFocusChangeListener(this);

        submitButton = (Button) findViewById(R.id.button);
        sendCodeButton = (Button) findViewById(R.id.send_msg);
        bindDesc = (TextView) findViewById(R.id.bind_desc);
        registDescLayout = (LinearLayout) findViewById(R.id.regist_desc);
        phoneInput.requestFocus();
        //标识 0 注册，1 绑定
        mode = getIntent().getIntExtra("mode", 0);
        // Mode 0 shows the register description block; mode 1 shows the bind description instead,
        // and only the title and button texts change.
        if (mode == 0) {
            bindDesc.setVisibility(View.GONE);
            registDescLayout.setVisibility(View.VISIBLE);
            titleText.setText("注册");
            submitButton.setText("新用户注册");
        } else if (mode == 1) {
            bindDesc.setVisibility(View.VISIBLE);
            registDescLayout.setVisibility(View.GONE);
            titleText.setText("绑定手机");
            submitButton.setText("绑定手机");
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "register");
        MobclickAgent.onEvent(this, "Register_page", map);
        //如果传入的号码不为空就显示出来
        String number = getIntent().getStringExtra("phone");
        // With a pre-filled number the cursor goes to its end and focus moves on to the code
        // field, since the phone is already known.
        if (number != null && number.length() > 0) {
            phoneInput.setText(number);
            phoneInput.setSelection(phoneInput.getText().length());
            codeInput.requestFocus();
        }
        // Kept in a field so the delayed task in onResume can show the keyboard without looking
        // the service up again.
        inputMethodManager = (InputMethodManager) phoneInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Dispatches by view id: back closes the screen, send_msg requests a code, protocol opens the
     * agreement, and button submits the form.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.send_msg:
                sendCode();
                break;
            case R.id.protocol:
                startActivity(new Intent(this, ProtocolActivity.class));
                break;
            case R.id.button:
                submit();
                break;
        }
    }

    /**
     * 区号校验：是否为空
     * <p/>
     * 手机号码校验：是否为空
     * <p/>
     * 验证码校验：是否为空、
     * <p/>
     * 密码校验：是否为空、长度是否足够
     * <p/>
     * 协议校验：是否同意
     */
    private void submit() {
        // Checks run in order and stop at the first failure, so only one toast appears; for
        // example, an empty area code is reported even if every other field is also empty. A
        // password must have at least six characters.
        if (TextUtils.isEmpty(areaCodeInput.getText())) {
            showToast("请输入区号", false);
        } else if (TextUtils.isEmpty(phoneInput.getText())) {
            showToast("请输入手机号获取验证码", false);
        } else if (TextUtils.isEmpty(codeInput.getText())) {
            showToast("请输入验证码", false);
        } else if (TextUtils.isEmpty(passwordInput.getText())) {
            showToast("请输入密码", false);
        } else if (passwordInput.getText().length() < 6) {
            showToast("请输入密码大于6位", false);
        } else if (!agreeCheckBox.isChecked()) {
            showToast("请阅读并同意用户协议", false);
        } else {//校验通过之后才开始注册或绑定
            String code = codeInput.getText().toString();
            // Only falls back to the input field if no code was ever requested; otherwise the
            // number from sendCode is kept.
            if (phone == null) {
                phone = phoneInput.getText().toString();
            }
            String pass = passwordInput.getText().toString();
            // Register needs the area code, but bindPhone sends only the phone, code and password.
            if (mode == 0) {
                showToastMessage("正在注册");
                doRegister(phone, code, pass, areaCodeInput.getText().toString());
            } else {
                showToastMessage("正在绑定");
                bindPhone(phone, code, pass);
            }
        }
    }

    /**
     * An Activity receives touches that no view consumed, so tapping blank space hides the soft
     * keyboard for whichever view has focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hides the bottom text so it does not crowd the form while the keyboard is shown.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        //键盘弹起的时候将底部的内容隐藏
        if (bottomContent != null) {
            bottomContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardHidden() {
        //键盘收起的时候显示底部的内容
        if (bottomContent != null) {
            bottomContent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Highlights the underline of the focused field and resets it on blur; the area code and phone
     * fields share one underline.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.code:
                if (hasFocus) {
                    codeLine.setBackgroundColor(Color.parseColor("#47B3FF"));
                } else {
                    codeLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
                break;
            case R.id.phone:
            case R.id.area_code:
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
     * 注册
     *
     * @param phone
     * @param code
     * @param password
     * @param areaCode
     */
    private void doRegister(final String phone, String code, final String password, String areaCode) {
        // Sends an analytics event before the request is built, so every attempt is counted,
        // successful or not.
        MobclickAgent.onEvent(this, "Register_register");

        DoRegisteData doRegisteData = new DoRegisteData();
        doRegisteData.code = code;
        doRegisteData.phone = phone;
        doRegisteData.password = password;
        doRegisteData.areaCode = areaCode;
        BaseRequest.BaseResponseListener<BaseResponseData> callBack = new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData reqData, int resultCode, String errorInfo, BaseResponse<BaseResponseData> response) {
                //如果注册成功，那么调用登录操作
                if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                    // On success, code 0 carries the phone and password in a Bundle, so
                    // handleMessage can log in with the same credentials.
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phone);
                    bundle.putString("pass", password);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    // Code 1 carries the server error text in obj; handleMessage shows it as a
                    // toast.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = errorInfo;
                    handler.sendMessage(msg);
                }
            }
        };
        // The request is passed to addRequest, unlike sendSmsCaptcha and login, which are called
        // directly.
        addRequest(ApiService.getInstance().register(doRegisteData, callBack));
    }

    /**
     * 绑定手机
     *
     * @param phone
     * @param code
     * @param pass
     */
    private void bindPhone(final String phone, String code, final String pass) {
        // Binding sends no area code, only the phone, password and SMS code.
        BindPhoneData data = new BindPhoneData();
        data.phone = phone;
        data.password = pass;
        data.code = code;
        addRequest(ApiService.getInstance().bindPhone(data, new BaseRequest.BaseResponseListener<BindPhoneData.BindPhone>() {
            @Override
            public void onResponse(BaseRequestData reqData, int resultCode, String errorInfo, BaseResponse<BindPhoneData.BindPhone> response) {
                if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                    //保存好登录相关的参数
                    BindPhoneData.BindPhone bean = response.data;
                    String token = bean.token;
                    long uid = bean.uid;
                    // Stores the returned token and uid with the current time as
                    // refresh_token_time, in the same keys the login path writes.
                    SharedPrefs.getInstance().putString2("last_login", "token", token);
                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
                    SharedPrefs.getInstance().putString2("last_login", "phone", phone);
                    SharedPrefs.getInstance().putLong2("last_login", "uid", uid);

                    // Saves the student info with false here, whereas login passes true for the
                    // same call.
                    AppConfig.getInstance().saveStudentInfo(response.data.student, false);
                    // Code 6 is the shared success route: it opens MainActivity and closes the
                    // login screens.
                    handler.sendEmptyMessage(6);
                } else {
                    // A failure is shown straight from the callback rather than through handler;
                    // with no network a generic network-error text replaces the server message.
                    if (!CommonUtils.isNetworkAvailable(RegistActivity_new.this)) {
                        showToast(getResources().getString(R.string.net_work_error), false);
                    } else {
                        showToast(errorInfo, false);
                    }
                }
            }
        }));
    }

    private void sendCode() {
        // Requires the area code and phone before sending; the code field and password are not
        // needed yet.
        if (TextUtils.isEmpty(areaCodeInput.getText())) {
            showToast("请输入区号", false);
        } else if (TextUtils.isEmpty(phoneInput.getText())) {
            showToast("请输入手机号获取验证码", false);
        } else {
            showToastMessage("正在加载...");
            // Captures the number that submit will later use, even if the field changes after this
            // point.
            phone = phoneInput.getText().toString();

            MobclickAgent.onEvent(this, "Register_code");
            DoSendSMSData doSendSMSData = new DoSendSMSData();
            doSendSMSData.phone = phone;
            doSendSMSData.type = 0;
            doSendSMSData.areaCode = areaCodeInput.getText().toString();
            BaseRequest.BaseResponseListener<BaseResponseData> callBack = new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData reqData, int resultCode, String errorInfo, BaseResponse<BaseResponseData> response) {
                    if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                        handler.sendEmptyMessage(2);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.obj = errorInfo;
                        handler.sendMessage(msg);
                    }
                }
            };
            // On success, code 2 starts the resend countdown; on failure, code 3 shows the error
            // text.
            ApiService.getInstance().sendSmsCaptcha(doSendSMSData, callBack);
        }
    }

    /**
     * Locks the resend button for 60 seconds, updating every 500 ms, then restores it as "resend".
     */
    class SendCodeTimer extends CountDownTimer {

        public SendCodeTimer() {
            // The gray background set here is replaced by the disabled drawable on the first tick.
            super(60 * 1000, 500);
            sendCodeButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        }

        @Override
        public void onFinish() {
            sendCodeButton.setText("重新发送");
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundResource(R.drawable.login_button_bg);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setClickable(false);
            sendCodeButton.setBackgroundResource(R.drawable.login_button_bg_die);
            // The cast applies before the division, so 59500 ms gives 59500 / 1000 = 59; the label
            // counts down whole seconds.
            sendCodeButton.setText(getResources().getString(R.string.recend) + "(" + (int) (millisUntilFinished) / 1000 + ")");
        }

    }

    /**
     * Called 300 ms after a registration succeeds, with the phone and password just used to
     * register.
     */
    private void login(final String phone, String pass) {
        showToastMessage(getResources().getString(R.string.login_loading));
        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = pass;
        ApiService.getInstance().login(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData reqData, int resultCode, String errorInfo, BaseResponse<DoLoginData.LoginData> response) {
                if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                    //保存好登录相关的参数
                    DoLoginData.LoginData bean = response.data;
                    String token = bean.token;
                    long uid = bean.uid;
                    SharedPrefs.getInstance().putString2("last_login", "token", token);
                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
                    SharedPrefs.getInstance().putString2("last_login", "phone", phone);
                    SharedPrefs.getInstance().putLong2("last_login", "uid", uid);

                    // Passes true here, unlike bindPhone, which passes false.
                    AppConfig.getInstance().saveStudentInfo(bean.student, true);
                    if (response.data.student != null) {
                        // Overwrites the phone stored three lines earlier with the server's
                        // number; a phoneNumber of 0 is stored as an empty string, and a null
                        // wxUnionId also becomes empty.
                        SharedPrefs.getInstance().putString2("last_login", "phone", response.data.student.phoneNumber == 0 ? "" : response.data.student.phoneNumber + "");
                        SharedPrefs.getInstance().putString2("last_login", "wxUnionId", response.data.student.wxUnionId == null ? "" : response.data.student.wxUnionId);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Records the login type and nickname as a JSON string in
                            // login_last_status; a JSONException only logs and skips this entry.
                            jsonObject.put("loginType", LoginFirstActivity.loginTypePhone);
                            jsonObject.put("nickName", bean.student.nick);
                            SharedPrefs.getInstance().putString2("last_login", "login_last_status", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(6);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 7;
                    // An empty or null server error becomes the default "login failed" text, so
                    // code 7 always carries a non-empty message.
                    msg.obj = errorInfo == null || errorInfo.length() < 1 ? "登录失败" : errorInfo;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Waits 200 ms before showing the keyboard; the code field gets it when a phone is already
        // present, otherwise the phone field does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (phoneInput.getText() != null && phoneInput.getText().length() > 0) {
                    inputMethodManager.showSoftInput(codeInput, 0);

                } else {
                    inputMethodManager.showSoftInput(phoneInput, 0);
                }
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update sendCodeButton after the activity is
        // destroyed.
        if (sendCodeTimer != null) {
            sendCodeTimer.cancel();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Code 2 means the SMS request succeeded: the loading dialog closes and a fresh countdown
        // replaces any running one.
        if (msg.what == 2) {
            loadingDialog.dismiss();
            // Blocks taps at once, before the first onTick also disables the button.
            sendCodeButton.setClickable(false);
            if (sendCodeTimer != null) {
                sendCodeTimer.cancel();
            }
            sendCodeTimer = new SendCodeTimer();
            sendCodeTimer.start();
        } else if (msg.what == 3 || msg.what == 1) {
            showToast((String) msg.obj, false);
        } else if (msg.what == 0) {
            // Code 0 means registration succeeded; the credentials are read back from the Bundle
            // built in doRegister's callback.
            MobclickAgent.onEvent(this, "Register_register_success");
            showToast("注册成功", true);
            Bundle data = msg.getData();
            final String phone = data.getString("phone");
            final String pass = data.getString("pass");
            // Login starts 300 ms later, after the success toast is shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    login(phone, pass);
                }
            }, 300);
        } else if (msg.what == 6) {
            // Code 6 follows a successful login or bind.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back from
            // MainActivity does not return to the login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
            // Also closes the first login screen after this activity finishes.
            LoginFirstActivity.closeAfterLogin();
        } else if (msg.what == 7) {
            // Code 7 is a login failure; with no network a generic network-error text replaces the
            // server message.
            String error = (String) msg.obj;
            if (error != null && error.length() > 0) {
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast(error, false);
                }
            } else {
                // An empty error shows no toast here and only dismisses the loading dialog.
                loadingDialog.dismiss();
            }
        } else if (msg.what == 8) {
            //绑定手机
            showToast("绑定成功", true);
            // Code 8 returns a result with bindPhone=true and finishes 300 ms later, after the
            // "bind succeeded" toast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("bindPhone", true);
                    setResult(0, i);
                    finish();
                }
            }, 300);

        } else if (msg.what == 9) {
            // Code 9 is handled like code 7: it shows a network or server error, or, when the text
            // is empty, only dismisses the dialog.
            String error = (String) msg.obj;
            if (error != null && error.length() > 0) {
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast(error, false);
                }
            } else {
                loadingDialog.dismiss();
            }
        }
    }
}
