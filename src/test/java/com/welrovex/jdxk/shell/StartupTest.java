/*
 * Drives the splash screen (IndexActivity) from a launch and checks which screen it hands on to
 * and which API calls it makes on the way. splash() and firstSplash() load the API answers from
 * stubs/api, grant storage, start the splash with optional push extras and return the screen it
 * starts next. splash() first stores interests_state 2 so the interest picker is skipped. Each
 * test seeds the last_login prefs (token, uid, login_last_status, interests) before the splash
 * runs, since ShellTest empties them before each test, and answers extra endpoints with
 * ApiServer.answer before the calls happen.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.IndexActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.SelectInterestActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: the splash screen routes to the first screen the saved state or the push extras name. */
public class StartupTest extends ShellTest {

    /** The splash with storage granted and interests already picked; returns the screen it hands on to. */
    private static Activity splash(Intent extras) throws Exception {
        // State 2 is the value the logged-in picker ends on (see
        // loggedInPickerPostsInterestsAndOpensMain), and with it the splash routes past
        // SelectInterestActivity; firstSplash alone, with no state stored, lands on the picker.
        SharedPrefs.getInstance().putInt2("last_login", "interests_state", 2);
        return firstSplash(extras);
    }

    /** The splash as on the first run (no interests picked yet, unless the test stored some). */
    private static Activity firstSplash(Intent extras) throws Exception {
        // The answers are loaded before the splash starts because it calls the API while it runs;
        // tests that need other answers set them before calling splash.
        ApiServer.load(new File("stubs/api"));
        // Granting storage up front keeps the splash from stopping at its permission request;
        // splashAsksForStorageAndGoesOnWhenRefused covers the request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class);
        // Null extras means a plain launch; otherwise the extras are copied onto the launch intent
        // as a push would bring them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity index = start(IndexActivity.class, intent);
        // The 2500 ms run comes before next(index), so the splash's timed hand-off has fired by
        // the time the started screen is read.
        run(2500);
        return next(index);
    }

