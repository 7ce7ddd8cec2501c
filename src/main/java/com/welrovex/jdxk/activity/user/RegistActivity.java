/*
 * Runs a phone registration or phone-binding screen, chosen by the "mode" intent extra. The user
 * enters area code, phone, SMS code and password, and refreshButtons enables the send-code and
 * submit buttons from those fields. Requests go through RequestManager with callbacks, and
 * handleMessage reacts to their results on the main thread, by message code, through handler. On
 * each resume a background timer task asks for READ_SMS and registers an SmsObserver on the SMS
 * inbox. When a new message arrives, readSmsCode pulls a six-digit code from it and posts it into
 * the code field. A successful registration is followed by an automatic login, and a successful
 * bind returns the phone number to the caller.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.ProtocolActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.handler.FragmentHandler;
import com.welrovex.jdxk.net.data.BindPhoneData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.net.data.DoRegisteData;
import com.welrovex.jdxk.net.data.DoSendSMSData;
import com.welrovex.jdxk.request.RequestManager;
import com.welrovex.jdxk.utils.NetworkUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own text watcher, click listener, checkbox listener and MessageCallback, so every
 * input edit and button press lands in the methods below.
 */
public class RegistActivity extends BaseActivity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MessageCallback{
    /**
     * Default for the "mode" extra; any other value makes submit bind the phone instead of
     * registering.
     */
    private static final int MODE_REGISTE = 0;

    private static final int PERMISSION_READ_SMS_REQUEST = 301;

    EditText codeEdit;
    EditText phoneEdit;
    private EditText passwordEdit;
    private EditText areaCodeEdit;

    private Button sendCodeButton;
    private Button registButton;
    private CheckBox agreeCheckBox;
    private ImageView hidePassView;
    private LinearLayout registDescLayout;
    private TextView bindDescView;
    /**
     * Tells which branch the next tap on hidePassView takes, not whether the text is shown right
     * now: it starts true while the field is masked.
     */
    private boolean passwordVisible;
    private int mode;

    /**
     * Handler built with this activity; its posts run on the main thread and reach handleMessage,
     * which is why background work goes through it.
     */
    Handler handler = new FragmentHandler(this);
    InputMethodManager inputMethodManager;
    /**
     * Recreated on every successful code request; its counting flag keeps refreshButtons from
     * re-enabling the send button mid-countdown.
     */
    private SendCodeTimer sendCodeTimer;
    /**
     * Number captured when a code was requested; submit reads the edit box only if this is still
     * null.
     */
    private String phone;
    private Uri smsUri = Uri.parse("content://sms/inbox");
    private SmsObserver smsObserver;
    /**
     * Replaced on each resume, so at most one pending ResumeTimerTask exists.
     */
    private Timer resumeTimer;
    /**
     * Limits the READ_SMS prompt to once per activity instance, even across many resumes.
     */
    private boolean smsPermissionRequested;
    /**
     * Set under the activity lock by unregisterSmsObserver so a late ResumeTimerTask will not
     * register an observer after destruction.
     */
    private boolean destroyed;

    /**
     * Sixty-second countdown shown on the send-code button; counting is set before start so
     * refreshButtons already treats the button as busy.
     */
    class SendCodeTimer extends CountDownTimer{
        private boolean counting = false;
        public SendCodeTimer(){
            // Total 60000 ms with a tick every 500 ms, so each displayed second is usually
            // refreshed twice.
            super(60000, 500);
            counting = true;
            sendCodeButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        }

        @Override
        public void onFinish() {
            counting = false;
            sendCodeButton.setText("重新发送");
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundColor(getResources().getColor(R.color.selected));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            counting = true;
            // The cast binds to millisUntilFinished before the division, so 59500 ms becomes 59500
            // / 1000 = 59 under integer division.
            sendCodeButton.setText(getResources().getString(R.string.recend) + "(" + (int)millisUntilFinished/1000 + ")");
        }
    }

    /**
     * Carries an extracted SMS code from the observer thread to the main thread, where it fills
     * codeEdit and moves the cursor to its end.
     */
    class SmsCodeRunnable implements Runnable{
        String code;

        public SmsCodeRunnable(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            codeEdit.setText(code);
            codeEdit.setSelection(code.length());
        }
    }

    /**
     * Returns the bound phone inside a "bundle" extra with RESULT_OK, then closes the screen.
     */
    class BindPhoneRunnable implements Runnable{

