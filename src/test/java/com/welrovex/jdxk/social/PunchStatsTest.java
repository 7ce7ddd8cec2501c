/*
 * Drives the punch statistics screen for group 51 against ApiServer answers and the in-memory IM
 * cloud. It checks the two counts the screen shows, the album gift that is sent as a card into the
 * group's team chat, and the flow for reminding students. Each test starts logged in, with the
 * count endpoint answering 5 punched and 3 others. stats() opens the screen and waits until both
 * numbers show. inTheGroupsTeam and chooseAlbum are static so that PunchWebTest can reuse the same
 * team setup and album result.
 */
package com.welrovex.jdxk.social;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.punch.PunchStatisticsActivity;
import com.welrovex.jdxk.activity.punch.PunchStudentRemindActivity;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C6: punch statistics, gifts to punchers and reminding the students. */
public class PunchStatsTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
        // The answer is registered before any screen starts, so the screen's first count request
        // already gets 5 and 3.
        ApiServer.answer("/api/punch/count", ok("{\"punchedCount\":5,\"otherCount\":3}"));
    }

    private static PunchStatisticsActivity stats() {
        PunchStatisticsActivity a = start(PunchStatisticsActivity.class, intent(PunchStatisticsActivity.class)
                .putExtra("groupId", 51L).putExtra("type", 0).putExtra("tid", 7001L));
        // Waits for the loaded counts, then confirms that the groupId extra reached the request as
        // the string "51".
        assertTrue(waitFor(() -> texts(a).contains("5") && texts(a).contains("3")));
        assertEquals("51", ApiServer.last("/api/punch/count").param("groupId"));
        return a;
    }

    /** Logged in to the IM as member 9, with the group's team 7001 and no messages. */
    static void inTheGroupsTeam() {
        // Resetting first clears teams and messages from earlier tests, so the newest team message
        // read later can only come from this test.
        NimCloud.reset();
        NimCloud.addTeam("7001", "Group fifty", "");
        NimCloud.login(new LoginInfo("9", "tk1"));
        // until lets the login finish within at most 200 steps of 50 ms of looper time.
        assertTrue(until(() -> NimCloud.getStatus() == StatusCode.LOGINED));
    }

    /** Hands the screen's album chooser back album 21 with the given gift, for members 12 and 13. */
    static void chooseAlbum(Activity a, Intent pick, Gift gift) {
        GiftAlbum album = new GiftAlbum();
        album.id = 21;
        album.name = "Album A";
        album.type = 1;
        album.setGift(gift);
        HashMap<Long, GiftAlbum> courses = new HashMap<>();
        courses.put(21L, album);
        // The extras match what the album chooser hands back: a map from album id to album, the
        // chosen member ids and a send type. The two members give the count of 2 that callers
        // check on the card.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("courses", courses)
                .putExtra("members", new long[]{12, 13}).putExtra("sendType", 0));
    }

    @Test
    public void theTeacherGivesAnAlbumToThePunchersInTheGroupChat() {
        inTheGroupsTeam();
        PunchStatisticsActivity a = stats();
        a.findViewById(R.id.acs_tv_give_album).performClick();
        // The click must start SelectAlbumActivity with the group id, and that same Intent is then
        // used as the request the result answers.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(51L, pick.getLongExtra("groupId", 0));
        Gift gift = new Gift();
        gift.id = 77;
        chooseAlbum(a, pick, gift);
        assertTrue(until(() -> "发送成功".equals(toast())));
        List<IMMessage> sent = NimCloud.getMessages("7001", SessionTypeEnum.Team);
        // The newest team message is the gift card, because the team started with no messages.
        Map<String, Object> card = sent.get(sent.size() - 1).getRemoteExtension();
        // The card holds type 101, gift id 77 as a long, count 2 from the two members, and
        // userType 0.
        assertEquals(101, card.get("type"));
        assertEquals(77L, card.get("giftID"));
        assertEquals(2, card.get("count"));
        assertEquals(0, card.get("userType"));
    }

    @Test
    public void theTeacherRemindsTheStudents() {
        PunchStatisticsActivity a = stats();
        a.findViewById(R.id.asc_tv_remind_student).performClick();
        Intent remind = shadowOf(a).getNextStartedActivity();
        assertEquals(PunchStudentRemindActivity.class.getName(), remind.getComponent().getClassName());
        PunchStudentRemindActivity r = start(PunchStudentRemindActivity.class, remind);
        ((EditText) r.findViewById(R.id.apr_cet_remind_content)).setText("Punch before nine");
        // The first push answer fails with code 8, so the screen must show the failure toast and
        // stay open.
        ApiServer.answer("/api/punch/push", fail(8, ""));
        r.findViewById(R.id.apr_tv_punch_remind).performClick();
        assertTrue(waitFor(() -> "提醒失败".equals(toast())));
        assertFalse(r.isFinishing());
        // Answering the same path again replaces the failure, so the second click succeeds and
        // finishes the screen.
        ApiServer.answer("/api/punch/push", ok("{}"));
        r.findViewById(R.id.apr_tv_punch_remind).performClick();
        assertTrue(until(r::isFinishing));
        assertEquals("提醒成功", toast());
        ApiServer.Request push = ApiServer.last("/api/punch/push");
        assertEquals("51", push.param("groupId"));
        assertEquals("Punch before nine", push.param("content"));
        // The type matches the 0 that the statistics screen was started with.
        assertEquals("0", push.param("type"));
    }
}