    /** The texts of every row the list's adapter holds. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is built by the adapter with no recycled view and its visible non-empty texts
        // are gathered by collect, so rows that are not on screen count too.
        for (int i = 0; i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), out);
        }
        return out;
    }

    @Test
    public void guestStartReachesHomeFeed() throws Exception {
        Activity main = splash(null);
        assertEquals(MainActivity.class, main.getClass());
        // The feed only fills after the index call answers, hence the wait; on failure the message
        // prints what the screen showed.
        assertTrue(texts(main).toString(), waitFor(() -> texts(main).contains("一元一次方程")));
        ListView list = (ListView) main.findViewById(R.id.listview);
        assertTrue(rows(list).toString(), rows(list).containsAll(java.util.Arrays.asList("初中数学同步课", "初中英语语法")));
        assertTrue(texts(main).containsAll(java.util.Arrays.asList("发现", "已购", "小组", "我的")));
        // A guest's first feed page is asked for with orderId 0.
        assertEquals("0", ApiServer.last("/api/1.4/index").param("orderId"));
        // The version check follows the feed, so more time is run before it is awaited; the
        // version is sent as currentVersion 1.0.
        run(1500);
        assertTrue(waitFor(() -> ApiServer.last("/api/version/get") != null));
        assertEquals("1.0", ApiServer.last("/api/version/get").param("currentVersion"));
    }

    @Test
    public void loggedInStartRestoresSessionAndReachesMain() throws Exception {
        // A stored token, uid and last login status together make a logged-in start; the channel
        // and device token posts are answered so their pending flags can clear.
        SharedPrefs.getInstance().putString2("last_login", "token", "tok-1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 42);
        SharedPrefs.getInstance().putString2("last_login", "login_last_status", "{\"loginType\":1,\"nickName\":\"Ann\"}");
        ApiServer.answer("/api/student/channel", "{\"code\":0,\"data\":{}}");
        ApiServer.answer("/api/student/devicetoken", "{\"code\":0,\"data\":{}}");
        Activity main = splash(null);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(waitFor(() -> ApiServer.last("/api/student/channel") != null && ApiServer.last("/api/student/devicetoken") != null));
        assertEquals("tok-1", ApiServer.last("/api/student/channel").headers.get("token"));
        // need_post_channel defaults to true when absent, so this wait only passes once false is
        // stored after the channel post.
        assertTrue(waitFor(() -> !SharedPrefs.getInstance().getBoolean("last_login", "need_post_channel", true)));
        String deviceToken = ApiServer.last("/api/student/devicetoken").param("devicetoken");
        assertTrue(deviceToken.length() > 0);
        // The device token posted to the server must be the same one sent as a header on the feed
        // call.
        assertEquals(deviceToken, ApiServer.last("/api/1.4/index").headers.get("devicetoken"));
        assertTrue(waitFor(() -> !SharedPrefs.getInstance().getBoolean("last_login", "need_upload_device_token", true)));
    }

    @Test
    public void guestWhoLoggedInBeforeIsSentToLogin() throws Exception {
        // Only a last login status is stored, with no token or uid: a user who logged in before
        // but has no session is sent to login with kickout set.
        SharedPrefs.getInstance().putString2("last_login", "login_last_status", "{\"loginType\":1,\"nickName\":\"Ann\"}");
        Activity login = splash(null);
        assertEquals(LoginFirstActivity.class, login.getClass());
        assertTrue(login.getIntent().getBooleanExtra("kickout", false));
    }

    @Test
    public void firstRunPicksInterestsThenOffersLogin() throws Exception {
        Activity picker = firstSplash(null);
        assertEquals(SelectInterestActivity.class, picker.getClass());
        // Junior high and university are chosen; the saved list keeps them in tap order, and with
        // no login the state stops at 1 and login is offered with firstlogin.
        picker.findViewById(R.id.layout_junior_hig).performClick();
        picker.findViewById(R.id.layout_university).performClick();
        picker.findViewById(R.id.start).performClick();
        assertEquals("[\"初中\",\"大学\"]", SharedPrefs.getInstance().getString("last_login", "interesting", ""));
        assertEquals(1, SharedPrefs.getInstance().getInt2("last_login", "interests_state", 0));
        Activity login = next(picker);
        assertEquals(LoginFirstActivity.class, login.getClass());
        assertTrue(login.getIntent().getBooleanExtra("firstlogin", false));
        assertTrue(texts(login).toString(), login.findViewById(R.id.tv_login_first_see).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loggedInPickerPostsInterestsAndOpensMain() {
        // Logged in, the picker posts the interests with the token header and the state becomes 2;
        // MainActivity is already started right after the tap, while the post and the state change
        // are awaited.
        login(42, "tok-1");
        ApiServer.answer("/api/student/profile", "{\"code\":0,\"data\":{}}");
        SelectInterestActivity picker = start(SelectInterestActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectInterestActivity.class));
        picker.findViewById(R.id.layout_senior_high).performClick();
        picker.findViewById(R.id.start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waitFor(() -> ApiServer.last("/api/student/profile") != null));
        assertEquals("tok-1", ApiServer.last("/api/student/profile").headers.get("token"));
        assertTrue(ApiServer.last("/api/student/profile").param("interesting").contains("高中"));
        assertTrue(waitFor(() -> SharedPrefs.getInstance().getInt2("last_login", "interests_state", 0) == 2));
    }

    @Test
    public void splashAsksForStorageAndGoesOnWhenRefused() throws Exception {
        // Here storage is not granted, so after 1200 ms the splash has asked for it; a refusal is
        // fed back by hand and the splash still goes on to MainActivity.
        ApiServer.load(new File("stubs/api"));
        SharedPrefs.getInstance().putInt2("last_login", "interests_state", 2);
        IndexActivity index = start(IndexActivity.class, new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
        run(1200);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(index).getLastRequestedPermission().requestedPermissions[0]);
        index.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }
}
