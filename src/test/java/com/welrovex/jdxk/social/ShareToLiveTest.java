/*
 * Covers sharing album 21 into a live room from SelectLiveActivity. pickRoom lists one room,
 * checks the list request's filters, taps the room and confirms the share dialog. The tests then
 * expect three outcomes: with the IM logged in, a card in the room's history; when logged out, a
 * failure toast with the screen kept open; and when the answer has no room list at all, no
 * load-failure text.
 */
package com.welrovex.jdxk.social;

import android.widget.ListView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SelectLiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D9: sharing an album into a live room. */
public class ShareToLiveTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
        // Resetting clears any IM login and room history left by other tests, so each test logs in
        // or out itself.
        NimCloud.reset();
    }

    private static SelectLiveActivity pickRoom() {
        // This answer serves the first page. startPaged swaps in an empty liveList once that page
        // has landed, so the paging stops.
        ApiServer.answer("/api/live/list", ok("{\"liveList\":[{\"groupId\":61,\"roomid\":8801,\"name\":\"Live talk\"}]}"));
        SelectLiveActivity a = startPaged(SelectLiveActivity.class, intent(SelectLiveActivity.class).putExtra("type", 1).putExtra("id", 21L)
                .putExtra("avatar", "http://img/a.jpg").putExtra("name", "Album A").putExtra("teacherName", "Mr Wu")
                .putExtra("webShareUrl", "http://share/a"), "/api/live/list", ok("{\"liveList\":[]}"));
        ListView list = (ListView) list(a);
        assertTrue(waitFor(() -> rows(list).contains("Live talk")));
        // The first list request is the one checked, since later page requests follow it on the
        // same path.
        ApiServer.Request r = ApiServer.requests().stream().filter(q -> q.path.equals("/api/live/list")).findFirst().get();
        assertEquals("3", r.param("typeList"));
        assertEquals("0", r.param("category"));
        // Header rows come before the data rows, so the first room sits at the position equal to
        // the header count.
        int pos = list.getHeaderViewsCount();
        list.performItemClick(row(list, pos), pos, 0);
        android.view.View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The dialog shows the album name after a bracketed prefix, taken from the name extra.
        assertEquals("[课单]Album A", ((android.widget.TextView) dialog.findViewById(R.id.share_name)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        return a;
    }

    @Test
    public void anAlbumCardIsSentIntoTheChosenRoom() {
        NimCloud.login(new LoginInfo("9", "tk1"));
        assertTrue(until(() -> NimCloud.getStatus() == StatusCode.LOGINED));
        SelectLiveActivity a = pickRoom();
        assertTrue(until(a::isFinishing));
        assertEquals("发送成功", toast());
        // 8801 is the roomid from the list answer, and the history is read from 0 with a limit of
        // 10.
        List<ChatRoomMessage> sent = LiveChatTest.result(NimCloud.roomHistory("8801", 0, 10));
        assertEquals(1, sent.size());
        Map<String, Object> card = sent.get(0).getRemoteExtension();
        // An album card has type 103 and carries the album id, name and share URL from the intent
        // extras.
        assertEquals(103, card.get("type"));
        assertEquals(21L, card.get("id"));
        assertEquals("Album A", card.get("name"));
        assertEquals("http://share/a", card.get("webShareUrl"));
    }

    @Test
    public void noRoomsAtAllShowsNoLoadFailure() {
        // The data object has no liveList at all, unlike the empty list used for paging.
        ApiServer.answer("/api/live/list", ok("{}"));
        SelectLiveActivity a = start(SelectLiveActivity.class, intent(SelectLiveActivity.class).putExtra("type", 1).putExtra("id", 21L));
        assertTrue(waitFor(() -> ApiServer.last("/api/live/list") != null));
        run(300);
        // shown lays the screen out first, so the load-failure string would be found if it were
        // set.
        assertFalse(shown(a).contains(a.getString(R.string.load_fail)));
    }

    @Test
    public void withoutTheImConnectionTheShareFails() {
        // When logged out of the IM, the send must fail and the screen must stay open.
        NimCloud.logout();
        SelectLiveActivity a = pickRoom();
        assertTrue(until(() -> "分享失败".equals(toast())));
        assertFalse(a.isFinishing());
    }
}
