/*
 * Screen for recovering a password by phone. The user enters a phone number, requests an SMS code,
 * then enters the code and the new password twice and submits. On success it logs in with the new
 * password, stores the session in SharedPrefs under "last_login" and closes itself and the login
 * screens. Network callbacks never touch views; they post numbered messages through handler, and
 * handleMessage does all UI and session work. The phone field, the phone member, SendCodeTimer's
 * counting flag and the TextWatcher together decide when the send-code and reset buttons are
 * enabled.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.net.data.DoResetPassData;
import com.welrovex.jdxk.net.data.DoSendSMSData;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves three roles: TextWatcher for all four input fields, click listener for the
 * title, send, eye and reset buttons, and MessageCallback receiving the messages posted to
 * handler.
 */
public class FindPassActivity extends BaseActivity implements TextWatcher, View.OnClickListener, MessageCallback{
    private EditText phoneEdit;

    private EditText codeEdit;
    private Button sendCodeButton;

    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    private ImageView hidePassIcon;

    /**
     * Flipped on every eye-icon click. When false, the next click masks both password fields; when
     * true, it reveals them.
     */
    private boolean passwordVisible = false;

    private Button resetButton;

    /**
     * Number the code was requested for. sendSmsCode sets it and resetPassword fills it from the
     * field only while it is null, so later edits of the field do not change it until a new code
     * is requested.
     */
    private String phone;

    private InputMethodManager inputMethodManager;

