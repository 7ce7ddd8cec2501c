/*
 * Opens the detail of live 61 with a server reply built from its start time, price in cents and
 * whether the user is a member, then checks the bottom button and where each tap leads. detail()
 * answers /api/live, starts the screen and waits for the live's name to show; its more text is
 * spliced into the reply's JSON so a test can add fields such as shareFreeId or creatorId.
 * started() reads the next started screen and checks its class, so each tap is tied to the screen
 * it opens.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.GiveShareActivity;
import com.welrovex.jdxk.activity.LiveComplainActivity;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.live.LiveChatActivity;
import com.welrovex.jdxk.activity.live.MineLiveEditActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D2: a live's detail: the bottom button by state, sign-up, pay, enter, share, give one, complain, edit. */
public class LiveDetailTest extends SocialTest {

    /**
     * One hour in ms; each live here ends one HOUR after its start.
     */
    private static final long HOUR = 3600_000L;

    @Before
    public void loggedIn() {
        login();
    }

    /** Opens the detail of live 61 as the server describes it (times are from now, in ms). */
    static LiveDetailActivity detail(long startIn, int price, int member, String more) {
        return detail(startIn, price, member, more, intent(LiveDetailActivity.class).putExtra("liveId", 61L));
    }

    static LiveDetailActivity detail(long startIn, int price, int member, String more, Intent intent) {
        long now = System.currentTimeMillis();
        // isBought takes the same value as isMember, so a member is also a buyer.
        ApiServer.answer("/api/live", ok("{\"pubLiveDetailResult\":{\"groupId\":61,\"name\":\"Live talk\",\"teacherName\":\"Mr Wu\","
                + "\"startTime\":" + (now + startIn) + ",\"endTime\":" + (now + startIn + HOUR) + ",\"price\":" + price
                + ",\"description\":\"[]\",\"isMember\":" + member + ",\"isBought\":" + member + ",\"memberCount\":4,\"creatorId\":2,\"adminIdList\":[]" + more + "}}"));
        LiveDetailActivity a = start(LiveDetailActivity.class, intent);
        assertTrue(waitFor(() -> texts(a).contains("Live talk")));
        assertEquals("61", ApiServer.last("/api/live").param("groupId"));
        return a;
    }

    private static String button(LiveDetailActivity a) {
        return ((TextView) a.findViewById(R.id.ald_tv_bottom)).getText().toString();
    }

    private static Intent started(LiveDetailActivity a, Class<?> type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void aFreeLiveIsSignedUpForAndOffersTheReminder() {
        // A free live a day away shows the sign-up label; the order goes out with id 61 and type
        // 5, and once it succeeds the button shows the wait text and a dialog offers the start
        // reminder.
        LiveDetailActivity a = detail(24 * HOUR, 0, 0, "");
        assertTrue(texts(a).contains("主讲：Mr Wu"));
        assertTrue(texts(a).contains("价格：免费"));
        assertEquals("立即报名", button(a));
        ApiServer.answer("/api/student/order", ok("{\"totalFee\":0}"));
        a.findViewById(R.id.ald_tv_bottom).performClick();
        assertTrue(waitFor(() -> button(a).endsWith("可进入")));
        assertEquals("领取成功", toast());
        ApiServer.Request order = ApiServer.last("/api/student/order");
        assertEquals("61", order.param("id"));
        assertEquals("5", order.param("type"));
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.tv_live_start_remind).performClick();
        started(a, com.welrovex.jdxk.activity.StartRemindActivity.class);
    }

