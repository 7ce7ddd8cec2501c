/*
 * Drives the group detail screen from a canned /api/groups answer: a free group joined through
 * /api/student/order, a failed join, a paid group sent to payment, a member entering the chat, and
 * a full group. Payment state lives in the PayManager singleton, which is cleared before each
 * test. A successful free join marks key g_51 as paid.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.manager.PayManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupPageTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupsTest.login();
        PayManager.getInstance().clearAll();
    }

    /**
     * extra is spliced inside data after creator, so it must be empty or begin with a comma. With
     * an empty extra, the group shows 免费入群 ("join free") and has 3 of 10 places taken.
     */
    private static GroupActivity page(String extra) {
        ApiServer.answer("/api/groups", "{\"code\":0,\"data\":{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"count\":3,\"maxCount\":10,"
                + "\"creator\":{\"id\":2,\"name\":\"Mr Wu\"}" + extra + "}}");
        GroupActivity a = start(GroupActivity.class, new Intent().putExtra("groupId", 51L));
        assertTrue(waitFor(() -> texts(a).contains("Group fifty")));
        assertEquals("51", ApiServer.last("/api/groups").param("groupId"));
        return a;
    }

    @Test
    public void joinAFreeGroupThenItsChatOpens() {
        ApiServer.answer("/api/student/order", "{\"code\":6,\"msg\":\"\"}");
        GroupActivity a = page("");
        assertTrue(texts(a).contains("免费入群"));
        a.findViewById(R.id.start_group).performClick();
        // After the claim, the button reads 进入群组 ("enter group") and the toast reads 领取成功
        // ("claimed").
        assertTrue(waitFor(() -> "进入群组".equals(((android.widget.TextView) a.findViewById(R.id.start_text)).getText().toString())));
        // The order carries type 3 and group id 51; the paid path passes the same type 3 to
        // PayActivity.
        assertEquals("3", ApiServer.last("/api/student/order").param("type"));
        assertEquals("51", ApiServer.last("/api/student/order").param("id"));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        assertTrue(PayManager.getInstance().isPaid("g_51"));
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("7001", chat.getStringExtra("tId"));
    }

    @Test
    public void aFailedFreeJoinShowsTheServerMessage() {
        ApiServer.answer("/api/student/order", "{\"code\":3,\"msg\":\"group closed\"}");
        GroupActivity a = page("");
        a.findViewById(R.id.start_group).performClick();
        assertTrue(waitFor(() -> "group closed".equals(ShadowToast.getTextOfLatestToast())));
        // After a failed join the button still offers 免费入群, and no screen is started.
        assertTrue(texts(a).contains("免费入群"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aPaidGroupGoesToPayment() {
        GroupActivity a = page(",\"price\":1990");
        // A price of 1990 is shown as ￥19.90, which is 1990 / 100 with two decimals, next to 付费加入
        // ("pay to join").
        assertTrue(texts(a).toString(), texts(a).contains("￥19.90") && texts(a).contains("付费加入"));
        a.findViewById(R.id.start_group).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(51L, pay.getLongExtra("id", 0));
        assertEquals(3, pay.getIntExtra("type", 0));
    }

    @Test
    public void aMemberEntersTheChatAndAFullGroupTakesNoOneElse() {
        // A mine entry with type 2 makes the tap open the chat directly with team id 7001.
        GroupActivity member = page(",\"mine\":{\"type\":2}");
        member.findViewById(R.id.start_group).performClick();
        assertEquals("7001", shadowOf(member).getNextStartedActivity().getStringExtra("tId"));
        // The later count of 10 equals maxCount 10, so the page shows 人员已满 ("full") and a tap
        // starts nothing.
        GroupActivity full = page(",\"count\":10");
        assertTrue(texts(full).contains("人员已满"));
        full.findViewById(R.id.start_group).performClick();
        assertNull(shadowOf(full).getNextStartedActivity());
    }
}
