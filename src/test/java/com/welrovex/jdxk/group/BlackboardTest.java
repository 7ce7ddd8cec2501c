/*
 * Exercises the class blackboard inside the group chat: a teacher starts a class, posts a slide
 * and ends the class; a teacher's voice recorded during class is uploaded and tied to the current
 * slide; and a student refetches slides when a notification arrives. Each test runs as member 9 of
 * team 7001 through GroupChatTest's helpers. Each test answers the class paths on ApiServer before
 * the chat opens, and its waits poll the recorded requests, the NimCloud messages or the audio
 * table.
 */
package com.welrovex.jdxk.group;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.service.JdxkService;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupChatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlackboardTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupChatTest.inGroupFifty();
    }

    /**
     * Counts recorded requests whose path equals the argument exactly, and returns 0 when none
     * match. Taking a snapshot of this count lets a test detect a new request, which
     * ApiServer.last alone cannot show.
     */
    private static int count(String path) {
        int n = 0;
        for (ApiServer.Request r : ApiServer.requests()) {
            if (r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aTeacherStartsAClassAddsSlidesAndEndsIt() throws Exception {
        ApiServer.answer("/api/group/class/start", "{\"code\":0}");
        ApiServer.answer("/api/group/class/end", "{\"code\":0}");
        ApiServer.answer("/api/group/class/postSlides", "{\"code\":0,\"data\":{\"groupId\":51,\"index\":0,"
                + "\"slides\":[{\"id\":1,\"type\":1,\"content\":\"http://img/1.png\"}]}}");
        // Status type 0 gives the teacher view, whose tools panel holds the start-course button
        // and the blackboard.
        GroupChatActivity a = GroupChatTest.teacherTools(",\"type\":0");
        TextView startText = a.findViewById(R.id.text_start_course);
        a.findViewById(R.id.start_course).performClick();
        // The label changing to 结束上课 ("end class") marks the class as started; the same button
        // ends it later and turns the label back to 开始上课 ("start class").
        assertTrue(waitFor(() -> "结束上课".equals(startText.getText().toString())));
        assertEquals("51", ApiServer.last("/api/group/class/start").param("groupId"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.blackboard).getVisibility());
        a.findViewById(R.id.blackboard).findViewById(R.id.layout_add).performClick();
        // The add button opens a picker for a result with request code 2001. Feeding back a
        // "selects" list of image URLs is what leads to the postSlides request checked below.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2001, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selects", new ArrayList<>(Arrays.asList("http://img/1.png"))));
        assertTrue(waitFor(() -> ApiServer.last("/api/group/class/postSlides") != null));
        JSONObject body = new JSONObject(ApiServer.last("/api/group/class/postSlides").body);
        assertEquals(51, body.getLong("groupId"));
        assertEquals("http://img/1.png", body.getJSONArray("slides").getJSONObject(0).getString("content"));
        // The picked image URL is posted as the slide content with type 1, the same type the
        // canned postSlides answer uses.
        assertEquals(1, body.getJSONArray("slides").getJSONObject(0).getInt("type"));
        a.findViewById(R.id.start_course).performClick();
        assertTrue(waitFor(() -> "开始上课".equals(startText.getText().toString())));
        assertEquals("51", ApiServer.last("/api/group/class/end").param("groupId"));
        assertEquals(View.GONE, a.findViewById(R.id.blackboard).getVisibility());
    }

    @Test
    public void aTeachersVoiceInClassIsUploadedForTheSlide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The system binds the app's upload service.
        JdxkService service = Robolectric.setupService(JdxkService.class);
        // Registers the service's binder so that a bindService call for JdxkService receives this
        // instance, and the upload runs inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), JdxkService.class), service.onBind(new Intent()));
        ApiServer.answer("/api/group/class/getSlides", "{\"code\":0,\"data\":{\"groupId\":51,\"index\":0,"
                + "\"slides\":[{\"id\":5,\"type\":2,\"content\":\"Page one\"}]}}");
        ApiServer.answer("/api/file/upload/audio", "{\"code\":0,\"data\":\"http://cdn/v1.aac\"}");
        ApiServer.answer("/api/group/class/postVoices", "{\"code\":0}");
        GroupChatActivity a = GroupChatTest.chat(",\"type\":0,\"inClass\":1");
        // The slides must have loaded before recording starts, so the voice has slide 5 as its
        // current slide.
        assertTrue(waitFor(() -> count("/api/group/class/getSlides") >= 1));
        run(100);
        GroupChatTest.record(a);
        assertTrue(waitFor(() -> NimCloud.getMessages("7001", SessionTypeEnum.Team).size() == 1));
        assertTrue(NimCloud.getMessages("7001", SessionTypeEnum.Team).get(0).getAttachment() instanceof AudioAttachment);
        assertTrue(waitFor(() -> ApiServer.last("/api/group/class/postVoices") != null));
        JSONObject body = new JSONObject(ApiServer.last("/api/group/class/postVoices").body);
        // groupTID carries the IM team id 7001, not the group id 51. The url echoes the upload
        // answer, and slideId is the loaded slide's id 5.
        assertEquals(7001, body.getLong("groupTID"));
        assertEquals("http://cdn/v1.aac", body.getJSONArray("voices").getJSONObject(0).getString("url"));
        assertEquals(5, body.getJSONArray("voices").getJSONObject(0).getLong("slideId"));
        // Each poll opens a new cursor on the group's audio rows and closes it before returning,
        // so repeated polls leave no cursors open. The poll passes once the first row's
        // upload_state reads 2.
        assertTrue(waitFor(() -> {
            Cursor rows = new AudioDao(a).queryByGroup(7001);
            boolean uploaded = rows.moveToFirst() && rows.getInt(rows.getColumnIndex("upload_state")) == 2;
            rows.close();
            return uploaded;
        }));
    }

    @Test
    public void aStudentFollowsTheSlidesWhenTheTeacherTurnsThePage() {
        ApiServer.answer("/api/group/class/getSlides", "{\"code\":0,\"data\":{\"groupId\":51,\"index\":0,"
                + "\"slides\":[{\"id\":1,\"type\":2,\"content\":\"Page one\"},{\"id\":2,\"type\":2,\"content\":\"Page two\"}]}}");
        // Status type 2 with inClass 1 opens the student view during a class, and that view
        // fetches slides for group 51 without any tap.
        GroupChatActivity a = GroupChatTest.chat(",\"type\":2,\"inClass\":1");
        assertTrue(waitFor(() -> count("/api/group/class/getSlides") >= 1));
        assertEquals("51", ApiServer.last("/api/group/class/getSlides").param("groupId"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.blackboard).getVisibility());
        run(200);
        // The count is read after the initial loads, so the next wait passes only on a request
        // that comes after the notification.
        int before = count("/api/group/class/getSlides");
        NimCloud.receiveCustomNotification("206");
        assertTrue(waitFor(() -> count("/api/group/class/getSlides") > before));
    }
}
