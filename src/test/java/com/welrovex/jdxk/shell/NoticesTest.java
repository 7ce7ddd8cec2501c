/*
 * Checks what the main screen does with server answers at start-up and with pushes. A popup list
 * turns into a dialog fragment whose cover opens an album and reports a click. A newer version
 * yields a broadcast, a stored name, a dialog and a badge, and a heartbeat alarm fetches alerts
 * with the login token. A launch counter triggers a rate prompt, a -1010 answer shows an update
 * dialog, and each group push posts its own notification. Tests override single stub paths with
 * ApiServer.answer after loading stubs/api, then start MainActivity and poll with waitFor or
 * advance time with run.
 */
package com.welrovex.jdxk.shell;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A8 promo popup, A9 new-version notice and rate prompt, A11 heartbeat: what the main screen asks the server and shows. */
public class NoticesTest extends ShellTest {

    private static MainActivity main() throws Exception {
        ApiServer.load(new File("stubs/api"));
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Scans every broadcast the application has sent so far and matches on action only, ignoring
     * extras.
     */
    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void promoPopupShowsAndItsTapOpensAlbumAndReportsClick() throws Exception {
        ApiServer.load(new File("stubs/api"));
        // The popup's picture url points back at the stub server, so the /popup.png answer below
        // serves the image instead of the network. Target 101 is what the album intent later
        // carries as albumId.
        ApiServer.answer("/api/popups", "{\"code\":0,\"data\":{\"list\":[{\"id\":3,\"pic\":\"" + ApiServer.url()
                + "/popup.png\",\"title\":\"开学季\",\"target\":\"101\",\"type\":2}]}}");
        ApiServer.answer("/popup.png", "png");
        ApiServer.answer("/api/statistics/clickCnt", "{\"code\":0}");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The popup arrives asynchronously, so the test polls for the fragment tag
        // eventDialogFragment before casting it.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("eventDialogFragment") != null));
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("eventDialogFragment");
        run(100);
        View cover = null;
        // The cover sits inside a child fragment of the dialog. The loop keeps the last page that
        // has a view, so with one popup item it finds that item's cover.
        for (Fragment page : popup.getChildFragmentManager().getFragments()) {
            if (page.getView() != null) {
                cover = page.getView().findViewById(R.id.efl_ri_event_cover);
            }
        }
        assertNotNull(cover);
        cover.performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The string target "101" from the answer is expected back as a long extra.
        assertEquals(101L, album.getLongExtra("albumId", -1));
        assertTrue(waitFor(() -> ApiServer.last("/api/statistics/clickCnt") != null));
        // The click report carries the popup id 3 and the key popupAd. It arrives asynchronously,
        // which is why the line above waits for it.
        assertEquals("3", ApiServer.last("/api/statistics/clickCnt").param("id"));
        assertEquals("popupAd", ApiServer.last("/api/statistics/clickCnt").param("key"));
    }

    @Test
    public void newerVersionShowsDialogAndBadge() throws Exception {
        ApiServer.load(new File("stubs/api"));
        // Overrides only the version answer, with forceUpgrade false. This is the case where a
        // dialog with a sure button is expected.
        ApiServer.answer("/api/version/get", "{\"code\":0,\"data\":{\"lastedVersion\":\"9.0\",\"forceUpgrade\":false}}");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Moves time on by 1600 before any check, which the version notice needs before it
        // appears.
        run(1600);
        assertTrue(waitFor(() -> broadcast("com.welrovex.jdxk.hasnewversion")));
        assertEquals("9.0", SharedPrefs.getInstance().getString("last_login", "new_version_name", ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sure));
        run(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.newversion).getVisibility());
    }

