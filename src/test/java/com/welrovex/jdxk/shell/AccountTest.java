/*
 * Drives the account screens against stubbed server answers from ApiServer: the login entry,
 * WeChat login and binding through WXEntryActivity.onResp, logout from the settings screen, an IM
 * kick-out and a WeChat pay answer. Each test starts real activities, clicks their views or feeds
 * them SDK responses. It then checks the shared state the app leaves behind: the "last_login"
 * values in SharedPrefs, AppConfig's login flag, the NimCloud account, sent broadcasts, toasts and
 * the next started activity. The WeChat tests share wechatAnswers, which builds the response with
 * the current session id.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SettingsActivity;
import com.welrovex.jdxk.activity.pay.PayingActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.wxapi.WXEntryActivity;
import com.welrovex.jdxk.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1 login entry, B2 WeChat login, B6 WeChat bind, B9 logout and kick-out, B20 WeChat pay answer. */
public class AccountTest extends ShellTest {

    /**
     * The "firstlogin" extra picks the entry variant: true in the last-login test, false where the
     * entry only has to be open so its finishing can be observed.
     */
    private static LoginFirstActivity loginFirst(boolean firstLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginFirstActivity.class).putExtra("firstlogin", firstLogin);
        return start(LoginFirstActivity.class, intent);
    }

    /** What WeChat hands back to WXEntryActivity after the user allowed the request. */
    private static WXEntryActivity wechatAnswers(String statePrefix, String code) {
        // The entry activity is started first so onResp runs on a created activity, as it would
        // when WeChat returns to the app.
        WXEntryActivity entry = start(WXEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class));
        SendAuth.Resp resp = new SendAuth.Resp();
        // An errCode of 0 is BaseResp.ErrCode.ERR_OK, the allowed case; only that path is
        // exercised here.
        resp.errCode = 0;
        resp.code = code;
        // The state is the flow prefix joined to the current session id, e.g. "login_" plus the
        // id; the tests pass "login_" for logging in and "bind_" for binding.
        resp.state = statePrefix + AppConfig.getInstance().getSessionId();
        entry.onResp(resp);
        return entry;
    }

    /**
     * Scans every broadcast the application has sent so far and matches on action alone, so extras
     * and repeat counts are not checked.
     */
    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void loginEntryShowsLastLoginAndAsksForWechat() {
        // The saved status is seeded before the entry starts, with loginType 2, the value the
        // WeChat login test expects to be stored, and the nickname the screen must show.
        SharedPrefs.getInstance().putString2("last_login", "login_last_status", "{\"loginType\":2,\"nickName\":\"Ann\"}");
        LoginFirstActivity entry = loginFirst(true);
        assertTrue(texts(entry).contains("Ann"));
        // The toast assertion shows that, with no WeChat app present, the click stops at the
        // install prompt instead of sending a request.
        entry.findViewById(R.id.layout_wechat).performClick();
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
        entry.findViewById(R.id.tv_login_first_see).performClick();
        assertEquals("com.welrovex.jdxk.activity.MainActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void kickedOutLoginEntryClosesToMain() {
        // Only "kickout" is set here, so "firstlogin" takes whatever default the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginFirstActivity.class).putExtra("kickout", true);
        LoginFirstActivity entry = start(LoginFirstActivity.class, intent);
        entry.findViewById(R.id.tv_login_first_close).performClick();
        assertEquals("com.welrovex.jdxk.activity.MainActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wechatLoginSavesSessionAndClosesLoginEntry() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stub gives uid 77 and union id "union-1", so the stored values below can be told
        // apart from the 42 used by login().
        ApiServer.answer("/api/student/oauth2/login", "{\"code\":0,\"data\":{\"token\":\"tok-w\",\"uid\":77,"
                + "\"student\":{\"nick\":\"Wei\",\"wxUnionId\":\"union-1\",\"phoneNumber\":0}}}");
        LoginFirstActivity entry = loginFirst(false);
        WXEntryActivity wx = wechatAnswers("login_", "wx-code-1");
        // Finishing follows the stubbed server answer, not the onResp call itself, so it is polled
        // through waitFor instead of asserted at once.
        assertTrue(waitFor(entry::isFinishing));
        ApiServer.Request sent = ApiServer.last("/api/student/oauth2/login");
        assertEquals("wx-code-1", sent.param("code"));
        assertEquals("weixin", sent.param("type"));
        SharedPrefs prefs = SharedPrefs.getInstance();
        assertEquals("tok-w", prefs.getString("last_login", "token", null));
        // The uid is kept as a long: the JSON 77 comes back as 77L.
        assertEquals(77L, prefs.getLong("last_login", "uid", -1));
        assertEquals("union-1", prefs.getString("last_login", "wxUnionId", null));
        // loginType 2 marks a WeChat login; the phone login in LoginTest stores 1.
        assertTrue(prefs.getString("last_login", "login_last_status", "").contains("\"loginType\":2"));
        // The IM account becomes the uid as a string, "77".
        assertTrue(waitFor(() -> "77".equals(NimCloud.getAccount())));
        assertTrue(broadcast("com.welrovex.jdxk.changeuser"));
        // The WeChat entry is checked only after run(600), so its finish is expected to come after
        // a delay, later than the login entry's.
        run(600);
        assertTrue(wx.isFinishing());
    }

    @Test
    public void failedWechatLoginShowsDefaultText() {
        // The answer carries no "msg", so the assertion expects the default failure toast instead
        // of server text.
        ApiServer.answer("/api/student/oauth2/login", "{\"code\":9}");
        LoginFirstActivity entry = loginFirst(false);
        wechatAnswers("login_", "wx-code-2");
        assertTrue(waitFor(() -> "微信登录失败".equals(ShadowToast.getTextOfLatestToast())));
        // On failure the entry stays open and AppConfig still reports no login.
        assertFalse(entry.isFinishing());
        assertFalse(AppConfig.getInstance().isLoggedIn());
    }

    @Test
    public void wechatBindMarksSettingsBound() {
        // The existing session token "tok-1" must go out as the bind request's "token" header,
        // while the answer's "tok-b" replaces it in storage.
        login(42, "tok-1");
        ApiServer.answer("/api/student/oauth2/bind", "{\"code\":0,\"data\":{\"token\":\"tok-b\",\"uid\":42,\"student\":{\"nick\":\"Ann\",\"wxUnionId\":\"union-2\"}}}");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        wechatAnswers("bind_", "wx-code-3");
        // The bound label is set from the server answer, so it is polled.
        assertTrue(waitFor(() -> "已绑定".equals(((TextView) settings.findViewById(R.id.text_wechat)).getText().toString())));
        assertEquals("tok-1", ApiServer.last("/api/student/oauth2/bind").headers.get("token"));
        assertEquals("wx-code-3", ApiServer.last("/api/student/oauth2/bind").param("code"));
        assertEquals("union-2", SharedPrefs.getInstance().getString("last_login", "wxUnionId", null));
        assertEquals("tok-b", SharedPrefs.getInstance().getString("last_login", "token", null));
    }

    @Test
    public void logoutClearsLoginAndImSession() {
        login(42, "tok-1");
        // A phone number is stored before logout so the test can show logout keeps it while it
        // blanks the token.
        SharedPrefs.getInstance().putString2("last_login", "phone", "13800000000");
        AppConfig.getInstance().saveStudentInfo(null, false);
        // An IM login with account "42" is made so the logout can be seen clearing it to null.
        NimCloud.login(new com.netease.nimlib.sdk.auth.LoginInfo("42", "x"));
        SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.logout).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("确认退出?"));
        // Logout happens only after the "sure" button of the confirmation dialog is clicked; the
        // first click only opens the dialog.
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(AppConfig.getInstance().isLoggedIn());
        // The null default proves the token key still exists and holds "", rather than being
        // removed.
        assertEquals("", SharedPrefs.getInstance().getString("last_login", "token", null));
        assertEquals("13800000000", SharedPrefs.getInstance().getString("last_login", "phone", null));
        assertNull(NimCloud.getAccount());
        assertTrue(broadcast("com.welrovex.jdxk.changeuser"));
    }

    @Test
    public void imKickoutShowsDialogThenLoginEntry() {
        login(42, "tok-1");
        // The app process is marked as foreground, and the settings screen gets window focus,
        // before the kick-out status arrives.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().windowFocusChanged(true).get();
        // A KICKOUT status change alone drives the flow; the dialog appears later, so it is
        // polled.
        NimCloud.changeStatus(StatusCode.KICKOUT);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        assertFalse(AppConfig.getInstance().isLoggedIn());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginFirstActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets the same "kickout" extra that kickedOutLoginEntryClosesToMain feeds
        // LoginFirstActivity.
        assertTrue(next.getBooleanExtra("kickout", false));
    }

    @Test
    public void wechatPayAnswerOpensItsResultPage() throws Exception {
        // No paying page open (one left by another test would take the answer instead).
        Field open = PayingActivity.class.getDeclaredField("instance");
        // The static field is private, so it is made accessible before being cleared to null.
        open.setAccessible(true);
        open.set(null, null);
        WXPayEntryActivity entry = start(WXPayEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class));
        PayResp resp = new PayResp();
        // ERR_USER_CANCEL is -2; the page must receive that value as "paystate".
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        Intent page = shadowOf(entry).getNextStartedActivity();
        assertEquals(PayingActivity.class.getName(), page.getComponent().getClassName());
        // A default of 0 keeps a missing extra from passing as -2.
        assertEquals(-2, page.getIntExtra("paystate", 0));
        assertTrue(entry.isFinishing());
    }
}