        @Override
        public void run() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("phone", phone);
            intent.putExtra("bundle", bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Holds the just-registered credentials so login can run after the 300 ms delay posted in
     * handleMessage.
     */
    class LoginRunnable implements Runnable{
        private String phone;
        private String pass;
        private RegistActivity activity;

        public LoginRunnable(RegistActivity activity, String phone, String pass) {
            this.phone = phone;
            this.pass = pass;
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.login(phone, pass);
        }

    }

    /**
     * Runs on the Timer thread 200 ms after onResume, not on the main thread.
     */
    class ResumeTimerTask extends TimerTask {
        private RegistActivity activity;

        public ResumeTimerTask(RegistActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            // Prompts only on Android 6.0 and above, where runtime permissions exist, and only
            // when READ_SMS is not yet held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !smsPermissionRequested
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                smsPermissionRequested = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, PERMISSION_READ_SMS_REQUEST);
            }
            // Locks on the activity, the same monitor as the synchronized unregisterSmsObserver,
            // so registering and the destroyed check cannot interleave with unregistering. The
            // observer is registered even without permission, because onChange checks it each
            // time.
            synchronized (activity) {
                if (smsObserver == null && !destroyed) {
                    smsObserver = new SmsObserver();
                    smsObserver.activity = activity;
                    getContentResolver().registerContentObserver(smsUri, true, smsObserver);
                }
            }
        }
    }