    @Test
    public void aPaidLiveGoesToPayAndABoughtOneOpensTenMinutesBeforeItsStart() {
        // Price 1200 cents shows as 12.00; unbought, even a live that began ten minutes ago sends
        // the tap to PayActivity with id 61 and type 5.
        LiveDetailActivity a = detail(-10 * 60_000L, 1200, 0, "");
        assertEquals("￥12.00  立即进入", button(a));
        a.findViewById(R.id.ald_tv_bottom).performClick();
        Intent pay = started(a, PayActivity.class);
        assertEquals(61L, pay.getLongExtra("id", 0));
        assertEquals(5, pay.getIntExtra("type", 0));

        // Bought, nine minutes before the start is inside the ten-minute window, so the tap opens
        // the chat room; at eleven minutes the button shows the wait text and the tap starts
        // nothing.
        LiveDetailActivity soon = detail(9 * 60_000L, 1200, 1, "");
        assertEquals("立即进入", button(soon));
        soon.findViewById(R.id.ald_tv_bottom).performClick();
        assertEquals(61L, started(soon, LiveChatActivity.class).getLongExtra("roomId", 0));

        LiveDetailActivity later = detail(11 * 60_000L, 1200, 1, "");
        assertTrue(button(later).endsWith("可进入"));
        later.findViewById(R.id.ald_tv_bottom).performClick();
        assertEquals(null, shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void givingComplainingAndEditingByTheCreator() {
        // shareFreeId 5 reaches the give-one screen as a long, with type passed as the string 5;
        // with creator 2 the teacher's bar stays hidden.
        LiveDetailActivity a = detail(24 * HOUR, 1200, 0, ",\"shareFreeId\":5");
        a.findViewById(R.id.aa_tv_give_one).performClick();
        Intent give = started(a, GiveShareActivity.class);
        assertEquals("5", give.getStringExtra("type"));
        assertEquals(5L, give.getLongExtra("shareFreeId", 0));
        a.findViewById(R.id.ald_tv_complain).performClick();
        started(a, LiveComplainActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.ald_ll_teacher_bottom).getVisibility());

        // creatorId 9 makes the logged-in user the creator, which shows the teacher's bar; its
        // edit passes the whole detail on as liveDetail.
        LiveDetailActivity mine = detail(24 * HOUR, 1200, 0, ",\"creatorId\":9");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ald_ll_teacher_bottom).getVisibility());
        mine.findViewById(R.id.ald_tv_teacher_edit).performClick();
        Intent edit = started(mine, MineLiveEditActivity.class);
        assertTrue(edit.hasExtra("liveDetail"));
    }

    @Test
    public void theCreatorSeesTheEditedPriceOnReturn() {
        LiveDetailActivity mine = detail(24 * HOUR, 1200, 0, ",\"creatorId\":9");
        mine.findViewById(R.id.ald_tv_teacher_edit).performClick();
        Intent edit = started(mine, MineLiveEditActivity.class);
        // The edit screen's result carries a new price of 1500 cents, which the detail must then
        // show as 15.00.
        shadowOf(mine).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("name", "Live talk")
                .putExtra("endTime", System.currentTimeMillis() + 25 * HOUR).putExtra("price", 1500).putExtra("desc", "[]"));
        assertTrue(has(texts(mine), "15.00"));
    }

    @Test
    public void aJumpFromWechatActsForTheSameUserAndOffersReloginToAnother() {
        ApiServer.answer("/api/student/order", ok("{\"totalFee\":0}"));
        // A jump with jumpUid 9, the logged-in user, acts at once: the free live is ordered with
        // no tap. With jumpUid 5 a relogin dialog offers WeChat login, and 300 ms later no order
        // has been sent.
        LiveDetailActivity same = detail(24 * HOUR, 0, 0, "", intent(LiveDetailActivity.class).putExtra("liveId", 61L)
                .putExtra("jump", true).putExtra("jumpUid", 9L));
        assertTrue(waitFor(() -> button(same).endsWith("可进入")));
        assertEquals("61", ApiServer.last("/api/student/order").param("id"));

        // The requests are reset so the last check sees only what the second jump sent.
        ApiServer.reset();
        detail(24 * HOUR, 0, 0, "", intent(LiveDetailActivity.class).putExtra("liveId", 61L).putExtra("jump", true).putExtra("jumpUid", 5L));
        android.app.AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(relogin.isShowing());
        assertEquals("微信登录", relogin.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        run(300);
        assertEquals(null, ApiServer.last("/api/student/order"));
    }
}
