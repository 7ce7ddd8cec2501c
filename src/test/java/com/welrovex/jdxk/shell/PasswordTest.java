/*
 * Drives the forgotten-password and change-password screens against stub answers. It checks that
 * each form sends the right parameters, that local checks stop a request before it goes out, and
 * that server failures leave the screen open. The helpers fill EditTexts by id: findPass opens the
 * reset screen with a phone extra, and changePass logs in, fills all three fields and commits in
 * one call. A successful reset is expected to log in again with the new password, store the
 * returned token and broadcast a user change.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.ChangePassActivity;
import com.welrovex.jdxk.activity.user.FindPassActivity;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B7: reset a forgotten password; B8: change the password. */
public class PasswordTest extends ShellTest {

    /**
     * Sets the text directly rather than typing key events. Text watchers on the field still fire.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static FindPassActivity findPass() {
        // Passes the phone as an extra, so the captcha and the reset can go out without the phone
        // field being filled. The test that starts without it covers the other path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindPassActivity.class).putExtra("phone", "13700000000");
        return start(FindPassActivity.class, intent);
    }

    private static ChangePassActivity changePass(String old, String pass, String again) {
        // Logs in as uid 42 with tok-1 first, because the change request must carry that token as
        // a header.
        login(42, "tok-1");
        ChangePassActivity change = start(ChangePassActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class));
        type(change, R.id.current_pass, old);
        type(change, R.id.new_pass, pass);
        type(change, R.id.re_pass, again);
        // The click only submits, and callers wait for the outcome themselves. Each call starts a
        // fresh screen, which changePasswordChecksEachField relies on for its three separate
        // attempts.
        change.findViewById(R.id.commit).performClick();
        return change;
    }

    @Test
    public void smsResetLogsInWithTheNewPassword() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApiServer.answer("/api/sms/captcha", "{\"code\":0}");
        ApiServer.answer("/api/student/pass/reset", "{\"code\":0,\"data\":{}}");
        ApiServer.answer("/api/student/login", "{\"code\":0,\"data\":{\"token\":\"tok-5\",\"uid\":5,\"student\":{\"nick\":\"Cy\",\"phoneNumber\":13700000000}}}");
        FindPassActivity find = findPass();
        find.findViewById(R.id.send_msg).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/sms/captcha") != null));
        // Type 1 is the captcha type the reset screen sends; registration sends 0 instead.
        assertEquals("1", ApiServer.last("/api/sms/captcha").param("type"));
        assertEquals("13700000000", ApiServer.last("/api/sms/captcha").param("phone"));
        type(find, R.id.code, "654321");
        type(find, R.id.password, "newpass");
        type(find, R.id.repassword, "newpass");
        find.findViewById(R.id.reset).performClick();
        // Polls until the screen finishes; the reset and login checks below depend on this.
        assertTrue(waitFor(find::isFinishing));
        ApiServer.Request reset = ApiServer.last("/api/student/pass/reset");
        assertEquals("654321", reset.param("code"));
        assertEquals("newpass", reset.param("password"));
        assertEquals("13700000000", reset.param("phone"));
        // The follow-up login reuses the new password typed into the form, because the reset
        // answer's data is empty.
        assertEquals("newpass", ApiServer.last("/api/student/login").param("password"));
        assertEquals("tok-5", SharedPrefs.getInstance().getString("last_login", "token", null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welrovex.jdxk.changeuser".equals(i.getAction())));
    }

    @Test
    public void resetChecksCodeLengthAndMatch() {
        FindPassActivity find = findPass();
        // Each row holds the code, the password, the repeat and the expected message. Checks run
        // in that order: an empty code first, then the 5-character password "short", then
        // "newpass" against "newpaxx".
        String[][] steps = {{"", "", "", "请输入验证码"}, {"654321", "short", "short", "请输入密码大于6位"},
                {"654321", "newpass", "newpaxx", "两次输入的密码不一致"}};
        for (String[] step : steps) {
            type(find, R.id.code, step[0]);
            type(find, R.id.password, step[1]);
            type(find, R.id.repassword, step[2]);
            find.findViewById(R.id.reset).performClick();
            run(100);
            // loading reads the message the screen shows for the failed check, and run(100) gives
            // it time to appear first.
            assertEquals(step[3], loading(find));
        }
        // None of the three steps may reach the server, so no reset request is recorded.
        assertNull(ApiServer.last("/api/student/pass/reset"));
    }

    @Test
    public void resetAsksForThePhoneThenSendsIt() {
        ApiServer.answer("/api/student/pass/reset", "{\"code\":4,\"msg\":\"验证码已过期\"}");
        // Started without the phone extra, so the first click must stop on the missing-phone
        // message. The second click, after a phone is typed into the phone field, goes through.
        FindPassActivity find = start(FindPassActivity.class, new Intent(RuntimeEnvironment.getApplication(), FindPassActivity.class));
        type(find, R.id.code, "654321");
        type(find, R.id.password, "newpass");
        type(find, R.id.repassword, "newpass");
        find.findViewById(R.id.reset).performClick();
        run(100);
        assertEquals("请输入手机号获取验证码", loading(find));
        assertNull(ApiServer.last("/api/student/pass/reset"));
        type(find, R.id.phone, "13700000000");
        find.findViewById(R.id.reset).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/student/pass/reset") != null));
        assertEquals("13700000000", ApiServer.last("/api/student/pass/reset").param("phone"));
    }

    @Test
    public void failedResetShowsServerText() {
        ApiServer.answer("/api/sms/captcha", "{\"code\":0}");
        ApiServer.answer("/api/student/pass/reset", "{\"code\":4,\"msg\":\"验证码已过期\"}");
        FindPassActivity find = findPass();
        find.findViewById(R.id.send_msg).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/sms/captcha") != null));
        type(find, R.id.code, "654321");
        type(find, R.id.password, "newpass");
        type(find, R.id.repassword, "newpass");
        find.findViewById(R.id.reset).performClick();
        // The server's msg text is shown as is, the screen stays open, and no login follows the
        // failed reset.
        assertTrue(waitFor(() -> "验证码已过期".equals(loading(find))));
        assertFalse(find.isFinishing());
        assertNull(ApiServer.last("/api/student/login"));
    }

    @Test
    public void changePasswordPostsAndCloses() {
        ApiServer.answer("/api/student/pass/change", "{\"code\":0,\"data\":{}}");
        ChangePassActivity change = changePass("oldpass", "newpass", "newpass");
        assertTrue(waitFor(change::isFinishing));
        ApiServer.Request sent = ApiServer.last("/api/student/pass/change");
        // The change request names its fields oldPass and newPass and carries the token tok-1 set
        // by changePass.
        assertEquals("oldpass", sent.param("oldPass"));
        assertEquals("newpass", sent.param("newPass"));
        assertEquals("tok-1", sent.headers.get("token"));
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksEachField() {
        changePass("", "newpass", "newpass");
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        changePass("oldpass", "short", "short");
        assertEquals("密码至少6位，请重新输入", ShadowToast.getTextOfLatestToast());
        changePass("oldpass", "newpass", "newpaxx");
        assertEquals("两次输入密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
        // Gives any stray request 200 ms to land before checking that none of the three invalid
        // forms was sent.
        run(200);
        assertNull(ApiServer.last("/api/student/pass/change"));
    }

    @Test
    public void failedChangeShowsDefaultText() {
        // An error code with no msg is expected to fall back to the screen's own failure toast.
        ApiServer.answer("/api/student/pass/change", "{\"code\":5}");
        ChangePassActivity change = changePass("oldpass", "newpass", "newpass");
        assertTrue(waitFor(() -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(change.isFinishing());
    }
}
