/*
 * Drives the group detail screen and the screens it opens under Robolectric, with stubbed API
 * replies, and checks both the requests sent and what the screens show. Every test first writes a
 * login through GroupsTest.login. The detail helper stubs the group and member replies, starts the
 * detail screen for group 51 and waits until that data is drawn. For the nickname flow, the intent
 * started for a result is handed to a real ChangeGroupNicknameActivity, and that screen's result
 * is fed back to the detail screen by hand, because Robolectric does not carry results between
 * activities itself.
 */
package com.welrovex.jdxk.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.ChangeGroupNicknameActivity;
import com.welrovex.jdxk.activity.group.GroupDetailActivity;
import com.welrovex.jdxk.activity.group.GroupMembersActivity;
import com.welrovex.jdxk.activity.group.GroupShedulesActivity;
import com.welrovex.jdxk.activity.punch.ClockTimeSettingActivity;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.widget.SwitchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupSettingsTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupsTest.login();
    }

    /**
     * Both replies are stubbed before the screen starts, so its first loads find them. The member
     * reply lists two rows while its count is 3, and the wait needs "全部3人", so that text follows
     * the count field rather than the number of rows.
     */
    private static GroupDetailActivity detail() {
        ApiServer.answer("/api/groups", "{\"code\":0,\"data\":{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"count\":3,\"maxCount\":10,"
                + "\"mine\":{\"id\":90,\"type\":2,\"nickname\":\"Little Me\",\"notDisturb\":0}}}");
        ApiServer.answer("/api/groups/members", "{\"code\":0,\"data\":{\"count\":3,\"data\":[{\"id\":90,\"nickname\":\"Little Me\",\"type\":2},"
                + "{\"id\":91,\"nickname\":\"Mr Wu\",\"type\":0}]}}");
        GroupDetailActivity a = start(GroupDetailActivity.class, new Intent().putExtra("groupId", 51L));
        assertTrue(waitFor(() -> texts(a).contains("Little Me") && texts(a).contains("全部3人")));
        return a;
    }

    @Test
    public void changeMyNicknameThenQuitTheGroup() {
        GroupDetailActivity a = detail();
        assertTrue(texts(a).contains("Group fifty"));
        assertEquals("51", ApiServer.last("/api/groups/members").param("groupId"));
        // The detail screen's own member request uses pageSize 4. The members screen tested below
        // asks the same path with pageSize 10.
        assertEquals("4", ApiServer.last("/api/groups/members").param("pageSize"));
        a.findViewById(R.id.layout_group_nick).performClick();
        // Tapping the nickname row starts the edit screen for a result, with the current nickname
        // in the "name" extra.
        ShadowActivity.IntentForResult nick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("Little Me", nick.intent.getStringExtra("name"));
        ApiServer.answer("/api/groups/member/nickname", "{\"code\":0}");
        // The edit screen gets the very intent the detail screen built, so it sees the same
        // groupId and name extras.
        ChangeGroupNicknameActivity change = start(ChangeGroupNicknameActivity.class, nick.intent);
        ((EditText) change.findViewById(R.id.edit_nickname)).setText("Big Me");
        change.findViewById(R.id.save).performClick();
        // until lets delayed posts fire, so a finish posted after the reply is still seen.
        assertTrue(GroupsTest.until(change::isFinishing));
        assertEquals("Big Me", ApiServer.last("/api/groups/member/nickname").param("nickname"));
        assertEquals("51", ApiServer.last("/api/groups/member/nickname").param("groupId"));
        // Handing the edit screen's result code and intent back to the detail screen is what
        // updates text_group_nick. Without this step the label would still read "Little Me".
        shadowOf(a).receiveResult(nick.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("Big Me", ((TextView) a.findViewById(R.id.text_group_nick)).getText().toString());

        // Records and dispatches a pay result for the key "g_51" before quitting, so the last
        // assertion shows that after quitting, isPaid reports false for that key.
        PayManager.getInstance().setPayOrderKey("g_51");
        PayManager.getInstance().dispatchPayResult();
        ApiServer.answer("/api/groups/quit", "{\"code\":0}");
        a.findViewById(R.id.text_exit_group).performClick();
        // The exit button opens a confirm dialog, and the quit request goes out from the dialog's
        // sure button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(a::isFinishing));
        assertEquals("51", ApiServer.last("/api/groups/quit").param("groupId"));
        // The detail screen finishes with RESULT_OK and a true "quit" extra, so the screen that
        // opened it can tell the group was left.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("quit", false));
        assertFalse(PayManager.getInstance().isPaid("g_51"));
    }

    @Test
    public void aTeacherOpensThePunchTimeFromTheClockRow() {
        // This reply carries punch start and end values and mine.type 0, and no member reply is
        // stubbed. The wait for "打卡" shows the clock row is drawn for this member.
        ApiServer.answer("/api/groups", "{\"code\":0,\"data\":{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"punchStart\":28800,"
                + "\"punchEnd\":32400,\"mine\":{\"id\":91,\"type\":0,\"nickname\":\"Mr Wu\"}}}");
        GroupDetailActivity a = start(GroupDetailActivity.class, new Intent().putExtra("groupId", 51L));
        assertTrue(waitFor(() -> texts(a).contains("打卡")));
        a.findViewById(R.id.layout_clock).performClick();
        // The clock row opens ClockTimeSettingActivity with a plain start, not for a result.
        assertEquals(ClockTimeSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyNicknameIsNotSent() {
        // Started with only a groupId, so the nickname field is empty when save is tapped.
        ChangeGroupNicknameActivity change = start(ChangeGroupNicknameActivity.class, new Intent().putExtra("groupId", 51L));
        change.findViewById(R.id.save).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // Running the clock for 100 ms gives any posted request time to go out. Then the log holds
        // no nickname request and the screen is still open.
        run(100);
        assertNull(ApiServer.last("/api/groups/member/nickname"));
        assertFalse(change.isFinishing());
    }

    @Test
    public void doNotDisturbAndTheSwitchGoesBackWhenItFails() {
        GroupDetailActivity a = detail();
        // The switch starts off because mine.notDisturb is 0 in the detail reply, so the first tap
        // sends disturb=1.
        SwitchView disturb = a.findViewById(R.id.switch_sheield);
        ApiServer.answer("/api/groups/member/disturb", "{\"code\":0}");
        disturb.performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/member/disturb") != null));
        assertEquals("1", ApiServer.last("/api/groups/member/disturb").param("disturb"));
        assertEquals("51", ApiServer.last("/api/groups/member/disturb").param("groupId"));
        // After a success reply and 100 ms of clock, the switch stays on.
        run(100);
        assertTrue(disturb.isOpened());
        // The second tap asks to turn it off (disturb=0). The reply has code 4, so its msg "busy"
        // is toasted and the switch is back on, as it was before the tap.
        ApiServer.answer("/api/groups/member/disturb", "{\"code\":4,\"msg\":\"busy\"}");
        disturb.performClick();
        assertTrue(waitFor(() -> "busy".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", ApiServer.last("/api/groups/member/disturb").param("disturb"));
        assertTrue(disturb.isOpened());
    }

    @Test
    public void membersAndTheScheduleOpenFromTheSettings() {
        GroupDetailActivity a = detail();
        a.findViewById(R.id.layout_members).performClick();
        Intent members = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupMembersActivity.class.getName(), members.getComponent().getClassName());
        // The members row passes groupId 51 as a long extra.
        assertEquals(51L, members.getLongExtra("groupId", 0));
        GroupMembersActivity list = start(GroupMembersActivity.class, members);
        assertTrue(waitFor(() -> texts(list).contains("Mr Wu")));
        // Every logged request is searched because the detail screen's pageSize 4 request went to
        // the same path. The list screen asks for page 1 with pageSize 10.
        assertTrue(ApiServer.requests().stream().anyMatch(r -> r.path.equals("/api/groups/members")
                && "10".equals(r.param("pageSize")) && "1".equals(r.param("pageNo"))));
        a.findViewById(R.id.layout_curriculum).performClick();
        Intent schedule = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupShedulesActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(51L, schedule.getLongExtra("groupId", 0));
        // The schedule row passes groupId 51 and type 2, which matches mine.type in the detail
        // reply.
        assertEquals(2, schedule.getIntExtra("type", -1));
    }
}