    @Test
    public void heartbeatBringsBoughtBadgeUnreadCountAndGift() throws Exception {
        // Clears the static instance field of HeartBeatManager by reflection. This stops a manager
        // left by an earlier test in the same JVM from carrying over into this one.
        Field instance = HeartBeatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Marks the process as foreground and logs in as uid 42. The refresh time set to now keeps
        // the token from counting as older than a day, so no refresh request gets in the way.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        login(42, "tok-1");
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
        ApiServer.load(new File("stubs/api"));
        // The alert answer holds msgCount 4 and an album update count of 2 stamped now. It also
        // holds a free-share item of type 1 whose name the gift dialog must show.
        ApiServer.answer("/api/student/alert", "{\"code\":0,\"data\":{\"msgCount\":4,\"boughtAlbumUpdateInfo\":{\"updateCount\":2,\"lastestUpdateTime\":"
                + System.currentTimeMillis() + "},\"shareFreeReceiveAlert\":{\"type\":1,\"id\":101,\"name\":\"初中数学同步课\"}}}");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm's PendingIntent by hand, because the shadow alarm manager
        // only records alarms. This fire is what sends the heartbeat request.
        alarms.getNextScheduledAlarm().operation.send();
        assertTrue(waitFor(() -> ApiServer.last("/api/student/alert") != null));
        assertEquals("tok-1", ApiServer.last("/api/student/alert").headers.get("token"));
        assertTrue(waitFor(() -> main.findViewById(R.id.newbought).getVisibility() == View.VISIBLE));
        // The unread count travels as the int extra count on the meeeagecountchange broadcast. The
        // fallback of 0 for a missing extra cannot match 4 by accident.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welrovex.jdxk.meeeagecountchange".equals(i.getAction()) && i.getIntExtra("count", 0) == 4));
        assertTrue(waitFor(() -> dialogTexts().contains("初中数学同步课")));
    }

    @Test
    public void ratePromptShowsOnItsCountAndRatingStopsIt() throws Exception {
        // With evaluate_time 1 stored for version 1.0, one start takes the counter to 2, the value
        // the prompt is expected on. The counter is read back right after the evaluate click, with
        // no wait, so that write must happen within the click.
        SharedPrefs.getInstance().putString2("last_login", "current_version", "1.0");
        SharedPrefs.getInstance().putInt2("last_login", "evaluate_time", 1);
        main();
        run(1600);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.evaluate) != null));
        assertEquals(2, SharedPrefs.getInstance().getInt2("last_login", "evaluate_time", 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.evaluate).performClick();
        assertEquals(1000, SharedPrefs.getInstance().getInt2("last_login", "evaluate_time", 0));
    }

    @Test
    public void mustUpgradeAnswerShowsUpdateDialog() throws Exception {
        ApiServer.load(new File("stubs/api"));
        // Answers the popup request with code -1010 and no data. The test expects this to surface
        // a dialog with the update text and a cancle button that dismisses it.
        ApiServer.answer("/api/popups", "{\"code\":-1010}");
        start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(waitFor(() -> dialogTexts().contains("需要更新到新版本才能继续使用")));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        // Checks the latest dialog right after the click, so the dismissal must be immediate.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /** A6: a group push of the given target, as Getui hands it to the app. */
    private static void push(long target) {
        // The meta field is a JSON string nested inside the payload JSON, so its quotes are
        // escaped twice. The target id placed here is what each notification's intent is expected
        // to carry.
        String payload = "{\"meta\":\"{\\\"title\\\":\\\"群消息\\\",\\\"target\\\":" + target + ",\\\"type\\\":11}\"}";
        // Sends the action string, the action extra 10001 and the payload as bytes, limited to the
        // app's own package so only its receiver gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.1oiUkARkTq5neFhPtsCDS")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("action", 10001).putExtra("payload", payload.getBytes()));
    }

    @Test
    public void twoGroupPushesEachOpenTheirOwnGroup() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        push(51);
        // Each push is awaited before the next, so the notifications are posted in order. The two
        // pending intents must keep distinct targets: 51 for the first and 52 for the second.
        assertTrue(waitFor(() -> shadowOf(manager).size() == 1));
        push(52);
        assertTrue(waitFor(() -> shadowOf(manager).size() == 2));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(51L, shadowOf(shown.get(0).contentIntent).getSavedIntent().getLongExtra("target", -1));
        assertEquals(52L, shadowOf(shown.get(1).contentIntent).getSavedIntent().getLongExtra("target", -1));
    }
}
