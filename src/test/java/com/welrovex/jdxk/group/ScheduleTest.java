/*
 * Robolectric tests of a group's schedule screens: the list for group 51, creating an activity
 * that repeats on chosen weekdays, picking a one-off date, deleting an entry, a screen where row
 * taps start nothing, and the weekday label under summer time. Every test starts logged in, with
 * the list path answered by LIST. The helper schedules opens the list for a given type and waits
 * for its single row. Screens are chained by hand. The intent an activity would start is read from
 * its shadow and started with start(). The child's result code and intent are then passed back
 * with receiveResult. The order of these calls follows the real navigation, so changing it changes
 * what each screen sees.
 */
package com.welrovex.jdxk.group;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.WeekdaySelectActivity;
import com.welrovex.jdxk.activity.group.GroupSheduleEditActivity;
import com.welrovex.jdxk.activity.group.GroupShedulesActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTest {

    /**
     * One schedule, id 81, named "Morning reading", type 2, with a single period from 0 to 3600.
     * schedules matches the name and the delete test expects the id 81 as the request parameter.
     */
    private static final String LIST = "{\"code\":0,\"data\":{\"list\":[{\"id\":81,\"name\":\"Morning reading\",\"type\":2,"
            + "\"latestStartTime\":1700000000,\"latestEndTime\":1700003600,\"period\":[{\"startTime\":0,\"endTime\":3600}]}]}}";

    /**
     * Runs before each test, so every screen opens as a logged-in user and any list request gets
     * LIST back.
     */
    @Before
    public void loggedIn() {
        GroupsTest.login();
        ApiServer.answer("/api/groups/schedule/list", LIST);
    }

    /**
     * Opens the list with groupId 51 and the given type as extras and returns it only once the
     * LIST row is visible. Tests pass 0 to add, 1 to delete, and 2 for the screen the delete test
     * names student.
     */
    private static GroupShedulesActivity schedules(int type) {
        GroupShedulesActivity a = start(GroupShedulesActivity.class, new Intent().putExtra("groupId", 51L).putExtra("type", type));
        ListView list = a.findViewById(R.id.listview);
        // The count excludes header and footer views, so this passes only when the adapter holds
        // at least one data row. The first row is then also checked by its text.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && GroupsTest.row(list, 0).contains("Morning reading")));
        // ApiServer records the latest request per path, so this proves the groupId extra reached
        // the list query.
        assertEquals("51", ApiServer.last("/api/groups/schedule/list").param("groupId"));
        return a;
    }

    @Test
    public void addAWeeklyActivityOnChosenWeekdays() throws Exception {
        GroupShedulesActivity a = schedules(0);
        a.findViewById(R.id.text_add_shedule).performClick();
        // The add button starts the editor for a result. The captured intent is reused twice: to
        // start the editor, and later to route the editor's result back to the list.
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        GroupSheduleEditActivity edit = start(GroupSheduleEditActivity.class, add.intent);
        ((EditText) edit.findViewById(R.id.edit_shedule_name)).setText("Evening talk");
        // A name alone leaves save disabled. Choosing the repeat mode on the next step is what
        // enables it here.
        assertFalse(edit.findViewById(R.id.save).isClickable());
        edit.findViewById(R.id.text_repeat_shedule).performClick();
        assertTrue(edit.findViewById(R.id.save).isClickable());
        edit.findViewById(R.id.layout_repeat_select).performClick();
        ShadowActivity.IntentForResult days = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(WeekdaySelectActivity.class.getName(), days.intent.getComponent().getClassName());
        // The weekday picker is handed seven weekday strings in the "weeks" extra.
        assertEquals(7, days.intent.getStringArrayExtra("weeks").length);
        WeekdaySelectActivity week = start(WeekdaySelectActivity.class, days.intent);
        week.findViewById(R.id.layout_monday).performClick();
        week.findViewById(R.id.layout_sunday).performClick();
        // Leaving the picker by its left title button is what produces its result. That code and
        // intent are forwarded to the editor as the answer to the request it made.
        week.findViewById(R.id.title_left).performClick();
        shadowOf(edit).receiveResult(days.intent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());

        // The save path must be answered before the click, or the request finds no response.
        ApiServer.answer("/api/groups/schedule/save", "{\"code\":0}");
        edit.findViewById(R.id.save).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/schedule/save") != null));
        JSONObject body = new JSONObject(ApiServer.last("/api/groups/schedule/save").body);
        // groupId 51 reaches the editor only through the intent the list built, so this checks the
        // hand-off. Type 2 and five period entries are what this repeating choice of Monday and
        // Sunday is expected to produce.
        assertEquals(51, body.getLong("groupId"));
        assertEquals("Evening talk", body.getString("name"));
        assertEquals(2, body.getInt("type"));
        assertEquals(5, body.getJSONArray("period").length());
        // The toast is checked only after the editor finishes, because it is shown when the save
        // succeeds.
        assertTrue(GroupsTest.until(edit::isFinishing));
        assertEquals("创建活动成功", ShadowToast.getTextOfLatestToast());
        // Delivering the editor's result to the list makes it reload. The list path is then
        // requested twice: once on opening and once after the save.
        shadowOf(a).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(waitFor(() -> ApiServer.requests().stream().filter(r -> r.path.equals("/api/groups/schedule/list")).count() == 2));
    }

    /**
     * Opens the editor directly without going through the list. Confirming the date wheel without
     * scrolling sets the one-off date, and a name plus that date is enough to enable save.
     */
    @Test
    public void theDateWheelConfirmedAtOncePicksToday() {
        GroupSheduleEditActivity edit = start(GroupSheduleEditActivity.class, new Intent().putExtra("groupId", 51L));
        ((EditText) edit.findViewById(R.id.edit_shedule_name)).setText("Evening talk");
        edit.findViewById(R.id.layout_once_select_date).performClick();
        edit.findViewById(R.id.finish_pick).performClick();
        // The expected label is built with the same pattern and the current Date, so it is
        // compared against today's date as the screen formats it.
        assertEquals(new SimpleDateFormat("yyyy 年 MM 月 dd 日").format(new Date()), ((TextView) edit.findViewById(R.id.text_once_date)).getText().toString());
        assertTrue(edit.findViewById(R.id.save).isClickable());
    }

    /**
     * Type 1 gives a list where title_right shows delete controls. A later part of this test opens
     * type 2 and checks that tapping a row starts nothing.
     */
    @Test
    public void deleteAnActivityAndStudentsCannotEdit() {
        GroupShedulesActivity a = schedules(1);
        ApiServer.answer("/api/groups/schedule/delete", "{\"code\":0}");
        a.findViewById(R.id.title_right).performClick();
        ListView list = a.findViewById(R.id.listview);
        // The row view is built straight from the adapter at the first data position, past the
        // headers, so its delete icon can be clicked without a layout pass.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.image_delete).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/schedule/delete") != null));
        // The scheduleId sent is LIST's id 81. The wait that follows passes only once the list
        // holds no data rows, that is, the deleted entry was removed.
        assertEquals("81", ApiServer.last("/api/groups/schedule/delete").param("scheduleId"));
        assertTrue(waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount()));

        GroupShedulesActivity student = schedules(2);
        ListView studentList = student.findViewById(R.id.listview);
        // A null view is enough for performItemClick. Any activity the tap started would show up
        // on the next line.
        studentList.performItemClick(null, studentList.getHeaderViewsCount(), 0);
        assertEquals(null, shadowOf(student).getNextStartedActivity());
    }

    @Test
    public void aWeekdayPickedInSummerTimeIsNamedRight() {
        // withSummerTuesday runs the body with a Tuesday value, which is returned as the picker's
        // "weekdate" result. The repeat label must still name Tuesday.
        withSummerTuesday(tuesday -> {
            GroupSheduleEditActivity edit = start(GroupSheduleEditActivity.class, new Intent().putExtra("groupId", 51L));
            edit.findViewById(R.id.text_repeat_shedule).performClick();
            edit.findViewById(R.id.layout_repeat_select).performClick();
            ShadowActivity.IntentForResult days = shadowOf(edit).getNextStartedActivityForResult();
            // The picker is skipped: RESULT_OK and the weekdate extra are delivered to the editor
            // for the request it started.
            shadowOf(edit).receiveResult(days.intent, Activity.RESULT_OK, new Intent().putExtra("weekdate", tuesday));
            assertEquals("周二", ((TextView) edit.findViewById(R.id.text_repeat_date)).getText().toString());
        });
    }
}
