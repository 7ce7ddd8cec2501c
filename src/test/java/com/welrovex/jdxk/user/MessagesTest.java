/*
 * Tests the message list: paging by the id of the last shown message, opening a message's target,
 * showing the server's error text, and deleting in edit mode. The page helper builds one answer
 * with two messages. The first is of type 1 with target 5, and the second is of type 3 with an
 * empty target. The first request sends orderId 0, and each later page is requested with orderId
 * set to the last id already loaded, with pageSize 10. The delete tests share loaded, which stops
 * further paging and enters edit mode, and deleteFirst, which taps the first row's delete mark.
 */
package com.welrovex.jdxk.user;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MessageActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.adapter.CommentListAdapter2;
import com.welrovex.jdxk.bean.KMessage;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends UserTest {

    private static String page(long firstId, String firstText, long secondId, String secondText) {
        // count is always 4 whatever ids are passed, and both rows share the same fixed createTime
        // in milliseconds.
        return "{\"code\":0,\"data\":{\"count\":4,\"data\":["
                + "{\"id\":" + firstId + ",\"type\":1,\"target\":\"5\",\"nick\":\"Teacher T\",\"content\":\"" + firstText + "\",\"createTime\":1700000000000},"
                + "{\"id\":" + secondId + ",\"type\":3,\"target\":\"\",\"nick\":\"System\",\"content\":\"" + secondText + "\",\"createTime\":1700000000000}]}}";
    }

    @Test
    public void messagesPageOnAndOpenTheirTarget() {
        login();
        ApiServer.answer("/api/message/list", page(540, "Reply one", 537, "Notice two"));
        MessageActivity messages = open(MessageActivity.class);
        assertTrue(until(() -> texts(messages).contains("Notice two")));
        ApiServer.Request first = ApiServer.requests().stream().filter(r -> r.path.equals("/api/message/list")).findFirst().get();
        assertEquals("0", first.param("orderId"));
        assertEquals("10", first.param("pageSize"));
        assertEquals("tok-1", first.headers.get("token"));

        ApiServer.answer("/api/message/list", page(530, "Reply three", 520, "Notice four"));
        // Calls the load-more hook directly instead of scrolling, and the next request's orderId
        // should be 537, the last id of page one.
        messages.onLoadMore();
        assertTrue(until(() -> ApiServer.requests().stream().anyMatch(r -> "537".equals(r.param("orderId")))));
        ListView list = messages.findViewById(R.id.listview);
        assertTrue(until(() -> list.getAdapter().getCount() >= 4));

        // Row 0 is message 540 of type 1 with target "5", which opens the course screen with
        // courseId 5.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent course = shadowOf(messages).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(5L, course.getLongExtra("courseId", 0));
    }

    @Test
    public void failedListShowsTheServerText() {
        login();
        ApiServer.answer("/api/message/list", "{\"code\":5,\"msg\":\"消息服务维护中\"}");
        MessageActivity messages = open(MessageActivity.class);
        assertTrue(until(() -> popupTexts(messages).contains("消息服务维护中")));
    }

    /** The message list with its first page shown and no further pages. */
    private static MessageActivity loaded(String deleteAnswer) {
        login();
        ApiServer.answer("/api/message/list", page(540, "Reply one", 537, "Notice two"));
        ApiServer.answer("/api/message/delete", deleteAnswer);
        MessageActivity messages = open(MessageActivity.class);
        assertTrue(until(() -> adapter(messages).getCount() >= 2));
        // Later page requests get an empty list, and the 1000 ms run lets them complete, so the
        // row count stays fixed for the delete tests.
        ApiServer.answer("/api/message/list", "{\"code\":0,\"data\":{\"data\":[]}}");
        run(1000);
        // title_right enters edit mode, and its label then reads 完成.
        messages.findViewById(R.id.title_right).performClick();
        assertTrue(texts(messages).contains("完成"));
        return messages;
    }

    private static CommentListAdapter2 adapter(MessageActivity messages) {
        ListView list = messages.findViewById(R.id.listview);
        // The ListView wraps the message adapter in a HeaderViewListAdapter, so it is unwrapped to
        // count and read KMessage items directly.
        return (CommentListAdapter2) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the delete mark on the first row, as edit mode shows it. */
    private static void deleteFirst(MessageActivity messages) {
        ListView list = messages.findViewById(R.id.listview);
        // Builds a fresh row for position 0 through getView and clicks its delete mark, which
        // relies on the listener that getView attaches rather than on a row on screen.
        adapter(messages).getView(0, null, list).findViewById(R.id.delete_layout).performClick();
    }

    @Test
    public void editModeDeletesAMessage() {
        MessageActivity messages = loaded("{\"code\":0}");
        int count = adapter(messages).getCount();
        deleteFirst(messages);
        assertTrue(answered("/api/message/delete"));
        assertEquals("540", ApiServer.last("/api/message/delete").param("id"));
        // After a code 0 answer message 540 is removed, so the count drops by one and 537 moves to
        // the top.
        assertTrue(until(() -> adapter(messages).getCount() == count - 1));
        assertEquals(537L, ((KMessage) adapter(messages).getItem(0)).id);
    }

    @Test
    public void deleteRefusedShowsItsTextAndKeepsTheMessage() {
        MessageActivity messages = loaded("{\"code\":2}");
        int count = adapter(messages).getCount();
        deleteFirst(messages);
        // Code 2 without msg shows the fallback delete-failure toast, and 540 stays at position 0.
        assertTrue(toastShown("删除消息失败"));
        assertEquals(count, adapter(messages).getCount());
        assertEquals(540L, ((KMessage) adapter(messages).getItem(0)).id);
    }
}
