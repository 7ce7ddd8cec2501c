/*
 * Exercises the punch-in screen ClockActivity and the group chat's clock button against ApiServer
 * answers. clock() opens the screen for group 51 with a whole-day window, a count of 3 punchers
 * and a task text. The tests cover several cases: the chat choosing between the punch screen and
 * the history feed, a text punch, a photo punch whose upload must succeed before the punch request
 * goes out, and how failure codes decide whether the screen closes. photo() writes a real PNG
 * file, and pick() feeds its path back as the picker's result.
 */
package com.welrovex.jdxk.social;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.punch.ClockActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: punching in for today's task. */
public class PunchTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
    }

    /**
     * 86399 seconds is one second short of 24 hours, so a window from 0 covers the whole day.
     */
    private static ClockActivity clock() {
        Intent i = intent(ClockActivity.class).putExtra("groupId", 51L).putExtra("start", 0L)
                .putExtra("end", 86399L).putExtra("count", 3).putExtra("desc", "Read one page");
        return start(ClockActivity.class, i);
    }

    @Test
    public void theChatOpensThePunchInsideTheWindowAndTheFeedOnceClocked() {
        // Member 9 is the same id that login stores as uid, and team 7001 is the tid in the group
        // status answer below.
        com.netease.nimlib.sdk.NimCloud.reset();
        com.netease.nimlib.sdk.NimCloud.addTeam("7001", "Group fifty", "");
        com.netease.nimlib.sdk.NimCloud.addTeamMember("7001", "9", "Me");
        // The status has hasPunch 0 and the punch window, so while nothing is punched the clock
        // button is expected to open the punch screen with these values.
        ApiServer.answer("/api/groups/status", ok("{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"creatorId\":2,"
                + "\"teacherIds\":[\"2\"],\"type\":2,\"hasPunch\":0,\"punchStart\":0,\"punchEnd\":86399,\"punchCount\":3,"
                + "\"punchDesc\":\"Read one page\"}"));
        com.welrovex.jdxk.activity.group.GroupChatActivity chat = start(com.welrovex.jdxk.activity.group.GroupChatActivity.class,
                new Intent().putExtra("tId", "7001"));
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/status") != null));
        // After the request is seen, this gives the screen looper time to apply the status before
        // the click reads it.
        run(300);
        chat.findViewById(R.id.layout_bt_clock).performClick();
        Intent punch = shadowOf(chat).getNextStartedActivity();
        assertEquals(ClockActivity.class.getName(), punch.getComponent().getClassName());
        assertEquals(51L, punch.getLongExtra("groupId", 0));
        assertEquals(86399L, punch.getLongExtra("end", 0));
        assertEquals(3, punch.getIntExtra("count", 0));
        assertEquals("Read one page", punch.getStringExtra("desc"));
        // Returning clocked=true switches the chat, so the same button now opens
        // PunchHistoryActivity for the group.
        shadowOf(chat).receiveResult(punch, Activity.RESULT_OK, new Intent().putExtra("clocked", true));
        chat.findViewById(R.id.layout_bt_clock).performClick();
        Intent feed = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.punch.PunchHistoryActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(51L, feed.getLongExtra("groupId", 0));
    }

    @Test
    public void aTextPunchIsSentAndClosesTheScreenAsClocked() throws Exception {
        ApiServer.answer("/api/punch", ok("{}"));
        ClockActivity a = clock();
        // The count extra of 3 appears inside the header sentence, and the description is shown
        // exactly as passed.
        assertTrue(texts(a).contains("目前已有3个小伙伴完成打卡"));
        assertTrue(texts(a).contains("Read one page"));
        ((EditText) a.findViewById(R.id.clock_content)).setText("Done today");
        a.findViewById(R.id.commit).performClick();
        assertTrue(until(a::isFinishing));
        assertEquals("打卡成功", toast());
        // The result carries clocked=true, which is the extra the chat test feeds back to switch
        // to the feed.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("clocked", false));
        ApiServer.Request r = ApiServer.last("/api/punch");
        assertEquals("51", r.param("groupId"));
        // content is a JSON string, and the typed text sits under "text".
        assertEquals("Done today", new JSONObject(r.param("content")).getString("text"));
    }

    @Test
    public void photosAreUploadedFirstAndSentWithTheirSizes() throws Exception {
        // This upload answer is not wrapped by ok(), but it has code 0 and the image URL as data.
        ApiServer.answer("/api/file/upload/img", "{\"code\":0,\"data\":\"http://img/p1.jpg\"}");
        ApiServer.answer("/api/punch", ok("{}"));
        ClockActivity a = clock();
        // A 1600x1200 bitmap gives the screen real dimensions to report in imageSizes.
        File png = photo();
        pick(a, png);
        a.findViewById(R.id.commit).performClick();
        assertTrue(until(a::isFinishing));
        // The upload request carries tk1, the token that login stored.
        assertEquals("tk1", ApiServer.last("/api/file/upload/img").headers.get("token"));
        JSONObject content = new JSONObject(ApiServer.last("/api/punch").param("content"));
        assertEquals("http://img/p1.jpg", content.getJSONArray("pictures").getString(0));
        // One picked photo gives exactly one URL and one size entry.
        assertEquals(1, content.getJSONArray("imageSizes").length());
    }

    @Test
    public void aFailedUploadStopsThePunch() throws Exception {
        // Code 5 marks the upload as failed.
        ApiServer.answer("/api/file/upload/img", "{\"code\":5,\"data\":\"\"}");
        ClockActivity a = clock();
        pick(a, photo());
        a.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> "上传图片失败".equals(toast())));
        assertFalse(a.isFinishing());
        // When the upload fails, no punch request may be sent at all.
        assertEquals(null, ApiServer.last("/api/punch"));
    }

    @Test
    public void anAlreadyPunchedAnswerClosesAsClockedAndOtherFailuresKeepTheScreen() {
        // Code 3 counts as already punched: the server message is toasted and the screen closes
        // with clocked=true, just as on success.
        ApiServer.answer("/api/punch", fail(3, "Already punched"));
        ClockActivity a = clock();
        a.findViewById(R.id.commit).performClick();
        assertTrue(until(a::isFinishing));
        assertEquals("Already punched", toast());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("clocked", false));

        // Any other code, here 7, shows the generic failure toast. The 600 ms run below gives a
        // delayed finish time to happen before the check.
        ApiServer.answer("/api/punch", fail(7, ""));
        ClockActivity b = clock();
        b.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> "打卡失败".equals(toast())));
        run(600);
        assertFalse(b.isFinishing());
    }

    private static File photo() throws Exception {
        File f = File.createTempFile("punch", ".png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888);
        // try-with-resources closes the stream, so the PNG is complete on disk before its path is
        // handed to the screen.
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Taps the add tile and answers the photo picker with one chosen file. */
    private static void pick(ClockActivity a, File f) {
        GridView grid = a.findViewById(R.id.clock_gridview);
        // Position 0 of the grid is expected to be the add tile that opens the photo picker.
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(a).getNextStartedActivity();
        ArrayList<String> selects = new ArrayList<>();
        selects.add(f.getAbsolutePath());
        // The picker returns the chosen paths as a string list under "selects".
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selects", selects));
    }
}
