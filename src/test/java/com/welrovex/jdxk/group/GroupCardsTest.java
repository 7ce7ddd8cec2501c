/*
 * Checks how the group chat treats custom card messages. Each card is a custom message whose
 * remote extension carries a type and one payload key, and each is received into team 7001 before
 * the chat opens. Tapping a row starts a screen or starts nothing. A gift card fetches the gift
 * from ApiServer, and the dialog shown for it opens the gifted course from its check button.
 */
package com.welrovex.jdxk.group;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupCardsTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupChatTest.inGroupFifty();
    }

    /**
     * Builds a custom message without an attachment and sets these extension fields: type, the
     * payload key, a display name "card <type>" and userType 0. It then delivers the message from
     * account 2, the teacher listed in chat's status.
     */
    private static void card(int type, String key, Object value) {
        IMMessage message = MessageBuilder.createCustomMessage("7001", SessionTypeEnum.Team, null);
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put(key, value);
        map.put("name", "card " + type);
        map.put("userType", 0);
        message.setRemoteExtension(map);
        NimCloud.receiveMessage(message, "2", "Mr Wu");
    }

    /**
     * Turns a message index into a list position by adding the header rows, then clicks that
     * position with the adapter's id for it. Returns the next started activity, or null when the
     * tap started none.
     */
    private static Intent tap(GroupChatActivity a, int index) {
        ListView list = a.findViewById(R.id.listview);
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void cardsOpenTheirScreensAndAGiftShowsItsDialog() {
        ApiServer.answer("/api/groups/present", "{\"code\":0,\"data\":{\"id\":5,\"name\":\"Gift course\",\"type\":1,\"target\":31,\"included\":true}}");
        card(104, "id", 31);
        card(106, "id", 51L);
        card(103, "id", 0);
        card(108, "webShareUrl", "ftp://x/y");
        card(101, "giftID", 5);
        run(50);
        GroupChatActivity a = GroupChatTest.chat(",\"type\":2");
        // The five cards, in the order received, become message rows 0 to 4.
        assertTrue(waitFor(() -> GroupChatTest.listed(a).size() == 5));
        Intent course = tap(a, 0);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        // The card stored the Integer 31, and the course screen receives it as the long extra 31.
        assertEquals(31L, course.getLongExtra("courseId", 0));
        Intent group = tap(a, 1);
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(51L, group.getLongExtra("groupId", 0));
        // The card with id 0, the ftp web link and the gift card start no screen. Only the gift
        // tap leads to a request, for gift 5.
        assertNull(tap(a, 2));
        assertNull(tap(a, 3));
        assertNull(tap(a, 4));
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/present") != null));
        assertEquals("5", ApiServer.last("/api/groups/present").param("giftId"));
        // The wait requires a dialog that is showing and holds text_name, so any other latest
        // dialog does not pass it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_name) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gift course", ((android.widget.TextView) dialog.findViewById(R.id.text_name)).getText().toString());
        dialog.findViewById(R.id.text_check).performClick();
        Intent gift = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), gift.getComponent().getClassName());
        // The check button opens the gift's target 31 as a course.
        assertEquals(31L, gift.getLongExtra("courseId", 0));
    }

    @Test
    public void aGiftThatCannotBeLoadedSaysWhy() {
        // A non-zero code with a msg: tapping the gift card opens nothing, and the msg appears as
        // a toast.
        ApiServer.answer("/api/groups/present", "{\"code\":4,\"msg\":\"gift gone\"}");
        card(102, "giftID", 6);
        run(50);
        GroupChatActivity a = GroupChatTest.chat(",\"type\":2");
        assertTrue(waitFor(() -> GroupChatTest.listed(a).size() == 1));
        assertNull(tap(a, 0));
        assertTrue(waitFor(() -> "gift gone".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("6", ApiServer.last("/api/groups/present").param("giftId"));
    }

    @Test
    public void aWebCardOpensOnlyHttpLinks() {
        // An https link is accepted and passed unchanged as the url extra, while the ftp link in
        // the first test opened nothing.
        card(108, "webShareUrl", "https://example.org/a");
        run(50);
        GroupChatActivity a = GroupChatTest.chat(",\"type\":2");
        assertTrue(waitFor(() -> GroupChatTest.listed(a).size() == 1));
        Intent web = tap(a, 0);
        assertEquals("https://example.org/a", web.getStringExtra("url"));
    }
}
