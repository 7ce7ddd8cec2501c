/*
 * Tests phone-and-password login on LoginActivity_new against a stubbed "/api/student/login".
 * typeAndLogin opens a new screen, fills both fields and clicks login. The success test then
 * checks the POST sent, the stored session, the IM account and the change-user broadcast. The
 * others check the empty-field toasts, the server's error text and the offline message.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.netease.nimlib.sdk.NimCloud;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.LoginActivity_new;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3: log in with phone and password. */
public class LoginTest extends ShellTest {

    /**
     * Each call starts a new screen, so the empty-field test gets two separate screens.
     */
    private static LoginActivity_new typeAndLogin(String phone, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity_new login = start(LoginActivity_new.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity_new.class));
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void phoneLoginSavesSessionLogsInImAndCloses() {
        // A successful answer with token "tok-9", uid 42 and nickname "Ann", the values the stored
        // session is checked against.
        ApiServer.answer("/api/student/login", "{\"code\":0,\"data\":{\"token\":\"tok-9\",\"uid\":42,"
                + "\"student\":{\"nick\":\"Ann\",\"avatar\":\"http://img/ann.png\",\"wxUnionId\":null,\"teacherId\":-1}}}");
        LoginActivity_new login = typeAndLogin("13800000000", "secret1");
        // The screen finishing is the sign that the login completed.
        assertTrue(waitFor(login::isFinishing));
        ApiServer.Request sent = ApiServer.last("/api/student/login");
        assertEquals("POST", sent.method);
        assertEquals("13800000000", sent.param("phone"));
        assertEquals("secret1", sent.param("password"));
        SharedPrefs prefs = SharedPrefs.getInstance();
        assertEquals("tok-9", prefs.getString("last_login", "token", null));
        assertEquals(42L, prefs.getLong("last_login", "uid", -1));
        assertEquals("13800000000", prefs.getString("last_login", "phone", null));
        assertEquals("Ann", prefs.getString("last_login", "name", null));
        // loginType 1 marks a phone login; WeChat logins store 2.
        assertTrue(prefs.getString("last_login", "login_last_status", "").contains("\"loginType\":1"));
        assertTrue(waitFor(() -> "42".equals(NimCloud.getAccount())));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welrovex.jdxk.changeuser".equals(i.getAction())));
    }

    @Test
    public void emptyPhoneOrPasswordShowsItsMessage() {
        // Each empty field gives its own toast: the phone check for the first call, the password
        // check for the second.
        typeAndLogin("", "secret1");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        typeAndLogin("13800000000", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // After run(200), a null result from last() means neither call reached the stub.
        run(200);
        assertNull(ApiServer.last("/api/student/login"));
    }

    @Test
    public void failedLoginShowsServerText() {
        // The server's "msg" text is expected to appear as the loading text.
        ApiServer.answer("/api/student/login", "{\"code\":1001,\"msg\":\"密码错误\"}");
        LoginActivity_new login = typeAndLogin("13800000000", "wrong");
        assertTrue(waitFor(() -> "密码错误".equals(loading(login))));
        // With default "", the check passes whether the token key is missing or empty.
        assertEquals("", SharedPrefs.getInstance().getString("last_login", "token", ""));
    }

    @Test
    public void offlineLoginShowsNetworkError() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline, so the login is expected to show the
        // network error text.
        shadowOf(network).setActiveNetworkInfo(null);
        LoginActivity_new login = typeAndLogin("13800000000", "secret1");
        assertTrue(waitFor(() -> "网络错误，请检查网络".equals(loading(login))));
    }
}
