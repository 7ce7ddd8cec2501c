/*
 * Verifies a phone number by SMS code for either registration (mode 0) or password reset (mode 1),
 * chosen from the launching intent with 1 as the default. The send-code button requests an SMS for
 * the typed number and remembers it in phone, and that number is reused when the form is
 * submitted. onCreate also registers a content observer on the SMS inbox, and readSmsCode queries
 * the newest recent message, pulls a six-digit code from it and posts it through the handler.
 * Submit checks phone, code and password, then sends a register or reset request. The observer and
 * any running countdown are released in onDestroy.
 */
package com.welrovex.jdxk.activity.user;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.BaseActivity;
import com.welrovex.jdxk.manager.ApiClient;
import com.welrovex.jdxk.util.StringUtils;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.net.data.DoRegisteData;
import com.welrovex.jdxk.net.data.DoResetPassData;
import com.welrovex.jdxk.net.data.DoSendSMSData;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateActivity extends BaseActivity implements View.OnClickListener{

    private SmsObserver smsObserver;
    /**
     * Content URI of received messages; it is both observed and queried.
     */
    private Uri smsInboxUri = Uri.parse("content://sms/inbox");

    CountDown countDown ;
    private boolean passwordVisible = false;

    private RelativeLayout rootLayout ;

    private LinearLayout registerLayout;
    private LinearLayout resetLayout;

    private EditText phoneEdit ;
    private EditText passwordEdit ;
    private EditText resetPasswordEdit ;
    EditText codeEdit ;
    private Button submitButton;
    Button sendCodeButton;
    private ImageView passwordToggle ;
    private ImageView resetPasswordToggle ;

    /**
     * 0 selects registration and 1 reset; any other value shows the reset form, but submit then
     * sends nothing after the code check.
     */
    private int mode ;
    /**
     * Number the last code was requested for; set by sendSms, or taken from the field at submit
     * time when still null.
     */
    private String phone;

    Handler handler = new SmsCodeHandler(this);

    public static void start(Context context, final int mode){
        Intent i = new Intent(context,ValidateActivity.class);
        // The mode extra is read back in findViews.
        i.putExtra("mode",mode);
        context.startActivity(i);
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);
        pageName = "验证手机页" ;
        findViews() ;
        registerSmsObserver();
    }
    private void findViews(){
        rootLayout = (RelativeLayout)findViewById(R.id.rl_login);
        rootLayout.setOnClickListener(this);
        registerLayout = (LinearLayout) findViewById(R.id.ll_register);
        resetLayout = (LinearLayout) findViewById(R.id.ll_reset);
        passwordToggle = (ImageView) findViewById(R.id.button_switch_password) ;
        passwordToggle.setOnClickListener(this);
        resetPasswordToggle = (ImageView) findViewById(R.id.button_switch_password2) ;
        resetPasswordToggle.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone) ;
        passwordEdit = (EditText) findViewById(R.id.password) ;
        resetPasswordEdit = (EditText) findViewById(R.id.password2) ;
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        resetPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = true ;
        codeEdit = (EditText) findViewById(R.id.code) ;

        submitButton = (Button) findViewById(R.id.button_login);
        submitButton.setOnClickListener(this);
        sendCodeButton = (Button) findViewById(R.id.button_code) ;
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // An intent without the extra falls back to the reset flow.
        mode = getIntent().getIntExtra("mode",1) ;

        HashMap<String,String> data = new HashMap<>();

        // Only mode 0 shows the register form and the rl_login area that leads to the login
        // screen.
        if (mode == 0) {
            data.put("page","register");
            registerLayout.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.VISIBLE);
            submitButton.setText(getResources().getString(R.string.register_title));
            resetLayout.setVisibility(View.GONE);
        } else {
            if(mode == 1) {
                data.put("page","forget");
                // The analytics event with the page value is sent only in mode 1.
                MobclickAgent.onEvent(this,"Register_page",data);
            }
            registerLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
            submitButton.setText(getResources().getString(R.string.reset_title));
        }
    }
    private void registerSmsObserver() {
        // The handler is created on the main thread during onCreate, so observer callbacks are
        // delivered there.
        smsObserver = new SmsObserver(this,this,new Handler());
        getContentResolver().registerContentObserver(smsInboxUri,true,smsObserver);
    }
    private void unregisterSmsObserver() {
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    /**
     * 提交按钮点击事件统一入口
     */
    private void submit() {
        // Checks run in order: phone, code, then the password of the current mode; the first
        // failure shows a message and returns without any request.
        if (phoneEdit.getText()==null || phoneEdit.getText().toString().length() <= 0) {
            showMessage("请输入手机号获取验证码", false);
            return;
        }
        if (codeEdit.getText() == null || codeEdit.getText().toString().length() <= 0) {
            showMessage("请输入验证码", false);
            return;
        }
        String code = codeEdit.getText().toString() ;
        if (mode == 0) {
            // Passwords shorter than 6 characters are rejected, so exactly 6 passes.
            if(passwordEdit.getText()==null || passwordEdit.getText().length() < 6 ){
                showMessage("请输入密码大于6位", false);
                return;
            }
            // Once sendSms has set phone, registration uses that number even if the field was
            // edited afterwards.
            if (phone == null) {
                phone = phoneEdit.getText().toString();
            }
            String password = passwordEdit.getText().toString();
            showToast("正在注册");
            register(phone, code, password);
        } else if (mode == 1) {
            if(resetPasswordEdit.getText()==null || resetPasswordEdit.getText().length() < 6 ){
                showMessage("请输入密码大于6位", false);
                return;
            }
            resetPassword(code,resetPasswordEdit.getText().toString()) ;
        }
    }

    /**
     * 发送短信验证码
     */
    private void sendSms(){
        // Field text is taken even when empty, and type carries the mode so the code is sent for
        // the matching flow.
        if(phoneEdit.getText()!=null){
            phone = phoneEdit.getText().toString();
        }
        MobclickAgent.onEvent(this, "Register_code");
        DoSendSMSData data = new DoSendSMSData();
        data.phone = phone;
        data.type = mode;
        ApiClient.getInstance().request(data, new SendSmsCallback(this));
    }

    /**
     * 读取短信验证码
     */
    final void readSmsCode(){
        ContentResolver cr = getContentResolver();
        String[] projection = new String[] {"body","address","person"};
        // Only messages dated within the last 60000 ms (one minute) are selected, newest first,
        // and just the first row is read.
        String where = " date >  "
                + (System.currentTimeMillis() - 60000);
        Cursor cur = cr.query(smsInboxUri, projection, where, null, "date desc");
        if (cur != null) {
            if (cur.moveToNext()) {
                String body = cur.getString(cur.getColumnIndex("body"));
                // Messages that lack the fixed marker text are ignored.
                if(StringUtils.isEmpty(body)||!body.contains("示例课堂")){
                    cur.close();
                    return;
                }
                // Six digits with a non-digit on each side; for example ":123456," inside a body
                // matches, and substring(1,7) drops the leading character to give "123456". A code
                // at the very start or end of the body has no neighbour on that side and is not
                // found.
                Pattern p = Pattern.compile("[^0-9][0-9]{6}[^0-9]");
                Matcher m = p.matcher(body) ;
                boolean rs = m.find() ;
                if(rs) {
                    String verify = m.group().substring(1,7) ;
                    if(StringUtils.isEmpty(verify)){
                        cur.close();
                        return;
                    }
                    // The code is not written here but wrapped in a runnable and posted to the
                    // handler.
                    handler.post(new SmsReadRunnable(this,verify));
                }
            }
            cur.close();
        }
    }
    /**
     * 注册用户
     *
     * @param phone
     * @param code
     */
    private void register(final String phone, final String code,
                          final String password) {
        MobclickAgent.onEvent(this, "Register_register");
        DoRegisteData data = new DoRegisteData();
        data.code = code;
        data.phone = phone;
        data.password = password ;
        // The phone and password are also given to the callback with the request.
        ApiClient.getInstance().request(data, new RegisterCallback(this,phone,password));
    }

    /**
     * 提交密码修改请求
     *
     * @param code
     * @param password
     */
    private void resetPassword(String code, String password) {
        showToast("正在修改密码");
        DoResetPassData data = new DoResetPassData();
        data.code = code;
        data.password = password;
        // The phone field here is set by sendSms, so this uses the number the code was
        // requested for; when it is unset, the field's current text is used instead.
        if (phone == null) {
            phone = phoneEdit.getText().toString();
        }
        data.phone = phone;
        ApiClient.getInstance().request(data, new ResetPassCallback(this));
    }

    /**
     * 执行登录
     *
     * @param phone
     * @param password
     */
    final void login(final String phone, final String password) {
        showToast("正在登录");
        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = password;
        // The phone is also passed to the callback with the login request.
        ApiClient.getInstance().request(data, new LoginCallback(this,phone));
    }


    /**
     * 显示错误提示
     */
    public void showErrorToast() {
        loadingDialog.setMessage(this.getString(R.string.network_error));
        loadingDialog.show(17) ;
    }

    private void showToast(String message){
        loadingDialog.setMessage(message);
        loadingDialog.show(17);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rl_login:
                // Tapping the register-only area opens the login screen and closes this one.
                startActivity(new Intent(this,LoginActivity.class));
                finish();
                break;
            case R.id.button_switch_password: {
                // When the flag is false the field is masked and the hide icon shown; otherwise it
                // shows plain text with the show icon, then the flag flips.
                if (!passwordVisible) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.mipmap.password_hide));
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.mipmap.password_show));
                }
                passwordVisible = !passwordVisible;
                break;
            }
            case R.id.button_login:
                submit();
                break;

            case R.id.button_switch_password2: {
                // This toggle reads and flips the same passwordVisible flag as the first one, so a
                // tap on either changes the state the other sees.
                if (!passwordVisible) {
                    resetPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    resetPasswordToggle.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.mipmap.password_hide));
                } else {
                    resetPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    resetPasswordToggle.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.mipmap.password_show));
                }
                passwordVisible = !passwordVisible;
                break;
            }
            case R.id.button_code:
                sendSms() ;
                break;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a touch-down that reaches the activity, the keyboard is hidden, but only when a
        // focused view with a window token exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得InputMethodManager
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() == null|| getCurrentFocus().getWindowToken()==null) {
                return super.onTouchEvent(event);
            }
            imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSmsObserver();
        // countDown is only set elsewhere, so it may still be null here.
        if(countDown!=null){
            countDown.cancel();
        }
    }

}
