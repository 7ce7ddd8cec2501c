/*
 * Robolectric tests of a teacher sending course material from group chat as a custom message card.
 * Each test opens chat for the group set up by GroupChatTest.inGroupFifty with teacher tools
 * shown, and taps send course. It then drives the album picker, and in the second test the course
 * grid inside an album, by starting each captured intent and returning each screen's result intent
 * to its opener. The sent card is read back from NimCloud's messages for team 7001 and its remote
 * extension is checked: a whole album gives type 103 with the album id, a single course gives type
 * 104 with the course id.
 */
package com.welrovex.jdxk.group;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.course.SelectCourseActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendCoursesTest extends AppTest {

    /**
     * Runs before each test and prepares the group whose team id 7001 the assertions read messages
     * from.
     */
    @Before
    public void loggedIn() {
        GroupChatTest.inGroupFifty();
    }

    @Test
    public void aTeacherSendsAWholeAlbumAsACard() {
        // The JSON fragment is passed through to GroupChatTest.teacherTools. The sent card is
        // later expected to carry userType 0.
        GroupChatActivity chat = GroupChatTest.teacherTools(",\"type\":0");
        chat.findViewById(R.id.send_course).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SelectAlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The album picker is started for a result with request code 2006, and the chat's group id
        // 51 is passed on as an extra.
        assertEquals(2006, pick.requestCode);
        assertEquals(51L, pick.intent.getLongExtra("groupId", 0));
        // One album, id 41, with type 1. A tap here selects the album itself. In the next test the
        // same album with type 0 opens its course list instead.
        ApiServer.answer("/api/groups/gift", "{\"code\":0,\"data\":{\"list\":[{\"id\":41,\"name\":\"Album forty\",\"type\":1,\"cover\":\"c\","
                + "\"courses\":[{\"id\":411,\"name\":\"One\"},{\"id\":412,\"name\":\"Two\"}]}]}}");
        SelectAlbumActivity select = start(SelectAlbumActivity.class, pick.intent);
        ListView list = select.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        assertEquals("51", ApiServer.last("/api/groups/gift").param("groupId"));
        // The first data row sits after any header views, so its list position is the header
        // count. The adapter's item id for that position is passed along.
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Both tests tap image_send_origin_price before text_send on every picker that sends.
        select.findViewById(R.id.image_send_origin_price).performClick();
        select.findViewById(R.id.text_send).performClick();
        // The picker finishes as soon as it sends, so its result intent is set before it is handed
        // to the chat.
        assertTrue(select.isFinishing());
        // RESULT_OK is supplied directly and only the picker's result intent is taken from its
        // shadow.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The card is sent after the chat receives the result, so the test waits for exactly one
        // team message rather than reading at once.
        assertTrue(waitFor(() -> NimCloud.getMessages("7001", SessionTypeEnum.Team).size() == 1));
        IMMessage card = NimCloud.getMessages("7001", SessionTypeEnum.Team).get(0);
        assertEquals(MsgTypeEnum.custom, card.getMsgType());
        Map<String, Object> extension = card.getRemoteExtension();
        // 103 marks a whole-album card. The id is a Long and userType is 0, as shown in the
        // teacherTools fragment.
        assertEquals(103, extension.get("type"));
        assertEquals(41L, extension.get("id"));
        assertEquals("Album forty", extension.get("name"));
        assertEquals(0, extension.get("userType"));
    }

    /**
     * Tapping a type 0 album opens its courses. The last course tapped in the grid is what gets
     * sent, wrapped back through the album picker.
     */
    @Test
    public void aTeacherSendsTheLastCourseTappedInAnAlbum() {
        GroupChatActivity chat = GroupChatTest.teacherTools(",\"type\":0");
        chat.findViewById(R.id.send_course).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ApiServer.answer("/api/groups/gift", "{\"code\":0,\"data\":{\"list\":[{\"id\":41,\"name\":\"Album forty\",\"type\":0,\"cover\":\"c\","
                + "\"courses\":[{\"id\":411,\"name\":\"One\"},{\"id\":412,\"name\":\"Two\"}]}]}}");
        SelectAlbumActivity select = start(SelectAlbumActivity.class, pick.intent);
        ListView list = select.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        list.performItemClick(null, list.getHeaderViewsCount(), list.getAdapter().getItemId(list.getHeaderViewsCount()));
        // The album tap starts SelectCourseActivity for a result. Its captured intent is used both
        // to start the grid and to route the grid's result back.
        ShadowActivity.IntentForResult open = shadowOf(select).getNextStartedActivityForResult();
        SelectCourseActivity courses = start(SelectCourseActivity.class, open.intent);
        GridView grid = courses.findViewById(R.id.gridview);
        // A GridView only creates its cells during layout, so the window is measured and laid out
        // at 1080x1920 before the "Two" cell is looked up. Without this there would be no child
        // view to find or click.
        View window = courses.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        View two = GroupChatTest.find(grid, "Two");
        int position = grid.getPositionForView(two);
        grid.performItemClick(two, position, grid.getItemIdAtPosition(position));
        courses.findViewById(R.id.image_send_origin_price).performClick();
        courses.findViewById(R.id.text_send).performClick();
        // The grid's choice goes back to the album picker, which must send again itself before the
        // chat gets a result.
        shadowOf(select).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(courses).getResultIntent());
        select.findViewById(R.id.image_send_origin_price).performClick();
        select.findViewById(R.id.text_send).performClick();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(waitFor(() -> NimCloud.getMessages("7001", SessionTypeEnum.Team).size() == 1));
        Map<String, Object> card = NimCloud.getMessages("7001", SessionTypeEnum.Team).get(0).getRemoteExtension();
        // 104 marks a single-course card, and the id is course 412, the one tapped, not album 41.
        assertEquals(104, card.get("type"));
        assertEquals(412L, card.get("id"));
    }
}