    /**
     * Handler
     */
    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);


    /**
     * At most one countdown is live. It is replaced on each successful send and cancelled in
     * onDestroy, and onTextChanged reads its counting flag.
     */
    private SendCodeTimer sendCodeTimer;

    private Uri smsInboxUri = Uri.parse("content://sms/inbox");
    /**
     * 处理异步消息
     * msg 消息数据
     */
    @Override
    public void handleMessage(Message msg) {
        // Message codes: 2 code sent, 3 send failed, 4 reset succeeded, 5 reset failed, 6 login
        // succeeded, 7 login failed, 101 clear session and close, 103 finish after login.
        if(msg.what == 2){
            // 发送验证码
            sendCodeButton.setClickable(false);
            // The old countdown is cancelled first so that two timers never both write the button
            // label.
            if(sendCodeTimer != null) {
                sendCodeTimer.cancel();
            }
            sendCodeTimer = new SendCodeTimer();
            sendCodeTimer.start();
        }else if(msg.what == 3){
            // 发送失败
            String message =(String)msg.obj;
            showToast(message, true);
        }else if(msg.what == 4){
            Bundle bundle = msg.getData();
            String userName = bundle.getString("phone");
            String pass = bundle.getString("pass");
            // The phone in the bundle is this.phone, so auto-login uses the number the code was
            // last sent to (or the field's text when no code was requested here).
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pass)) {
                // The loading dialog shown here is dismissed on the 103 path or in message 7's
                // empty-text branch; message 6 leaves it up.
                showPermissionDialog("正在登录");
                loginWithPhone(userName,pass);
            } else {
                // Without credentials, the token is cleared and message 101 is posted 300 ms later
                // to run the full cleanup and close.
                showToast("设置成功", true);
                SharedPrefs.getInstance().putString2("last_login", "token", null);
                handler.sendEmptyMessageDelayed(101, 300);
            }
        }else if(msg.what == 5){
            // 发送失败
            String message =(String)msg.obj;
            showToast(message, false);
        } else if (msg.what == 101) {
            // Clears the stored token, sets uid to -1 and resets the PayManager and
            // CourseDownloader singletons before closing. Message 7 runs the same cleanup.
            SharedPrefs.getInstance().putString2("last_login", "token", "");
            SharedPrefs.getInstance().putLong2("last_login", "uid", -1);
            PayManager.getInstance().clearAll();
            CourseDownloader.getInstance().clearAll();
            FindPassActivity.this.finish();
        }else if(msg.what == 6){
            // Login success clears the local album table and logs an event. It then asks for
            // storage permission with request code 0; onRequestPermissionsResult handles that code
            // by removing the handler listener. If permission is already held, the listener is
            // removed here at once.
            new AlbumDao(this).deleteAll();
            MobclickAgent.onEvent(this, "Register_login_success");
            if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 再次申请权限
                ActivityCompat.requestPermissions(BaseActivity.currentActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }else {
                CourseDownloader.getInstance().removeListener2(handler);
            }
        }else if(msg.what == 7){
            // When the device is offline, the generic network-error string replaces the server
            // text. An empty text instead dismisses the dialog and shows a fixed failure toast.
            String errorMsg = (String) msg.obj;
            if (errorMsg != null && errorMsg.length() > 0) {
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast(errorMsg, false);
                }
            } else {
                loadingDialog.dismiss();
                ToastHelper.showToast(this, "登录失败");
            }
            // Whatever toast was shown, a failed login leaves the user logged out and closes this
            // screen.
            SharedPrefs.getInstance().putString2("last_login", "token", "");
            SharedPrefs.getInstance().putLong2("last_login", "uid", -1);
            PayManager.getInstance().clearAll();
            CourseDownloader.getInstance().clearAll();
            FindPassActivity.this.finish();
        }else if(msg.what == 103){
            // Announces the user change, dismisses the dialog only if it is still showing, then
            // closes both login screens and this one.
            sendUserChangedBroadcast();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            LoginActivity_new.finishInstance();
            LoginFirstActivity.closeAfterLogin();
            FindPassActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_pass);
        pendingTag = "找回密码页";
        // Looks up and wires the views, so it must run after setContentView.
        cancelRequests();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Without this cancel, the countdown would keep ticking and writing to the button after
        // the screen is gone.
        if(sendCodeTimer != null){
            sendCodeTimer.cancel();
        }
    }


    /**
     * 界面初始化
     */
    private void cancelRequests() {

        hidePassIcon = (ImageView) findViewById(R.id.hide_pass);
        hidePassIcon.setOnClickListener(this);

        phoneEdit = (EditText)findViewById(R.id.phone);
        inputMethodManager = (InputMethodManager) phoneEdit.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The same watcher is added to all four fields, so an edit in any of them re-evaluates
        // both buttons.
        phoneEdit.addTextChangedListener(this);

        passwordEdit = (EditText)findViewById(R.id.password);
        passwordEdit.addTextChangedListener(this);

        confirmPasswordEdit = (EditText)findViewById(R.id.repassword);
        confirmPasswordEdit.addTextChangedListener(this);

        codeEdit = (EditText)findViewById(R.id.code);
        codeEdit.addTextChangedListener(this);

        resetButton = (Button)findViewById(R.id.reset);
        resetButton.setOnClickListener(this);
        // The reset button starts disabled; onTextChanged enables it once all four fields are
        // non-empty.
        resetButton.setClickable(false);
        resetButton.setBackgroundColor(this.getResources().getColor(R.color.btn_gray));

        sendCodeButton = (Button)findViewById(R.id.send_msg);
        sendCodeButton.setOnClickListener(this);

        // Only passwordEdit is masked here; the eye toggle later applies the same transformation
        // to both fields.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = true;

        findViewById(R.id.title_left).setOnClickListener(this);
        TextView titleView = (TextView)findViewById(R.id.title_text);
        titleView.setText("找回密码");

        // 统计需要的HashMap
        HashMap map = new HashMap();
        map.put("page","forget");
        MobclickAgent.onEvent(this, "Register_page", map);

        // With a phone passed in the intent, the field is prefilled, focus moves to the code field
        // and the send button is enabled. Otherwise the send button stays disabled until the user
        // types a number.
        String phone = getIntent().getStringExtra("phone");
        if(phone != null && phone.length() > 0){
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phoneEdit.getText().length());
            this.codeEdit.requestFocus();
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundColor(this.getResources().getColor(R.color.selected));
        }else{
            sendCodeButton.setBackgroundColor(this.getResources().getColor(R.color.btn_gray));
            sendCodeButton.setClickable(false);
        }
        // One-shot java.util.Timer: after 200 ms it shows the keyboard for the code field if a
        // phone is present, else for the phone field. It then cancels itself so the timer thread
        // ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){

            @Override
            public void run() {
                if(phoneEdit.getText() != null && phoneEdit.getText().length() > 0){
                    //开启软键盘
                    inputMethodManager.showSoftInput(codeEdit, 0);
                }else{
                    //开启软键盘
                    inputMethodManager.showSoftInput(phoneEdit, 0);
                }
                timer.cancel();
            }

        }, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.send_msg:
                this.sendSmsCode();
                break;
            case R.id.hide_pass:
                // Trace: with passwordVisible false, both fields are masked, the show icon is set
                // and the flag becomes true; the next click reveals both and sets it back to
                // false.
                if(!passwordVisible){
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    hidePassIcon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.password_show));
                }else{
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    hidePassIcon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.password_hide));
                }
                passwordVisible = !passwordVisible;
                break;
            case R.id.reset:
                // Reset runs validation first; the network request is made only if every check
                // passes.
                this.cancelTasks();
                break;
        }
    }


    /**
     * 重置密码
     */
    private void cancelTasks(){
        // Checks run in order: phone non-empty, code non-empty, password at least 6 characters,
        // confirmation equal. Example: "12345" is rejected (length 5) and "123456" passes. The
        // button's enabled state only requires non-empty fields, so these checks catch short or
        // mismatched passwords.
        if(phoneEdit.getText() != null && (phoneEdit.getText().toString().length() > 0)){
            if(codeEdit.getText() == null || (codeEdit.getText().toString().length() <= 0)){
                showToast("请输入验证码", false);
                return;
            }
            String code = codeEdit.getText().toString();
            if(passwordEdit.getText() == null || passwordEdit.getText().length() < 6){
                showToast("请输入密码大于6位", false);
                return;
            }else{
                String password = passwordEdit.getText().toString();
                if(confirmPasswordEdit.getText() == null || !confirmPasswordEdit.getText().toString().equals(password)){
                    showToast("两次输入的密码不一致", false);
                    return;
                }
                // Only reached after all checks pass; resetPassword shows the loading dialog and
                // sends the request.
                resetPassword(code,password);
            }

        }else{
            showToast("请输入手机号获取验证码", false);
        }
    }


    /**
     * Sends the code, the new password and the phone. The callback posts 4 with phone and password
     * on success, or 5 with the server message on failure; the password is captured so it can be
     * reused for auto-login.
     */
    private void resetPassword(String code,final String password){

        showPermissionDialog("正在修改密码");
        DoResetPassData data = new DoResetPassData();
        data.code = code;
        data.password = password;
        // this.phone is the number the code was requested for; when no code was requested here,
        // the field's current text is used.
        if (this.phone == null) {
            // When no code was requested here, the field's text is stored in the phone member and
            // reused for later attempts.
            this.phone = phoneEdit.getText().toString();
        }
        data.phone = this.phone;

        addRequest(ApiService.getInstance().resetPassword(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<BaseResponseData> response) {
                Message message1 = handler.obtainMessage();
                if(code == BaseResponse.RESPONSE_CODE_OK){
                    // 重置成功直接登录
                    message1.what = 4;
                    Bundle bundle = new Bundle();
                    // Read when the response arrives, so it carries the same number that was sent
                    // in the request.
                    bundle.putString("phone",FindPassActivity.this.phone);
                    bundle.putString("pass",password);
                    message1.setData(bundle);
                }else{
                    // 重置失败
                    message1.what = 5;
                    message1.obj = msg;
                }
                handler.sendMessage(message1);
            }
        }));
    }



    /**
     * 使用手机号登录
     * @param phone
     * @param password
     */
    private void loginWithPhone(final String phone,final String password){

        // On success it stores token, phone and uid under "last_login" and saves the student info.
        // The stored phone is then overwritten from the student record, and message 6 is posted.
        // Any other code posts message 7.
        MobclickAgent.onEvent(this, "Register_login");
        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = password;

        addRequest(ApiService.getInstance().login(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<DoLoginData.LoginData> response) {
                if(code == BaseResponse.RESPONSE_CODE_OK){
                    DoLoginData.LoginData loginData = response.data;
                    String token = loginData.token;
                    long uid = loginData.uid;
                    SharedPrefs.getInstance().putString2("last_login", "token", token);
                    SharedPrefs.getInstance().putString2("last_login", "phone", phone);
                    SharedPrefs.getInstance().putLong2("last_login", "uid", uid);

                    AppConfig.getInstance().saveStudentInfo(loginData.student, true);

                    if (response.data.student != null) {
                        // phoneNumber is numeric: 0 becomes an empty string, and any other value,
                        // such as 13800000000, is concatenated to its digits. A null wxUnionId is
                        // stored as an empty string.
                        SharedPrefs.getInstance().putString2("last_login", "phone", response.data.student.phoneNumber == 0 ? "" : ("" + response.data.student.phoneNumber));
                        SharedPrefs.getInstance().putString2("last_login", "wxUnionId", response.data.student.wxUnionId == null ? "" : response.data.student.wxUnionId);
                    }
                    handler.sendEmptyMessage(6);

                }else{
                    Message message = handler.obtainMessage();
                    message.what = 7;
                    // A null or empty server message is replaced with a fixed failure text, so
                    // message 7 always receives non-empty text from this path.
                    message.obj = msg == null || msg.length() < 1 ? "登录失败" : msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode(){
        // Captures the field's text at request time; the phone member keeps this value for the
        // reset request.
        if(this.phoneEdit.getText() != null){
            this.phone = phoneEdit.getText().toString();
        }
        MobclickAgent.onEvent(this, "Register_code");
        DoSendSMSData data = new DoSendSMSData();
        data.phone = this.phone;
        data.type = 1;

        ApiService.getInstance().sendSmsCaptcha(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<BaseResponseData> response) {
                if(code == BaseResponse.RESPONSE_CODE_OK){
                    // Success posts 2, which disables the button and starts the countdown. Failure
                    // posts 3 with the server message, shown as a toast.
                    handler.sendEmptyMessage(2);

                }else{
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The state is recomputed from all four fields no matter which one changed. Send needs a
        // non-empty phone and no running countdown; reset needs all four fields non-empty.
        if(this.phoneEdit.getText() != null && this.phoneEdit.getText().toString().length() >= 1){
            // This guard keeps typing during the countdown from re-enabling the send button before
            // onFinish does.
            if(sendCodeTimer == null || !sendCodeTimer.counting){
                sendCodeButton.setBackgroundColor(this.getResources().getColor(R.color.selected));
                sendCodeButton.setClickable(true);
            }

            if(passwordEdit.getText() != null && passwordEdit.getText().toString().length() >= 1){
                if(confirmPasswordEdit.getText() != null && confirmPasswordEdit.getText().toString().length() >= 1){
                    if(codeEdit.getText() != null && codeEdit.getText().toString().length() >= 1){
                        resetButton.setBackgroundColor(this.getResources().getColor(R.color.selected));
                        resetButton.setClickable(true);
                    }else{
                        resetButton.setBackgroundColor(this.getResources().getColor(R.color.disclickable));
                        resetButton.setClickable(false);
                    }
                }else{
                    resetButton.setBackgroundColor(this.getResources().getColor(R.color.disclickable));
                    resetButton.setClickable(false);
                }
            }else{
                resetButton.setBackgroundColor(this.getResources().getColor(R.color.disclickable));
                resetButton.setClickable(false);
            }

        }else{
            // An empty phone disables both buttons, even in the middle of a countdown.
            sendCodeButton.setBackgroundColor(this.getResources().getColor(R.color.disclickable));
            sendCodeButton.setClickable(false);

            resetButton.setBackgroundColor(this.getResources().getColor(R.color.disclickable));
            resetButton.setClickable(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches the activity hides the soft keyboard for the focused view, if
        // one exists with a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    // 显示加载提示
    private void showPermissionDialog(String value) {
        // Uses the base class's loadingDialog, shown centred with the given text.
        loadingDialog.setMessage(value);
        loadingDialog.show(Gravity.CENTER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request made on message 6. Granted or denied, the handler listener is
        // removed; a denial also shows a toast.
        if (requestCode == 0) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                ToastHelper.showToast(this, "获取文件权限失败");
            }
            CourseDownloader.getInstance().removeListener2(handler);

        }else if(requestCode == 301) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }


    // 发送登录状态改变广播
    private void sendUserChangedBroadcast(){
        // Announces the login change as a broadcast with only this action and no extras.
        Intent intentchange = new Intent();
        intentchange.setAction("com.welrovex.jdxk.changeuser");
        sendBroadcast(intentchange);
    }



    /**
     * A 60-second countdown on the send button. Construction sets counting and greys the button,
     * each tick rewrites the label, and onFinish clears counting, relabels the button and
     * re-enables it.
     */
    class SendCodeTimer extends CountDownTimer {

        public boolean counting = false;
        public SendCodeTimer() {
            // Runs for 60000 ms in total, with a tick every 500 ms, so each whole second is
            // usually shown about twice.
            super(60000, 500);
            counting = true;
            sendCodeButton.setBackgroundColor(FindPassActivity.this.getResources().getColor(R.color.btn_gray));
        }

        @Override
        public void onFinish() {
            counting = false;
            sendCodeButton.setText("重新发送");
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundColor(FindPassActivity.this.getResources().getColor(R.color.selected));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies to millisUntilFinished before the division. Example: 59500 becomes
            // int 59500, then 59500 / 1000 = 59, so the label ends with "(59)".
            sendCodeButton.setText(FindPassActivity.this.getResources().getString(R.string.recend) + "("
                    + (int) millisUntilFinished / 1000 + ")");
        }
    }

}
