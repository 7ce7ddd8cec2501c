/*
 * Drives the live room info screen against stubbed answers, for a teacher and for a student. The
 * setup logs in and stubs the detail and member endpoints, so every test opens room 61 with a
 * member count of 37 and a single member. info() starts the screen for a given member type and
 * checks the requests it sent. The teacher test follows the member, introduction and grid clicks
 * into the intents they start, then opens the member detail from the captured intent and mutes
 * that member. The student test exits the room, first against a failing delete and then a
 * succeeding one.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.live.LiveIntroduceActivity;
import com.welrovex.jdxk.activity.live.LiveMemberDetailActivity;
import com.welrovex.jdxk.activity.live.LiveMembersActivity;
import com.welrovex.jdxk.activity.live.LiveMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D6: a live room's info: members, muting one, the introduction, and quitting or deleting. */
public class LiveRoomInfoTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
        // descStr "About" is the value later expected as the "desc" extra of the introduction
        // intent.
        ApiServer.answer("/api/live", ok("{\"pubLiveDetailResult\":{\"groupId\":61,\"name\":\"Live talk\",\"descStr\":\"About\","
                + "\"description\":\"[]\",\"isDescEditable\":1}}"));
        // The count 37 is what the header text must show, and the one member, userId 12, is what
        // the grid click at position 0 resolves to.
        ApiServer.answer("/api/live/members", ok("{\"count\":37,\"data\":[{\"id\":501,\"userId\":12,\"nickname\":\"Lily\",\"type\":2}]}"));
    }

    /**
     * memberType picks the role: the tests pass 0 for the teacher and 2 for a student. The helper
     * returns only after the name and count text appear, so callers never click before the load.
     */
    private static LiveMessageActivity info(int memberType) {
        LiveMessageActivity a = start(LiveMessageActivity.class, intent(LiveMessageActivity.class)
                .putExtra("roomId", 61L).putExtra("tid", 8801L).putExtra("memberType", memberType));
        assertTrue(waitFor(() -> texts(a).contains("Live talk") && texts(a).contains("全部37人")));
        assertEquals("61", ApiServer.last("/api/live").param("groupId"));
        // A page size of 4 pins that the info screen asks only for a short preview of members.
        assertEquals("4", ApiServer.last("/api/live/members").param("pageSize"));
        return a;
    }

    @Test
    public void theTeacherOpensMembersAndMutesOne() {
        LiveMessageActivity a = info(0);
        a.findViewById(R.id.layout_members).performClick();
        // getNextStartedActivity consumes the intent, so each later check sees only the intent its
        // own click started.
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveMembersActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(61L, all.getLongExtra("groupId", 0));
        a.findViewById(R.id.layout_live_desc).performClick();
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveIntroduceActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("About", intro.getStringExtra("desc"));

        GridView grid = a.findViewById(R.id.gridview);
        // The view argument is null, so the screen has to resolve the member from position 0
        // alone, which is Lily, userId 12.
        grid.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveMemberDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12L, detail.getLongExtra("userId", 0));
        // This is stubbed before the detail screen starts, because the screen loads the member
        // when it starts.
        ApiServer.answer("/api/groups/member", ok("{\"id\":501,\"userId\":12,\"nickname\":\"Lily\",\"type\":2,\"createTime\":1000}"));
        // The detail screen is started with the intent the grid click produced, so its extras are
        // the ones the info screen wrote.
        LiveMemberDetailActivity member = start(LiveMemberDetailActivity.class, detail);
        TextView mute = member.findViewById(R.id.text_remove_member);
        assertTrue(waitFor(() -> texts(member).contains("Lily") && mute.isShown()));
        ApiServer.answer("/api/live/mute/single", ok("{}"));
        mute.performClick();
        assertTrue(waitFor(() -> "禁言成功".equals(toast())));
        ApiServer.Request r = ApiServer.last("/api/live/mute/single");
        assertEquals("61", r.param("groupId"));
        assertEquals("12", r.param("targetUserId"));
        // A mute value of "1" switches muting on, and after success the same button's label turns
        // to the unmute text.
        assertEquals("1", r.param("mute"));
        assertEquals("解除禁言", mute.getText().toString());
    }

    @Test
    public void aStudentQuitsTheLiveAndAFailedQuitSaysWhy() {
        LiveMessageActivity a = info(2);
        // The student role hides the course voice upload row.
        assertFalse(a.findViewById(R.id.layout_upload_course_voice).isShown());
        // An empty server message means the toast checked below is the screen's own fallback text.
        ApiServer.answer("/api/live/delete", fail(3, ""));
        a.findViewById(R.id.text_live_exit).performClick();
        // The exit click only opens a confirm dialog, and the delete request is sent once its sure
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> "删除直播课失败".equals(toast())));
        // A failed delete keeps the screen open, which is what lets the second attempt below run.
        assertFalse(a.isFinishing());

        ApiServer.answer("/api/live/delete", ok("{}"));
        a.findViewById(R.id.text_live_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.sure).performClick();
        assertTrue(until(a::isFinishing));
        assertEquals("删除成功", toast());
        assertEquals("61", ApiServer.last("/api/live/delete").param("groupId"));
        // The result intent carries delete=true back to whichever screen opened this one.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("delete", false));
    }
}
