/*
 * Checks session handling through one logged-in request, the password change. A token stamped more
 * than a day ago is refreshed with the old token. A -1000 answer logs out and opens the login
 * entry with a kickout flag. A kickout dialog requested while no window has focus is expected to
 * show once one has focus.
 */
package com.welrovex.jdxk.shell;

import android.app.ActivityManager;
import android.content.Intent;
import android.widget.EditText;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.ChangePassActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B9: what every request does with the session: the daily token refresh and the expired-session answer. */
public class SessionTest extends ShellTest {

    /** A request from a logged-in screen (the password change). */
    private static ChangePassActivity request() {
        // Starts the change screen, fills matching passwords and commits, so callers must set up a
        // login first.
        ChangePassActivity change = start(ChangePassActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class));
        ((EditText) change.findViewById(R.id.current_pass)).setText("oldpass");
        ((EditText) change.findViewById(R.id.new_pass)).setText("newpass");
        ((EditText) change.findViewById(R.id.re_pass)).setText("newpass");
        change.findViewById(R.id.commit).performClick();
        return change;
    }

    @Test
    public void tokenOlderThanADayIsRefreshed() {
        login(42, "tok-old");
        // Going 25 hours back puts the refresh time just over a day old: 25 * 3600 = 90,000 as
        // int, then * 1000L gives 90,000,000 ms as a long.
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
        ApiServer.answer("/api/student/token/refresh", "{\"code\":0,\"data\":{\"token\":\"tok-new\"}}");
        ApiServer.answer("/api/student/pass/change", "{\"code\":0,\"data\":{}}");
        request();
        assertTrue(waitFor(() -> "tok-new".equals(SharedPrefs.getInstance().getString("last_login", "token", null))));
        // The refresh itself is sent with the old token as its header.
        assertEquals("tok-old", ApiServer.last("/api/student/token/refresh").headers.get("token"));
    }

    @Test
    public void expiredSessionClearsLoginAndOpensLoginEntry() {
        login(42, "tok-1");
        // Stamping the refresh time as now keeps a refresh out of this test, so the -1000 answer
        // comes from the password change itself.
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
        ApiServer.answer("/api/student/pass/change", "{\"code\":-1000,\"msg\":\"\"}");
        ChangePassActivity change = request();
        assertTrue(waitFor(change::isFinishing));
        assertFalse(AppConfig.getInstance().isLoggedIn());
        Intent next = shadowOf(change).getNextStartedActivity();
        assertEquals(LoginFirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("kickout", false));
    }

    @Test
    public void kickoutWhileNoScreenHasFocusStillShowsOnceOneHas() {
        login(42, "tok-1");
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // setup takes the activity through create, start and resume, but the first kickout call
        // comes before window focus is reported.
        ActivityController<ChangePassActivity> screen = Robolectric.buildActivity(ChangePassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class)).setup();
        MyApplication.showKickoutDialog();
        // Reports window focus and then calls again; after that, the latest dialog must be
        // showing.
        screen.windowFocusChanged(true);
        MyApplication.showKickoutDialog();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Hides the dialog before the test ends, then advances 600 so work it schedules runs
        // within this test.
        MyApplication.hideKiekoutDialog();
        run(600);
    }
}