    /**
     * Dispatches on msg.what. 2 starts the resend countdown, 1 and 3 toast the message text, 0
     * logs in after registering, and 6 opens the main screen. 8 finishes a bind, and 7 and 9 show
     * an error or just close the dialog.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2){//获取验证码成功
            loadingDialog.dismiss();
            sendCodeButton.setClickable(false);
            if (sendCodeTimer != null) {
                sendCodeTimer.cancel();
            }
            // Any running countdown is cancelled first so two timers never write to the button at
            // once.
            sendCodeTimer = new SendCodeTimer();
            sendCodeTimer.start();
        }else if (msg.what == 1 || msg.what == 3) {
            String hint = (String) msg.obj;
            showToast(hint, true);
        }else if (msg.what == 0) {
            MobclickAgent.onEvent(this, "Register_register_success");
            showToast("注册成功", true);
            Bundle bundle = msg.getData();
            String phone = bundle.getString("phone");
            String pass = bundle.getString("pass");
            // Login uses the phone and password from the message bundle, not from the edit fields.
            handler.postDelayed(new LoginRunnable(this, phone, pass), 300);
        }else if (msg.what == 6) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // Clears the task so back navigation cannot return to this screen or to earlier ones.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else if (msg.what == 7) {
            String hint = (String) msg.obj;
            // A non-empty text is shown as a network error when offline, otherwise as is. An empty
            // or null text only dismisses the loading dialog.
            if (hint != null && hint.length() > 0) {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                }else {
                    showToast(hint, false);
                }
            }else {
                loadingDialog.dismiss();
            }
        }else if (msg.what == 8) {
            showToast("绑定成功", true);
            // The 300 ms delay lets the success toast appear before the activity finishes.
            handler.postDelayed(new BindPhoneRunnable(), 300);
        }
        else if (msg.what == 9) {
            String hint = (String) msg.obj;
            if (hint != null && hint.length() > 0) {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                }else {
                    showToast(hint, false);
                }
            }else {
                loadingDialog.dismiss();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        pageName = "手机注册／绑定手机页";
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling first keeps repeated resumes from stacking tasks.
        if (resumeTimer != null) {
            resumeTimer.cancel();
        }
        resumeTimer = new Timer();
        // The 200 ms delay puts the permission request and observer registration after the resume
        // completes.
        resumeTimer.schedule(new ResumeTimerTask(this), 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resumeTimer != null) {
            resumeTimer.cancel();
        }
        unregisterSmsObserver();
        // Stops the countdown so its onTick and onFinish no longer touch the button after
        // destruction.
        if (sendCodeTimer != null) {
            sendCodeTimer.cancel();
        }
    }

    private void initViews(){
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox);
        agreeCheckBox.setOnCheckedChangeListener(this);

        hidePassView = (ImageView) findViewById(R.id.hide_pass);
        hidePassView.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.addTextChangedListener(this);
        phoneEdit.requestFocus();

        passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = true;

        codeEdit = (EditText) findViewById(R.id.code);
        codeEdit.addTextChangedListener(this);

        areaCodeEdit = (EditText) findViewById(R.id.area_code);
        areaCodeEdit.addTextChangedListener(this);

        registButton = (Button) findViewById(R.id.button);
        registButton.setOnClickListener(this);

        sendCodeButton = (Button) findViewById(R.id.send_msg);
        sendCodeButton.setOnClickListener(this);

        findViewById(R.id.protocol).setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);

        bindDescView = (TextView) findViewById(R.id.bind_desc);
        registDescLayout = (LinearLayout) findViewById(R.id.regist_desc);
        // Mode 0 shows the registration description and title, and mode 1 shows the binding ones;
        // other values leave the layout defaults.
        mode = getIntent().getIntExtra("mode", MODE_REGISTE);
        if (mode == MODE_REGISTE) {
            bindDescView.setVisibility(View.GONE);
            registDescLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title_text)).setText("注册");
            registButton.setText("新用户注册");
        }else if (mode == 1) {
            bindDescView.setVisibility(View.VISIBLE);
            registDescLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.title_text)).setText("绑定手机");
            registButton.setText("绑定手机");
        }

        HashMap<String, String> args = new HashMap<>();
        args.put("page", "register");
        MobclickAgent.onEvent(this, "Register_page", args);

        String extraPhone = getIntent().getStringExtra("phone");
        // A number passed in by the caller fills the phone field and moves focus to the code
        // field. The send button becomes clickable right away, since a phone is already present.
        if (extraPhone != null && extraPhone.length() > 0) {
            phoneEdit.setText(extraPhone);
            phoneEdit.setSelection(phoneEdit.getText().length());
            codeEdit.requestFocus();
            sendCodeButton.setClickable(true);
        }else {
            sendCodeButton.setClickable(false);
        }
        // Submit starts disabled; refreshButtons enables it once every field is filled and the
        // agreement box is checked.
        registButton.setClickable(false);
        inputMethodManager = (InputMethodManager) phoneEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Synchronized with ResumeTimerTask's block on the same activity; setting destroyed first
     * stops any later registration.
     */
    private synchronized void unregisterSmsObserver(){
        destroyed = true;
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.send_msg://发送验证码
                sendSmsCode();
                break;
            case R.id.hide_pass:
                if(!passwordVisible){
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    hidePassView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.password_show));
                }else{
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    hidePassView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.password_hide));
                }
                passwordVisible = !passwordVisible;
                break;
            case R.id.protocol:
                startActivity(new Intent(this, ProtocolActivity.class));
                break;
            case R.id.button://注册／绑定一键提交按钮
                submit();
                break;
        }
    }

    /**
     * Checks fields in order and stops at the first failure with a toast. The password must have
     * at least 6 characters, so a 5-character password is refused and a 6-character one accepted.
     */
    private void submit(){
        if (areaCodeEdit.getText() == null || areaCodeEdit.getText().toString().length() <= 0) {
            showToast("请输入区号", false);
        }else if (phoneEdit.getText() == null || phoneEdit.getText().toString().length() < 0) {
            showToast("请输入手机号获取验证码", false);
        }else if (codeEdit.getText() == null || codeEdit.getText().toString().length() <= 0) {
            showToast("请输入验证码", false);
        }else {
            String code = codeEdit.getText().toString();
            if (passwordEdit.getText() == null ||
                    passwordEdit.getText().length() < 6) {
                showToast("请输入密码" + "大于" + 6 + "位", false);
            }else {
                // When a code was requested, the number used for it is submitted even if the phone
                // field was edited afterwards.
                if (phone == null) {
                    phone = phoneEdit.getText().toString();
                }
                String password = passwordEdit.getText().toString();
                if (mode == MODE_REGISTE) {
                    showProgress("正在注册");
                    register(phone, code, password, areaCodeEdit.getText().toString());
                }else {
                    showProgress("正在绑定");
                    bindPhone(phone, code, password);
                }
            }
        }
    }

    private void register(String phone, String code, String password, String areaCode){
        MobclickAgent.onEvent(this, "Register_register");
        DoRegisteData data = new DoRegisteData();
        data.code = code;
        data.phone = phone;
        data.password = password;
        data.areaCode = areaCode;
        // RegisterCallback keeps the phone and password, which come back in the success message
        // and are used for the automatic login.
        RequestManager.getInstance().sendRequest(data, new RegisterCallback(this, phone, password));
    }

    private void bindPhone(String phone, String code, String pass) {
        BindPhoneData data = new BindPhoneData();
        data.phone = phone;
        data.password = pass;
        data.code = code;
        BindPhoneCallback callback = new BindPhoneCallback(this, phone);
        RequestManager.getInstance().sendRequest(data, callback);
    }

    /**
     * Only the area code is checked here. The send button itself stays disabled by refreshButtons
     * while the phone field is empty.
     */
    private void sendSmsCode(){
        if (areaCodeEdit.getText() == null || areaCodeEdit.getText().toString().length() <= 0) {
            showToast("请输入区号", false);
        }else {
            showProgress("正在加载...");
            // Overwrites phone on every request, so the latest requested number is the one submit
            // will use.
            if (phoneEdit.getText() != null) {
                phone = phoneEdit.getText().toString();
            }
            MobclickAgent.onEvent(this, "Register_code");
            DoSendSMSData data = new DoSendSMSData();
            data.phone = phone;
            data.type = 0;
            data.areaCode = areaCodeEdit.getText().toString();
            RequestManager.getInstance().sendRequest(data, new SendSmsCallback(this));
        }
    }

    /**
     * Called from LoginRunnable after a successful registration; the outcome reaches
     * handleMessage, where code 6 opens the main screen.
     */
    private void login(String phoneOrEmail, String pass){
        showLoginLoading();
        DoLoginData data = new DoLoginData();
        data.phone = phoneOrEmail;
        data.password = pass;
        RequestManager.getInstance().sendRequest(data, new LoginCallback(this, phoneOrEmail));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking disables submit at once; checking re-runs the full field check rather than
        // enabling it blindly.
        if (!isChecked) {
            registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            registButton.setClickable(false);
        }else{
            refreshButtons();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Any edit in the four watched fields re-evaluates both buttons.
        refreshButtons();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * An empty phone disables both buttons. Otherwise the send button is enabled unless a
     * countdown is running. Submit is enabled only when password, area code and code are all
     * non-empty and the agreement box is checked.
     */
    private void refreshButtons(){
        //由于获取验证码时需要用户输入手机号，故获取验证码按钮是否可点击与手机号的输入状况相关联
        if (phoneEdit.getText() == null || phoneEdit.getText().toString().length() < 1) {
            sendCodeButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            sendCodeButton.setClickable(false);
            registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            registButton.setClickable(false);
        }else {//点击获取验证码按钮后，进行计时，计时期间按钮置为不可点击
            if(sendCodeTimer == null || !sendCodeTimer.counting){
                sendCodeButton.setBackgroundColor(getResources().getColor(R.color.selected));
                sendCodeButton.setClickable(true);
            }
            if(passwordEdit.getText() == null || passwordEdit.getText().toString().length() < 1 ){
                registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                registButton.setClickable(false);
            }else if(areaCodeEdit.getText() == null || areaCodeEdit.getText().toString().length() < 1 ){
                registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                registButton.setClickable(false);
            }else {
                if (codeEdit.getText() == null || codeEdit.getText().toString().length() < 1) {
                    registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                    registButton.setClickable(false);
                }else {
                    if (!agreeCheckBox.isChecked()) {
                        registButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                        registButton.setClickable(false);
                    }else {
                        registButton.setBackgroundColor(getResources().getColor(R.color.selected));
                        registButton.setClickable(true);
                    }
                }
            }
        }
    }

    // 读取最近一分钟内收到的短信，解析其中的六位验证码并填入输入框
    private void readSmsCode(){
        ContentResolver contentResolver = getContentResolver();
        String[] projection = new String[] { "body", "address", "person" };// body: 短信内容
        // Only messages dated within the last 60000 ms are considered, so older codes in the inbox
        // are ignored.
        String where = " date >  " + (System.currentTimeMillis() - 1 * 60 * 1000);
        Cursor cursor = contentResolver.query(smsUri, projection, where, null, "date desc");
        if (null == cursor)
            return;
        // Sorted by date descending, so only the newest recent message is examined.
        if (cursor.moveToNext()) {
            String body = cursor.getString(cursor.getColumnIndex("body"));
            if (NetworkUtil.isEmpty(body)){
                cursor.close();
                return;
            }
            if(body.contains("爱学慧思")){
                    // The six digits must have a non-digit on both sides, so a code at the very
                    // start or end of the body, or a seven-digit run, is not matched.
                    Pattern pattern = Pattern.compile("[^0-9][0-9]{6}[^0-9]");
                    Matcher matcher = pattern.matcher(body);
                    if(matcher.find()) {
                    String temp = matcher.group();
                    // Strips the two boundary characters: a match ":123456," yields "123456".
                    String code = temp.substring(1, temp.length() - 1);
                    if (NetworkUtil.isEmpty(code)){
                        cursor.close();
                        return;
                    }
                    // Posted because onChange runs on the observer's thread, and views may only be
                    // changed on the main thread.
                    handler.post(new SmsCodeRunnable(code));
                }
            }

        }
        cursor.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reaches the activity only for touches no view consumed, so tapping empty space hides the
        // keyboard.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    private void showProgress(String text){
        loadingDialog.show(text);
        loadingDialog.setGravity(Gravity.CENTER);
    }

    public void showLoginLoading(){
        loadingDialog.show(getString(R.string.login_loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    /**
     * Forwards inbox changes to the activity's readSmsCode.
     */
    class SmsObserver extends ContentObserver{
        RegistActivity activity;

        protected SmsObserver() {
            // Built with no Handler, so onChange is not delivered on the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Self-changes are skipped, and the permission is rechecked on every notification, so
            // nothing is read until READ_SMS is granted.
            if (!selfChange && ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                activity.readSmsCode();
            }
        }
    }

    /**
     * Nothing extra is done on a grant: the observer is already registered and checks the
     * permission on its next change.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_READ_SMS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

}
