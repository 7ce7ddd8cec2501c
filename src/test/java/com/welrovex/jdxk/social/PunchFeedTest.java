/*
 * Tests the group's punch feed against one stubbed page that holds a single punch: id 301, by Tom,
 * with 2 likes. feed() starts the screen through startPaged for a role given as type, 0 for the
 * teacher and 2 for a student. The tests cover like, unlike and reject, with both success and
 * failure answers. They also follow the title and leaderboard clicks into the intents those clicks
 * start. A last test fails the first load itself.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.widget.AbsListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.punch.ClockContinousTopActivity;
import com.welrovex.jdxk.activity.punch.MemberPunchHistoryActivity;
import com.welrovex.jdxk.activity.punch.PunchHistoryActivity;
import com.welrovex.jdxk.activity.punch.PunchStatisticsActivity;

import org.junit.Before;
import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C3: the group's punch feed: like, unlike, reject, and the ways on. */
public class PunchFeedTest extends SocialTest {

    /**
     * content is a JSON string nested inside the JSON and escaped twice, and the row shows its
     * text "Done today". liked 0 means the first tap on the like icon likes the punch.
     */
    static final String FEED = ok("{\"list\":[{\"id\":301,\"orderId\":88,\"nickname\":\"Tom\",\"punchOrder\":1,\"likeCount\":2,"
            + "\"liked\":0,\"createTime\":1000,\"timeView\":\"08:40\",\"content\":\"{\\\"text\\\":\\\"Done today\\\",\\\"pictures\\\":[]}\"}]}");

    @Before
    public void loggedIn() {
        login();
    }

    static PunchHistoryActivity feed(int type) {
        ApiServer.answer("/api/punch/list", FEED);
        // tid and groupName are passed in so the tests can find them again: tid in the statistics
        // intent and groupName in the leaderboard intent.
        return startPaged(PunchHistoryActivity.class, intent(PunchHistoryActivity.class).putExtra("groupId", 51L)
                .putExtra("type", type).putExtra("tid", 7001L).putExtra("groupName", "Group fifty"), "/api/punch/list", ok("{\"list\":[]}"));
    }

    @Test
    public void theTeacherLikesAndRejectsAPunch() {
        PunchHistoryActivity a = feed(0);
        AbsListView list = list(a);
        assertTrue(waitFor(() -> rows(list).contains("Done today")));
        assertTrue(rows(list).contains("Tom"));
        assertTrue(rows(list).contains("第1个打卡"));
        assertEquals("51", ApiServer.last("/api/punch/list").param("groupId"));
        // The feed is requested in pages of 10.
        assertEquals("10", ApiServer.last("/api/punch/list").param("pageSize"));

        ApiServer.answer("/api/punch/like", ok("{}"));
        // Because liked was 0, this tap likes the punch and the count goes from 2 to 3.
        row(list, 0).findViewById(R.id.parise_image).performClick();
        assertTrue(waitFor(() -> rows(list).contains("3赞")));
        assertEquals("301", ApiServer.last("/api/punch/like").param("punchId"));

        ApiServer.answer("/api/punch/like/cancel", ok("{}"));
        // The same icon now cancels the like on another path, and the count goes from 3 back to 2.
        row(list, 0).findViewById(R.id.parise_image).performClick();
        assertTrue(waitFor(() -> rows(list).contains("2赞")));
        assertEquals("301", ApiServer.last("/api/punch/like/cancel").param("punchId"));

        ApiServer.answer("/api/punch/reject", ok("{}"));
        row(list, 0).findViewById(R.id.clock_reject).performClick();
        // A successful reject removes the punch from the feed.
        assertTrue(waitFor(() -> !rows(list).contains("Tom")));
        assertEquals("301", ApiServer.last("/api/punch/reject").param("punchId"));

        // For the teacher, the title button opens the statistics screen with the group and tid.
        a.findViewById(R.id.title_right).performClick();
        Intent stats = shadowOf(a).getNextStartedActivity();
        assertEquals(PunchStatisticsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(51L, stats.getLongExtra("groupId", 0));
        assertEquals(7001L, stats.getLongExtra("tid", 0));
    }

    @Test
    public void aStudentGoesToOwnRecordAndTheLeaderboard() {
        PunchHistoryActivity a = feed(2);
        // Students don't get the reject control.
        assertEquals(android.view.View.GONE, row(list(a), 0).findViewById(R.id.clock_reject).getVisibility());
        // For a student, the same title button opens the student's own record instead of the
        // statistics screen.
        a.findViewById(R.id.title_right).performClick();
        Intent mine = shadowOf(a).getNextStartedActivity();
        assertEquals(MemberPunchHistoryActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals(51L, mine.getLongExtra("groupId", 0));
        a.findViewById(R.id.layout_continous_top).performClick();
        Intent top = shadowOf(a).getNextStartedActivity();
        assertEquals(ClockContinousTopActivity.class.getName(), top.getComponent().getClassName());
        assertEquals("Group fifty", top.getStringExtra("groupName"));
    }

    @Test
    public void failedLikeAndRejectShowWhy() {
        PunchHistoryActivity a = feed(0);
        AbsListView list = list(a);
        assertTrue(waitFor(() -> rows(list).contains("Tom")));
        ApiServer.answer("/api/punch/like", fail(4, ""));
        row(list, 0).findViewById(R.id.parise_image).performClick();
        // An empty server message gives the screen's own fallback toast, and the like count stays
        // at 2.
        assertTrue(waitFor(() -> "点赞失败".equals(toast())));
        assertTrue(rows(list).contains("2赞"));
        ApiServer.answer("/api/punch/reject", fail(4, "Too late"));
        row(list, 0).findViewById(R.id.clock_reject).performClick();
        // When the server sends a message, the toast shows it, and the rejected row stays in the
        // feed.
        assertTrue(waitFor(() -> "Too late".equals(toast())));
        assertTrue(rows(list).contains("Tom"));
    }

    @Test
    public void aFailedFeedShowsTheServersWord() {
        ApiServer.answer("/api/punch/list", fail(6, "No such group"));
        // Started with only a groupId. The server's message has to appear in a popup while the
        // screen stays open.
        PunchHistoryActivity a = start(PunchHistoryActivity.class, intent(PunchHistoryActivity.class).putExtra("groupId", 51L));
        assertTrue(waitFor(() -> "No such group".equals(popup(a))));
        assertFalse(a.isFinishing());
    }
}
