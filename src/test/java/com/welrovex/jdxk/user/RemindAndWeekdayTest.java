/*
 * Drives the live reminder page and the weekday picker as a user would. openLive logs in, stubs
 * the live detail with group 77, and waits until the detail page shows its description, which the
 * reminder tests need first. Each reminder test then stubs the remind endpoint, starts the
 * reminder page, and checks the posted parameters, the switch and the toasts. A small content
 * provider under the calendar authority records the rows the app inserts. The weekday tests build
 * day strings with day and read the results back with dayOfWeek.
 */
package com.welrovex.jdxk.user;

import android.app.Activity;
import android.content.Intent;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.StartRemindActivity;
import com.welrovex.jdxk.activity.WeekdaySelectActivity;
import com.welrovex.jdxk.widget.SwitchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindAndWeekdayTest extends UserTest {

    /** The live page loads its detail, which the reminder page reads when the remind button opens it. */
    private static void openLive() {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApiServer.answer("/api/live", "{\"code\":0,\"data\":{\"pubLiveDetailResult\":{\"groupId\":77,\"name\":\"Live A\","
                + "\"startTime\":1900000000000,\"endTime\":1900003600000,\"status\":3,\"description\":\"[]\",\"adminIdList\":[],\"descStr\":\"About live A\"}}}");
        open(LiveDetailActivity.class, "liveId", 77L);
        // The value of LiveDetailActivity.onFinish() is compared with the stubbed descStr. A
        // NullPointerException while the detail is still loading counts as not ready yet, so the
        // test does not fail on it.
        assertTrue(until(() -> {
            try {
                return "About live A".equals(LiveDetailActivity.onFinish());
            } catch (NullPointerException loading) {
                return false;
            }
        }));
    }

    @Test
    public void remindSwitchIsPostedAndRemembered() {
        openLive();
        ApiServer.answer("/api/live/remind", "{\"code\":0}");
        // The page is built through a controller rather than open so that it can be paused,
        // stopped and destroyed before a new one is opened.
        ActivityController<StartRemindActivity> controller = Robolectric.buildActivity(StartRemindActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartRemindActivity.class)).setup();
        StartRemindActivity remind = controller.get();
        SwitchView toggle = remind.findViewById(R.id.asr_toggle);
        // The switch must be on before it is clicked, so the click turns it off.
        assertTrue(until(toggle::isOpened));
        toggle.performClick();
        assertTrue(answered("/api/live/remind"));
        // groupId 77 is the one openLive stubbed, so the reminder page takes it from the loaded
        // live detail; remind 0 is the switch being turned off.
        assertEquals("77", ApiServer.last("/api/live/remind").param("groupId"));
        assertEquals("0", ApiServer.last("/api/live/remind").param("remind"));
        // The switch is only checked after run(200), which gives the page time to show the new
        // state.
        run(200);
        assertFalse(toggle.isOpened());
        controller.pause().stop().destroy();

        // A fresh page, opened after the first was destroyed, still shows the switch off, so the
        // choice outlives the page.
        StartRemindActivity again = open(StartRemindActivity.class);
        run(1000);
        assertFalse(((SwitchView) again.findViewById(R.id.asr_toggle)).isOpened());
    }

    @Test
    public void refusedRemindShowsItsMessageAndTurnsTheSwitchBack() {
        openLive();
        // A non-zero code such as 3 must bring the failure toast and leave the switch on.
        ApiServer.answer("/api/live/remind", "{\"code\":3}");
        StartRemindActivity remind = open(StartRemindActivity.class);
        SwitchView toggle = remind.findViewById(R.id.asr_toggle);
        assertTrue(until(toggle::isOpened));
        toggle.performClick();
        assertTrue(toastShown("加载失败"));
        assertTrue(toggle.isOpened());
    }

    /** The device calendar: one calendar, and the rows the app inserts. */
    public static class DeviceCalendar extends android.content.ContentProvider {
        /**
         * The list is static so the test can read the rows after the app has inserted them; every
         * instance of the provider shares it.
         */
        static final java.util.List<android.content.ContentValues> inserted = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            // The list is emptied each time a provider is created, so each setupContentProvider
            // call starts with no rows.
            inserted.clear();
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            // Every query gets one row with _id 3, whatever its uri or filter, and that is the
            // calendar_id the app must write into its event.
            android.database.MatrixCursor calendars = new android.database.MatrixCursor(new String[]{"_id"});
            calendars.addRow(new Object[]{3L});
            return calendars;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            inserted.add(values);
            // The returned uri ends in the row count: the first insert returns uri/1 and the
            // second uri/2.
            return android.net.Uri.withAppendedPath(uri, "" + inserted.size());
        }

        @Override
        public int delete(android.net.Uri uri, String where, String[] args) {
            // Nothing is deleted or updated; both calls report zero rows.
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }
    }

    @Test
    public void liveIsAddedToTheCalendarWithAReminder() {
        openLive();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CALENDAR);
        StartRemindActivity remind = open(StartRemindActivity.class);
        // With no calendar provider registered yet, the add must fail.
        remind.findViewById(R.id.asr_rl_addCalend).performClick();
        assertTrue(toastShown("添加失败"));

        // The provider is registered under the calendar authority, so the app's second attempt
        // reaches DeviceCalendar.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        remind.findViewById(R.id.asr_rl_addCalend).performClick();
        assertTrue(toastShown("添加成功"));
        // Row 0 is the event: its title and start come from the name and startTime stubbed in
        // openLive, and its calendar_id from the query row. Row 1 carries minutes 10.
        android.content.ContentValues event = DeviceCalendar.inserted.get(0);
        assertEquals("Live A", event.getAsString("title"));
        assertEquals(3L, (long) event.getAsLong("calendar_id"));
        assertEquals(1900000000000L, (long) event.getAsLong("dtstart"));
        assertEquals(10, (int) DeviceCalendar.inserted.get(1).getAsInteger("minutes"));
    }

    /**
     * Returns the milliseconds of a local midnight in the week that starts on the fixed Monday set
     * below. (dayOfWeek + 5) % 7 is the offset from that Monday: MONDAY (2) gives 0, TUESDAY (3)
     * gives 1, THURSDAY (5) gives 3 and SUNDAY (1) gives 6. set leaves the millisecond field as
     * the clock had it.
     */
    private static long day(int dayOfWeek) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 14, 0, 0, 0);
        c.add(Calendar.DATE, (dayOfWeek + 5) % 7);
        return c.getTimeInMillis();
    }

    /**
     * The weekday is read back in the default time zone, the same zone day used.
     */
    private static int dayOfWeek(String millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(millis));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void weekdaysToggleButTheLastOneStaysSelected() {
        // The page starts with Tuesday and Thursday selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekdaySelectActivity.class)
                .putExtra("weeks", new String[]{"" + day(Calendar.TUESDAY), "" + day(Calendar.THURSDAY)});
        WeekdaySelectActivity page = start(WeekdaySelectActivity.class, intent);
        // Clicking Tuesday deselects it. The click on Thursday, then the only day left, must leave
        // it selected, so the result holds Thursday alone.
        page.findViewById(R.id.layout_tuesday).performClick();
        page.findViewById(R.id.layout_thursday).performClick();
        // title_left closes the page with RESULT_OK and puts the selection in the weekdate extra
        // as comma-separated values.
        page.findViewById(R.id.title_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        String[] days = shadowOf(page).getResultIntent().getStringExtra("weekdate").split(",");
        assertEquals(1, days.length);
        assertEquals(Calendar.THURSDAY, dayOfWeek(days[0]));

        // A new page from the same intent starts again with Tuesday and Thursday. Adding Sunday
        // gives three values with Sunday last, and onBackPressed also sets the weekdate result.
        WeekdaySelectActivity more = start(WeekdaySelectActivity.class, intent);
        more.findViewById(R.id.layout_sunday).performClick();
        more.onBackPressed();
        days = shadowOf(more).getResultIntent().getStringExtra("weekdate").split(",");
        assertEquals(3, days.length);
        assertEquals(Calendar.SUNDAY, dayOfWeek(days[2]));
    }

    @Test
    public void aWeekdayPickedInSummerTimeReopensSelected() {
        // withSummerTuesday hands in a Tuesday's millisecond string. The first page only echoes it
        // back; the second builds its day from clicks on a page opened with no days. Both results
        // must parse as one number each and name the same second.
        withSummerTuesday(tuesday -> {
            WeekdaySelectActivity page = start(WeekdaySelectActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    WeekdaySelectActivity.class).putExtra("weeks", new String[]{tuesday}));
            page.onBackPressed();
            WeekdaySelectActivity picked = start(WeekdaySelectActivity.class, new Intent(RuntimeEnvironment.getApplication(), WeekdaySelectActivity.class));
            picked.findViewById(R.id.layout_tuesday).performClick();
            picked.findViewById(R.id.layout_monday).performClick();
            picked.onBackPressed();
            // Each page's midnight keeps the milliseconds of its own clock reading, so seconds are compared.
            assertEquals(Long.parseLong(shadowOf(picked).getResultIntent().getStringExtra("weekdate")) / 1000,
                    Long.parseLong(shadowOf(page).getResultIntent().getStringExtra("weekdate")) / 1000);
        });
    }
}
