/*
 * Exercises the teacher's own lives: the list that opens a live or starts a new one, the edit
 * form's commit rule, and what create and update send. The commit button is judged by isClickable,
 * which the form turns on only when name, description and price are all valid. Creating posts a
 * JSON body to /api/live with the price in cents and the duration in seconds; editing posts to
 * /api/live/update and returns the new values in the result intent.
 */
package com.welrovex.jdxk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.live.MineLiveEditActivity;
import com.welrovex.jdxk.activity.live.MineLiveListActivity;
import com.welrovex.jdxk.net.data.GetLiveDetailData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D7: my own lives as a teacher: the list, creating one and editing one, with the price and description rules. */
public class LiveEditTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean canCommit(Activity a) {
        // Commit's state is read from isClickable, which follows the form's validity after each
        // setText.
        return a.findViewById(R.id.text_commit).isClickable();
    }

    @Test
    public void aTeacherCreatesALiveFromTheList() throws Exception {
        ApiServer.answer("/api/live/list/teacher", ok("{\"list\":[{\"groupId\":61,\"name\":\"Live talk\"}]}"));
        MineLiveListActivity list = start(MineLiveListActivity.class, intent(MineLiveListActivity.class));
        ListView lives = (ListView) list(list);
        assertTrue(waitFor(() -> rows(lives).contains("Live talk")));
        // Rows are offset by the list's header views, so the first live sits at position
        // getHeaderViewsCount().
        lives.performItemClick(null, lives.getHeaderViewsCount(), 0);
        assertEquals(61L, shadowOf(list).getNextStartedActivity().getLongExtra("liveId", 0));
        list.findViewById(R.id.text_new_chatroom).performClick();
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(MineLiveEditActivity.class.getName(), create.getComponent().getClassName());

        MineLiveEditActivity a = start(MineLiveEditActivity.class, create);
        type(a, R.id.edit_live_name, "Evening talk");
        type(a, R.id.edit_live_price, "19.9");
        // Name and price alone are not enough: commit also waits for the description.
        assertFalse(canCommit(a));
        type(a, R.id.edit_live_desc, "About speaking");
        assertTrue(canCommit(a));
        a.findViewById(R.id.text_start_time).performClick();
        assertTrue(until(() -> "选择直播开始时间".equals(((TextView) a.findViewById(R.id.text_pick_title)).getText().toString())));
        shown(a);
        View days = ((ViewGroup) a.findViewById(R.id.picker_time)).getChildAt(0);
        // A tap near the bottom of the day wheel moves it one step, from today to tomorrow, which
        // the startTime check below expects.
        tapBelowMiddle(days);
        a.findViewById(R.id.text_pick_finish).performClick();
        a.findViewById(R.id.text_length).performClick();
        assertTrue(until(() -> "选择直播时长".equals(((TextView) a.findViewById(R.id.text_pick_title)).getText().toString())));
        // The length picker is closed untouched, so the default duration of 3600 s is sent.
        a.findViewById(R.id.text_pick_finish).performClick();

        ApiServer.answer("/api/live", ok("{}"));
        a.findViewById(R.id.text_commit).performClick();
        assertTrue(until(a::isFinishing));
        assertEquals("发起直播成功", toast());
        JSONObject body = new JSONObject(ApiServer.last("/api/live").body);
        assertEquals("Evening talk", body.getString("name"));
        assertEquals("About speaking", body.getString("description"));
        // The typed 19.9 becomes 1990 cents.
        assertEquals(1990, body.getInt("price"));
        assertEquals(3600, body.getInt("duration"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(body.getLong("startTime"));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void thePriceMustBeZeroToTenThousandWithTwoDecimalsAtMost() {
        MineLiveEditActivity a = start(MineLiveEditActivity.class, intent(MineLiveEditActivity.class));
        type(a, R.id.edit_live_name, "Evening talk");
        type(a, R.id.edit_live_desc, "About speaking");
        // Over the cap, negative, three decimals, no leading digit, empty and two points are all
        // refused; 0 and 10000 are the inclusive bounds, and a trailing point as in 12. is
        // accepted.
        for (String bad : new String[]{"10000.01", "-1", "12.345", ".5", "", "1.2.3"}) {
            type(a, R.id.edit_live_price, bad);
            assertFalse(bad, canCommit(a));
        }
        for (String good : new String[]{"0", "10000", "12.34", "12."}) {
            type(a, R.id.edit_live_price, good);
            assertTrue(good, canCommit(a));
        }
        // Clearing the name turns commit off even with a valid price.
        type(a, R.id.edit_live_name, "");
        assertFalse(canCommit(a));
    }

    @Test
    public void editingALiveSendsTheUpdateAndReturnsIt() throws Exception {
        GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean live = new GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean();
        live.groupId = 61;
        live.name = "Live talk";
        live.startTime = System.currentTimeMillis() + 86_400_000L;
        live.endTime = live.startTime + 5_400_000L;
        live.price = 1200;
        // isDescEditable 0 keeps the description out of the update body; the start time is not
        // clickable and is not sent either.
        live.isDescEditable = 0;
        MineLiveEditActivity a = start(MineLiveEditActivity.class, intent(MineLiveEditActivity.class).putExtra("liveDetail", live));
        assertEquals("Live talk", ((TextView) a.findViewById(R.id.edit_live_name)).getText().toString());
        // Price 1200 cents fills the field as 12.00.
        assertEquals("12.00", ((TextView) a.findViewById(R.id.edit_live_price)).getText().toString());
        assertFalse(a.findViewById(R.id.text_start_time).isClickable());
        type(a, R.id.edit_live_price, "15");
        assertTrue(canCommit(a));

        // A failed update keeps the screen open with a toast, and the same form is committed
        // again.
        ApiServer.answer("/api/live/update", fail(4, ""));
        a.findViewById(R.id.text_commit).performClick();
        assertTrue(waitFor(() -> "修改直播失败".equals(toast())));
        assertFalse(a.isFinishing());

        ApiServer.answer("/api/live/update", ok("{\"pubLiveDetailResult\":{\"groupId\":61,\"name\":\"Live talk\",\"description\":\"[]\"}}"));
        a.findViewById(R.id.text_commit).performClick();
        assertTrue(until(a::isFinishing));
        JSONObject body = new JSONObject(ApiServer.last("/api/live/update").body);
        assertEquals(61, body.getInt("groupId"));
        assertEquals(1500, body.getInt("price"));
        // The duration comes from the times: 5,400,000 ms between start and end is 5400 s.
        assertEquals(5400, body.getInt("duration"));
        assertFalse(body.has("description"));
        assertFalse(body.has("startTime"));
        assertEquals(1500, shadowOf(a).getResultIntent().getIntExtra("price", 0));
        assertEquals("Live talk", shadowOf(a).getResultIntent().getStringExtra("name"));
    }

    private static void tapBelowMiddle(View wheel) {
        long t = SystemClock.uptimeMillis();
        // y is two pixels above the wheel's bottom edge; down and up 50 ms apart at the same point
        // make a tap.
        float y = wheel.getHeight() - 2;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
