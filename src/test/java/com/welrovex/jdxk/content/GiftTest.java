/*
 * Tests gifting from a group's album list in SelectAlbumActivity. The gifts helper offers two
 * albums: id 81 with type 1 and id 82 with type 0, both for group 80 with groupType 0. Tapping a
 * type 1 album selects it for sending. Sending to an ordinary group also needs students picked
 * through SelectStudentActivity, and the picked ids come back as the long[] extra "select".
 * Tapping a type 0 album opens SelectCourseActivity instead. With groupType 1, sending needs no
 * student and posts to the live endpoint.
 */
package com.welrovex.jdxk.content;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SelectStudentActivity;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.course.SelectCourseActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: gifting albums or courses into a group. */
public class GiftTest extends ContentTest {

    /**
     * Group 80 with groupType 0 is the ordinary case; the live-group test builds its own page with
     * groupType 1.
     */
    private static SelectAlbumActivity gifts() {
        login();
        ApiServer.answer("/api/groups/gift", ok("{\"list\":[{\"id\":81,\"name\":\"Whole album\",\"type\":1,\"courses\":[{\"id\":811,\"name\":\"W1\"}]},"
                + "{\"id\":82,\"name\":\"Pick courses\",\"type\":0,\"courses\":[{\"id\":821,\"name\":\"P1\"}]}]}"));
        return start(SelectAlbumActivity.class, intent(SelectAlbumActivity.class).putExtra("groupId", 80L).putExtra("groupType", 0));
    }

    @Test
    public void sendWaitsForAStudentThenPresentsTheAlbum() {
        SelectAlbumActivity page = gifts();
        AbsListView list = listWith(page, "Whole album");
        assertEquals("80", ApiServer.last("/api/groups/gift").param("groupId"));
        // Nothing is selected yet, so the send text starts out unclickable.
        assertFalse(page.findViewById(R.id.text_send).isClickable());

        // Tapping the free-send image and then the type 1 album shows the bottom bar, but sending
        // stays disabled until a student is chosen.
        page.findViewById(R.id.image_send_free).performClick();
        tapRow(list, "Whole album");
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.layout_bottom).getVisibility());
        assertFalse(page.findViewById(R.id.text_send).isClickable());

        page.findViewById(R.id.layout_select_student).performClick();
        Intent pick = started(page);
        assertEquals(SelectStudentActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(80L, pick.getLongExtra("groupId", 0));
        // The picker result returns student 5 in the long[] "select" extra; only after it arrives
        // does the send text become clickable.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("select", new long[]{5L}));
        assertTrue(page.findViewById(R.id.text_send).isClickable());

        // A bare {"code":3} answer counts as a failure: the page shows the failure toast and stays
        // open, so the second send can reuse it.
        ApiServer.answer("/api/groups/present", "{\"code\":3}");
        page.findViewById(R.id.text_send).performClick();
        assertTrue(waitFor(() -> toasted("赠送课程失败")));
        ApiServer.answer("/api/groups/present", ok("{\"list\":[]}"));
        page.findViewById(R.id.text_send).performClick();
        assertTrue(waitFor(page::isFinishing));
        // A successful send finishes the page with RESULT_OK, sendType 0 and the chosen member
        // ids. The request goes out as a JSON body, as the content-type check shows.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(0, shadowOf(page).getResultIntent().getIntExtra("sendType", -1));
        assertEquals(5L, shadowOf(page).getResultIntent().getLongArrayExtra("members")[0]);
        assertTrue(ApiServer.last("/api/groups/present").headers.get("content-type").contains("json"));
    }

    @Test
    public void aCourseAlbumOpensTheCoursePicker() {
        SelectAlbumActivity page = gifts();
        AbsListView list = listWith(page, "Pick courses");
        // A type 0 album opens the course picker, passing album 82 and group 80; nothing is
        // presented at this step.
        tapRow(list, "Pick courses");
        Intent courses = started(page);
        assertEquals(SelectCourseActivity.class.getName(), courses.getComponent().getClassName());
        assertEquals(82L, courses.getLongExtra("albumId", 0));
        assertEquals(80L, courses.getLongExtra("groupId", 0));
        assertNull(ApiServer.last("/api/groups/present"));
    }

    @Test
    public void aLiveGroupSendsFreeWithoutPickingStudents() {
        login();
        ApiServer.answer("/api/groups/gift", ok("{\"list\":[{\"id\":81,\"name\":\"Whole album\",\"type\":1}]}"));
        // Because groupType is 1, the send text is clickable right after the album tap, with no
        // student step.
        SelectAlbumActivity page = start(SelectAlbumActivity.class, intent(SelectAlbumActivity.class).putExtra("groupId", 80L).putExtra("groupType", 1));
        AbsListView list = listWith(page, "Whole album");
        page.findViewById(R.id.image_send_free).performClick();
        tapRow(list, "Whole album");
        assertTrue(page.findViewById(R.id.text_send).isClickable());
        ApiServer.answer("/api/live/present", ok("{\"list\":[]}"));
        page.findViewById(R.id.text_send).performClick();
        assertTrue(waitFor(page::isFinishing));
        // The live endpoint receives the group id inside a JSON body, not as a query parameter.
        assertTrue(ApiServer.last("/api/live/present").body.contains("\"groupId\":80"));
    }
}
