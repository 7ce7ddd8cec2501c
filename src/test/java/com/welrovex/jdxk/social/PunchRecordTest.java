/*
 * Tests the streak leaderboard and one member's punch record, including sharing. The setup logs in
 * and installs a package named com.sina.weibo in the shadow package manager, so the share popup's
 * Weibo choice can start an activity. sharedLink() presses that choice and reads action_url from
 * the intent it starts. Share links are AppConfig.shareCheckesUrl followed by the hash from the
 * server answer, and the leaderboard adds "/rank" after the hash. The tests cover a leaderboard
 * with and without the user's own rank, the user's own record with its share, and another member's
 * record, which has no share.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.PopupWindow;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.punch.ClockContinousTopActivity;
import com.welrovex.jdxk.activity.punch.MemberPunchHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4: the streak leaderboard and its share; C5: one member's punches and sharing today's. */
public class PunchRecordTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
    }

    /** Shares through the open share popup to Weibo and returns the link the share carries. */
    private static String sharedLink() {
        // Takes the latest popup in the whole application, so the share popup must have been
        // opened just before this call.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.weibo).performClick();
        // The Weibo choice starts an activity whose intent carries the link as action_url.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("action_url");
    }

    @Test
    public void theLeaderboardShowsThePodiumAndSharesItsRank() {
        // Hash h42 leads to a link ending in "h42/rank". selfInfo gives "Me" rank 4, and Lily's
        // streak of 9 appears as the streak text.
        ApiServer.answer("/api/punch/order", ok("{\"hash\":\"h42\",\"selfInfo\":{\"userId\":9,\"groupId\":51,\"nickname\":\"Me\",\"order\":4,"
                + "\"punchContinuousCount\":2},\"list\":[{\"userId\":12,\"groupId\":51,\"nickname\":\"Lily\",\"punchContinuousCount\":9,"
                + "\"punchLikeCount\":5,\"orderId\":1}]}"));
        ClockContinousTopActivity a = start(ClockContinousTopActivity.class, intent(ClockContinousTopActivity.class)
                .putExtra("groupId", 51L).putExtra("groupName", "Group fifty"));
        assertTrue(waitFor(() -> texts(a).contains("Lily")));
        assertTrue(texts(a).contains("连续打卡：9天"));
        assertTrue(texts(a).contains("Me"));
        assertEquals("51", ApiServer.last("/api/punch/order").param("groupId"));
        // Waits, because the share button shows up only after the answer has arrived.
        assertTrue(waitFor(() -> a.findViewById(R.id.title_right).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.title_right).performClick();
        assertEquals(AppConfig.shareCheckesUrl + "h42/rank", sharedLink());

        // ll_root1 is the first podium spot, Lily, userId 12.
        a.findViewById(R.id.ll_root1).performClick();
        Intent record = shadowOf(a).getNextStartedActivity();
        assertEquals(MemberPunchHistoryActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(12L, record.getLongExtra("studentId", 0));
        // The default here is true, so this check fails if the isSelf extra is missing as well as
        // if it is true.
        assertFalse(record.getBooleanExtra("isSelf", true));
    }

    @Test
    public void aLeaderboardWithoutMyRankStillOpensAMembersRecord() {
        // An answer with no hash and no selfInfo still has to list the member and open the record.
        ApiServer.answer("/api/punch/order", ok("{\"list\":[{\"userId\":12,\"groupId\":51,\"nickname\":\"Lily\",\"orderId\":1}]}"));
        ClockContinousTopActivity a = start(ClockContinousTopActivity.class, intent(ClockContinousTopActivity.class).putExtra("groupId", 51L));
        android.widget.ListView list = a.findViewById(R.id.listview);
        assertTrue(waitFor(() -> rows(list).contains("Lily")));
        int pos = list.getHeaderViewsCount();
        // This time the record is opened from a list row rather than from the podium.
        list.performItemClick(row(list, pos), pos, 0);
        Intent record = shadowOf(a).getNextStartedActivity();
        assertEquals(12L, record.getLongExtra("studentId", 0));
        assertFalse(record.getBooleanExtra("isSelf", true));
    }

    @Test
    public void myRecordShowsMyStreakAndSharesToday() {
        // Rank 4 gives "第4名", a total of 6 gives "6天", and hash d7 gives a link with no suffix.
        ApiServer.answer("/api/punch/list/home", ok("{\"hash\":\"d7\",\"selfInfo\":{\"userId\":9,\"nickname\":\"Me\",\"order\":4,"
                + "\"punchContinuousCount\":2,\"punchTotalCount\":6},\"list\":[{\"id\":401,\"orderId\":5,\"nickname\":\"Me\","
                + "\"punchOrder\":3,\"likeCount\":1,\"content\":\"{\\\"text\\\":\\\"Page ten\\\",\\\"pictures\\\":[]}\"}]}"));
        MemberPunchHistoryActivity a = start(MemberPunchHistoryActivity.class, intent(MemberPunchHistoryActivity.class)
                .putExtra("groupId", 51L).putExtra("studentId", -1L).putExtra("isSelf", true).putExtra("type", 2));
        assertTrue(waitFor(() -> texts(a).contains("第4名")));
        assertTrue(texts(a).contains("6天"));
        assertTrue(rows(list(a)).contains("Page ten"));
        assertEquals("-1", ApiServer.last("/api/punch/list/home").param("studentId"));
        assertTrue(waitFor(() -> a.findViewById(R.id.title_right).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.title_right).performClick();
        assertEquals(AppConfig.shareCheckesUrl + "d7", sharedLink());
    }

    @Test
    public void anotherMembersRecordOffersNoShare() {
        ApiServer.answer("/api/punch/list/home", ok("{\"hash\":\"d7\",\"selfInfo\":{\"userId\":12,\"nickname\":\"Lily\",\"order\":1},\"list\":[]}"));
        MemberPunchHistoryActivity a = start(MemberPunchHistoryActivity.class, intent(MemberPunchHistoryActivity.class)
                .putExtra("groupId", 51L).putExtra("studentId", 12L).putExtra("isSelf", false).putExtra("type", 0));
        assertTrue(waitFor(() -> ApiServer.last("/api/punch/list/home") != null));
        // Gives the screen time to show a share button if it were going to, so the check below
        // that no button is visible means something.
        run(300);
        assertEquals("12", ApiServer.last("/api/punch/list/home").param("studentId"));
        assertTrue(a.findViewById(R.id.title_right).getVisibility() != View.VISIBLE);
    }
}
