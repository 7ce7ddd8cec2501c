/*
 * Checks the heart-beat alarm. When it fires it asks the alert endpoint with the stored token,
 * broadcasts the unread count and schedules itself again. Once the recent-groups list is shown, no
 * alarm is left pending.
 */
package com.welrovex.jdxk.group;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.manager.HeartBeatManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeartBeatTest extends AppTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Scans from the newest broadcast backwards, so the latest intent with the action wins.
     * Returns null if none was sent.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void theHeartBeatAsksForAlertsAndSpreadsTheUnreadCountButPausesOnTheGroupList() throws Exception {
        GroupsTest.login();
        // The manager is one per process; this test's Application gets a fresh one.
        Field instance = HeartBeatManager.class.getDeclaredField("instance");
        // The static instance field is set to null by reflection, so the next getInstance call
        // builds the manager again.
        instance.setAccessible(true);
        instance.set(null, null);
        ApiServer.answer("/api/student/alert", "{\"code\":0,\"data\":{\"msgCount\":4,\"boughtAlbumUpdateInfo\":{\"lastestUpdateTime\":1}}}");
        HeartBeatManager.getInstance().scheduleTask("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sends the alarm's PendingIntent by hand, which is what AlarmManager would do when the
        // alarm goes off.
        alarm.operation.send();
        assertTrue(waitFor(() -> lastBroadcast("com.welrovex.jdxk.meeeagecountchange") != null));
        // msgCount 4 in the reply becomes the broadcast's "count" extra.
        assertEquals(4, lastBroadcast("com.welrovex.jdxk.meeeagecountchange").getIntExtra("count", 0));
        assertEquals("tk1", ApiServer.last("/api/student/alert").headers.get("token"));
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        // After the poll, the next alarm is set about 30000 ms ahead. The 2000 ms delta allows for
        // time spent during the test.
        assertEquals(30000, next.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        GroupsTest.host(new RecentGroupFragment());
        // Hosting RecentGroupFragment leaves no alarm pending, so the heart beat is paused while
        // that list is shown.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
