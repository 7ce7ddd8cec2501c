/*
 * Drives the registration screen in mode 0 and the phone-binding screen in mode 1 against stub
 * answers. Registration is expected to request an SMS captcha with type 0, the phone and the area
 * code, then post the code. It then logs in with the same password, stores the token and phone,
 * and opens the main screen on a cleared task. Binding sends the form with the old token and
 * stores the token the answer returns. Local checks run in a fixed order and stop any request, and
 * a failed answer shows the server's msg without changing the stored login.
 */
package com.welrovex.jdxk.shell;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.user.RegistActivity_new;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B4: register with an SMS code; B5: bind a phone in mode 1. */
public class RegisterTest extends ShellTest {

    /**
     * The mode extra picks the screen variant: 0 shows the register title and 1 the bind title, as
     * the tests check through texts.
     */
    private static RegistActivity_new open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistActivity_new.class).putExtra("mode", mode);
        return start(RegistActivity_new.class, intent);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Fills the whole form with the given SMS code, agrees to the terms and submits it. */
    private static void submit(RegistActivity_new screen, String code) {
        // Always fills area code 86, phone 13900000000 and password secret1, which the bind test
        // reads back from its request.
        type(screen, R.id.area_code, "86");
        type(screen, R.id.phone, "13900000000");
        type(screen, R.id.code, code);
        type(screen, R.id.password, "secret1");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        screen.findViewById(R.id.button).performClick();
    }

    @Test
    public void smsCodeRegistersThenLogsInAndOpensMain() {
        ApiServer.answer("/api/sms/captcha", "{\"code\":0}");
        ApiServer.answer("/api/student/register", "{\"code\":0,\"data\":{}}");
        ApiServer.answer("/api/student/login", "{\"code\":0,\"data\":{\"token\":\"tok-3\",\"uid\":7,"
                + "\"student\":{\"nick\":\"Bo\",\"phoneNumber\":13900000000}}}");
        RegistActivity_new regist = open(0);
        assertTrue(texts(regist).contains("新用户注册"));
        type(regist, R.id.area_code, "86");
        type(regist, R.id.phone, "13900000000");
        regist.findViewById(R.id.send_msg).performClick();
        // The send button switching to its resend countdown label is the sign the captcha request
        // went through, so the request is inspected only after that.
        assertTrue(waitFor(() -> ((Button) regist.findViewById(R.id.send_msg)).getText().toString().startsWith("重新发送(")));
        ApiServer.Request sms = ApiServer.last("/api/sms/captcha");
        assertEquals("0", sms.param("type"));
        assertEquals("13900000000", sms.param("phone"));
        assertEquals("86", sms.param("areaCode"));

        type(regist, R.id.code, "123456");
        type(regist, R.id.password, "secret1");
        ((CheckBox) regist.findViewById(R.id.checkbox)).setChecked(true);
        regist.findViewById(R.id.button).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/student/register") != null));
        assertEquals("123456", ApiServer.last("/api/student/register").param("code"));
        // Moves time on by 500 so the login that follows registration can run before the test
        // polls for the screen to finish.
        run(500);
        assertTrue(waitFor(regist::isFinishing));
        Intent main = shadowOf(regist).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main-screen intent must carry FLAG_ACTIVITY_CLEAR_TASK, which removes the
        // registration screen from the back stack.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("secret1", ApiServer.last("/api/student/login").param("password"));
        assertEquals("tok-3", SharedPrefs.getInstance().getString("last_login", "token", null));
        assertEquals("13900000000", SharedPrefs.getInstance().getString("last_login", "phone", null));
    }

    @Test
    public void eachMissingFieldShowsItsMessageInOrder() {
        RegistActivity_new regist = open(0);
        // Each row names the field to fill before the next click and the message expected after
        // it. Fields accumulate, so each click fails on the next missing item: area code, phone,
        // code, password, a 5-digit password, and finally the unchecked agreement box.
        String[][] steps = {
                {"", "请输入区号"}, {"area", "请输入手机号获取验证码"}, {"phone", "请输入验证码"},
                {"code", "请输入密码"}, {"short", "请输入密码大于6位"}, {"password", "请阅读并同意用户协议"}};
        for (String[] step : steps) {
            // The first row's empty key falls to default and fills nothing, so the first click
            // runs on an empty form.
            switch (step[0]) {
                case "area": type(regist, R.id.area_code, "86"); break;
                case "phone": type(regist, R.id.phone, "13900000000"); break;
                case "code": type(regist, R.id.code, "123456"); break;
                case "short": type(regist, R.id.password, "12345"); break;
                case "password": type(regist, R.id.password, "123456"); break;
                default: break;
            }
            regist.findViewById(R.id.button).performClick();
            run(100);
            assertEquals(step[1], loading(regist));
        }
        // The agreement box is never checked, so none of the six clicks reaches the register
        // endpoint.
        assertNull(ApiServer.last("/api/student/register"));
    }

    @Test
    public void failedRegisterShowsServerText() {
        ApiServer.answer("/api/student/register", "{\"code\":2,\"msg\":\"验证码错误\"}");
        RegistActivity_new regist = open(0);
        submit(regist, "000000");
        assertTrue(waitFor(() -> "验证码错误".equals(loading(regist))));
        // No login request follows a failed registration.
        assertNull(ApiServer.last("/api/student/login"));
    }

    @Test
    public void bindModeBindsThePhone() {
        // Binding needs an existing login. tok-old must be the header on the bind request and is
        // replaced by tok-new only on success.
        login(42, "tok-old");
        ApiServer.answer("/api/student/phone/bind", "{\"code\":0,\"data\":{\"token\":\"tok-new\",\"uid\":42,\"student\":{\"nick\":\"Ann\"}}}");
        RegistActivity_new bind = open(1);
        assertTrue(texts(bind).contains("绑定手机"));
        submit(bind, "123456");
        assertTrue(waitFor(() -> ApiServer.last("/api/student/phone/bind") != null));
        ApiServer.Request sent = ApiServer.last("/api/student/phone/bind");
        assertEquals("13900000000", sent.param("phone"));
        assertEquals("secret1", sent.param("password"));
        assertEquals("tok-old", sent.headers.get("token"));
        assertTrue(waitFor(() -> "tok-new".equals(SharedPrefs.getInstance().getString("last_login", "token", null))));
    }

    @Test
    public void failedBindShowsServerText() {
        login(42, "tok-old");
        ApiServer.answer("/api/student/phone/bind", "{\"code\":3,\"msg\":\"该手机号已绑定\"}");
        RegistActivity_new bind = open(1);
        submit(bind, "123456");
        assertTrue(waitFor(() -> "该手机号已绑定".equals(loading(bind))));
        // A failed bind leaves the stored token untouched.
        assertEquals("tok-old", SharedPrefs.getInstance().getString("last_login", "token", null));
    }
}
