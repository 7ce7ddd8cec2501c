/*
 * Tests the teacher's screen for setting the punch window. It starts at 08:30 to 20:00 with an old
 * rule, and a save posts the window and the new rule for group 51, then returns them. Times in the
 * extras are seconds of a time of day on 1 January 1970 in the default zone, and the picker wheel
 * is turned by a synthetic tap near its bottom edge. A refused save must leave the screen open.
 */
package com.welrovex.jdxk.social;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.punch.ClockTimeSettingActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2: the teacher sets the punch window and requirement. */
public class PunchTimeTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
    }

    private static long timeOfDay(int h, int m) {
        // GregorianCalendar uses the default zone. With a zero offset, 8:30 gives 8*3600+30*60 =
        // 30600 seconds, and the screen is expected to format the value back in that same zone as
        // "08:30".
        return new GregorianCalendar(1970, 0, 1, h, m, 0).getTimeInMillis() / 1000;
    }

    private static ClockTimeSettingActivity setting() {
        return start(ClockTimeSettingActivity.class, intent(ClockTimeSettingActivity.class).putExtra("groupId", 51L)
                .putExtra("start", timeOfDay(8, 30)).putExtra("end", timeOfDay(20, 0)).putExtra("desc", "Old rule"));
    }

    @Test
    public void aPickedStartAndNewRuleAreSavedAndReturned() {
        ApiServer.answer("/api/groups/punch", ok("{}"));
        ClockTimeSettingActivity a = setting();
        assertEquals("08:30", ((TextView) a.findViewById(R.id.start_time)).getText().toString());
        assertEquals("20:00", ((TextView) a.findViewById(R.id.end_time)).getText().toString());
        assertEquals("Old rule", ((EditText) a.findViewById(R.id.edit_content)).getText().toString());
        a.findViewById(R.id.start_time).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.picker_layout_start).getVisibility());
        // Laying the window out gives the wheel a height before the tap.
        shown(a);
        // The tap is expected to move the wheel on by one minute, from 08:30 to 08:31.
        tapBelowMiddle(a.findViewById(R.id.time_picker_start));
        a.findViewById(R.id.finish_pick_start).performClick();
        assertEquals("08:31", ((TextView) a.findViewById(R.id.start_time)).getText().toString());
        ((EditText) a.findViewById(R.id.edit_content)).setText("New rule");
        a.findViewById(R.id.save_time).performClick();
        assertTrue(until(a::isFinishing));
        // The returned start uses the same 1970-based seconds as the extras passed in.
        assertEquals(timeOfDay(8, 31), shadowOf(a).getResultIntent().getLongExtra("start", 0));
        assertEquals("New rule", shadowOf(a).getResultIntent().getStringExtra("desc"));
        ApiServer.Request r = ApiServer.last("/api/groups/punch");
        assertEquals("51", r.param("groupId"));
        assertEquals("New rule", r.param("desc"));
        // The posted startTime is anchored on today. Comparing whole minutes absorbs the seconds
        // and milliseconds that today's Calendar still carries, so 08:31 today in minutes must
        // equal startTime / 60.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 8);
        today.set(Calendar.MINUTE, 31);
        assertEquals(today.getTimeInMillis() / 60000, Long.parseLong(r.param("startTime")) / 60);
    }

    @Test
    public void doneWithoutTurningTheWheelKeepsTheTime() {
        ClockTimeSettingActivity a = setting();
        a.findViewById(R.id.start_time).performClick();
        // Pressing done without turning the wheel must keep 08:30.
        a.findViewById(R.id.finish_pick_start).performClick();
        assertEquals("08:30", ((TextView) a.findViewById(R.id.start_time)).getText().toString());
    }

    @Test
    public void aRefusedSaveShowsWhyAndKeepsTheScreen() {
        ApiServer.answer("/api/groups/punch", fail(5, ""));
        ClockTimeSettingActivity a = setting();
        a.findViewById(R.id.save_time).performClick();
        assertTrue(waitFor(() -> "设置打卡时间失败".equals(toast())));
        assertFalse(a.isFinishing());
    }

    private static void tapBelowMiddle(View wheel) {
        long t = SystemClock.uptimeMillis();
        // Two pixels above the bottom edge keeps the touch inside the wheel's lower half.
        float y = wheel.getHeight() - 2;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // An up event 50 ms after the down, at the same point, makes a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
