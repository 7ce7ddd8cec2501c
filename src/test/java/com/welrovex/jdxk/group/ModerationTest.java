/*
 * Tests teacher tools in the group chat and the screens they open: muting everyone, editing the
 * notice, sending inbox mail, and removing the students of a punch range. Each test starts from
 * GroupChatTest.inGroupFifty. The chat screens come from GroupChatTest.teacherTools, which is
 * given JSON fragments such as ",\"type\":0".
 */
package com.welrovex.jdxk.group;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.DeleteMembersActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.group.GroupInboxActivity;
import com.welrovex.jdxk.activity.group.GroupNoticeEditActivity;
import com.welrovex.jdxk.widget.SwitchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModerationTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupChatTest.inGroupFifty();
    }

    @Test
    public void muteAllAndTheSwitchGoesBackWhenTheServerRefuses() {
        ApiServer.answer("/api/groups/disable", "{\"code\":0}");
        GroupChatActivity a = GroupChatTest.teacherTools(",\"type\":0");
        SwitchView mute = a.findViewById(R.id.switch_gag_all);
        mute.performClick();
        // The first tap sends disable=1 for group 51. After the success reply and 100 ms of clock,
        // the switch stays checked.
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/disable") != null));
        assertEquals("1", ApiServer.last("/api/groups/disable").param("disable"));
        assertEquals("51", ApiServer.last("/api/groups/disable").param("groupId"));
        run(100);
        assertTrue(mute.isChecked());
        ApiServer.answer("/api/groups/disable", "{\"code\":5,\"msg\":\"no\"}");
        // The second tap unchecks the switch at once, before any reply. The reply has code 5, so
        // the request with disable=0 is refused and the switch goes back to checked.
        mute.performClick();
        assertFalse(mute.isChecked());
        assertTrue(waitFor(() -> "0".equals(ApiServer.last("/api/groups/disable").param("disable"))));
        assertTrue(waitFor(mute::isChecked));
    }

    @Test
    public void editTheNotice() {
        GroupChatActivity chat = GroupChatTest.teacherTools(",\"type\":0,\"notice\":\"Old notice\"");
        chat.findViewById(R.id.layout_notice).performClick();
        // The group reply carries "Old notice". Tapping the notice row starts the edit screen for
        // a result with groupId 51.
        ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GroupNoticeEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(51L, edit.intent.getLongExtra("groupId", 0));
        ApiServer.answer("/api/groups/notice", "{\"code\":0}");
        GroupNoticeEditActivity a = start(GroupNoticeEditActivity.class, edit.intent);
        EditText text = a.findViewById(R.id.question_description);
        // The edit field shows the current notice before anything is typed.
        assertEquals("Old notice", text.getText().toString());
        text.setText("Class at nine");
        a.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/notice") != null));
        // The screen finishes after a delay, and run(700) lets that post fire before isFinishing
        // is checked.
        run(700);
        assertTrue(a.isFinishing());
        assertEquals("Class at nine", ApiServer.last("/api/groups/notice").param("notice"));
        assertEquals("51", ApiServer.last("/api/groups/notice").param("groupId"));
        // The result carries the new notice text back to the chat screen that started the edit.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Class at nine", shadowOf(a).getResultIntent().getStringExtra("notice"));
    }

    @Test
    public void sendInboxMailButNotAnEmptyOne() {
        GroupInboxActivity a = start(GroupInboxActivity.class, new Intent().putExtra("groupId", 51L));
        // With no text, commit only shows a toast. Even after 100 ms of clock no mail request is
        // logged.
        a.findViewById(R.id.commit).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        run(100);
        assertNull(ApiServer.last("/api/groups/mail"));
        ApiServer.answer("/api/groups/mail", "{\"code\":0}");
        ((EditText) a.findViewById(R.id.question_description)).setText("Homework due Friday");
        a.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/mail") != null));
        assertEquals("Homework due Friday", ApiServer.last("/api/groups/mail").param("text"));
        assertEquals("51", ApiServer.last("/api/groups/mail").param("groupId"));
    }

    @Test
    public void removeTheStudentsOfAPunchRangeButNeverTheTeachers() throws Exception {
        ApiServer.answer("/api/punch/filter", "{\"code\":0,\"data\":{\"list\":["
                + "{\"userId\":2,\"nickname\":\"Creator\",\"punchContinuousCount\":1},"
                + "{\"userId\":3,\"nickname\":\"Teacher\",\"punchContinuousCount\":1},"
                + "{\"userId\":12,\"nickname\":\"Lily\",\"punchContinuousCount\":1},"
                + "{\"userId\":13,\"nickname\":\"Tom\",\"punchContinuousCount\":2}]}}");
        ApiServer.answer("/api/groups/remove/list", "{\"code\":0}");
        // The creator id 2 goes in as a long and the teacher ids as strings. The filter reply
        // lists both of them plus the students 12 and 13.
        Intent intent = new Intent().putExtra("groupId", 51L).putExtra("creator", 2L).putExtra("teachers", new String[]{"3"});
        DeleteMembersActivity a = start(DeleteMembersActivity.class, intent);
        assertTrue(waitFor(() -> ApiServer.last("/api/punch/filter") != null));
        assertEquals("51", ApiServer.last("/api/punch/filter").param("groupId"));
        // start and end are chosen by the screen, so only their order and sign are checked, not
        // exact values.
        long start = Long.parseLong(ApiServer.last("/api/punch/filter").param("start"));
        assertTrue(start > 0 && start <= Long.parseLong(ApiServer.last("/api/punch/filter").param("end")));
        // run(200) lets the filtered list draw before select all and OK are tapped.
        run(200);
        a.findViewById(R.id.text_select_all).performClick();
        a.findViewById(R.id.text_ok).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/remove/list") != null));
        // This request sends a JSON body rather than form params, so the body is parsed to read
        // groupId and the id array.
        JSONObject body = new JSONObject(ApiServer.last("/api/groups/remove/list").body);
        assertEquals(51, body.getLong("groupId"));
        JSONArray ids = body.getJSONArray("memberUserIds");
        List<Long> removed = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            removed.add(ids.getLong(i));
        }
        // The ids are sorted so the check does not depend on the order they were sent in. Only 12
        // and 13 remain, because creator 2 and teacher 3 are left out even after select all.
        removed.sort(null);
        assertEquals(Arrays.asList(12L, 13L), removed);
        assertTrue(waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
    }
}
