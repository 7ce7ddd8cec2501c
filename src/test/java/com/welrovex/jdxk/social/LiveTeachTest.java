/*
 * Drives a teacher's tools in a live chat room: the mute-all switch, sending a course and mailing
 * the class. The setup and the room come from LiveChatTest, so the group (61) and its stubs are
 * shared with that test. The mute switch is tried against a failing answer and then a succeeding
 * one. The inbox screen is started from the intent the chat screen built, so the mail goes to that
 * room's group.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.live.LiveChatActivity;
import com.welrovex.jdxk.activity.live.LiveInboxActivity;
import com.welrovex.jdxk.widget.SwitchView;

import org.junit.Before;
import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D5: teaching in a live room: mute all, send a course, the inbox mail. */
public class LiveTeachTest extends SocialTest {

    @Before
    public void loggedIn() {
        LiveChatTest.inLiveIm();
    }

    @Test
    public void theTeacherMutesAllSendsACourseAndMailsTheClass() {
        // Opens the chat room through LiveChatTest's helper, and the checks below expect it to be
        // group 61 with the teacher's tools.
        LiveChatActivity a = LiveChatTest.room(9, 0, 0, -60_000L);
        // The more button reveals the panel that holds the switch and the course and inbox rows.
        a.findViewById(R.id.more_image).performClick();
        SwitchView gag = a.findViewById(R.id.switch_gag_all);
        ApiServer.answer("/api/live/mute", fail(5, ""));
        gag.performClick();
        assertTrue(waitFor(() -> "设置禁言失败".equals(toast())));
        // A failed request leaves the switch off, so the switch must not flip before the server
        // agrees.
        assertFalse(gag.isOpened());
        ApiServer.answer("/api/live/mute", ok("{}"));
        gag.performClick();
        // Counting every recorded mute request proves that the retry was sent, because
        // ApiServer.last alone could still return the first request.
        assertTrue(waitFor(() -> ApiServer.requests().stream().filter(r -> r.path.equals("/api/live/mute")).count() == 2));
        // This gives the success handler time to flip the switch after the request has been
        // recorded.
        run(200);
        assertTrue(gag.isOpened());
        assertEquals("开", ((TextView) a.findViewById(R.id.text_gag_status)).getText().toString());
        assertEquals("61", ApiServer.last("/api/live/mute").param("groupId"));
        assertEquals("1", ApiServer.last("/api/live/mute").param("mute"));

        a.findViewById(R.id.layout_send_course).performClick();
        Intent course = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), course.getComponent().getClassName());
        // A groupType of 1 is what the album picker receives from a live room.
        assertEquals(1, course.getIntExtra("groupType", 0));
        a.findViewById(R.id.layout_inbox).performClick();
        Intent inbox = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveInboxActivity.class.getName(), inbox.getComponent().getClassName());

        LiveInboxActivity mail = start(LiveInboxActivity.class, inbox);
        // An empty message is refused on the device with a toast, before any mail request.
        mail.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> "请输入消息内容".equals(toast())));
        ((TextView) mail.findViewById(R.id.question_description)).setText("Class at eight");
        ApiServer.answer("/api/live/mail", ok("{}"));
        mail.findViewById(R.id.commit).performClick();
        // A successful send finishes the inbox screen.
        assertTrue(until(mail::isFinishing));
        assertEquals("61", ApiServer.last("/api/live/mail").param("groupId"));
        assertEquals("Class at eight", ApiServer.last("/api/live/mail").param("text"));
    }
}
