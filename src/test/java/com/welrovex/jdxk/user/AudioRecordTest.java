/*
 * Tests hold-to-talk recording on AudioRecordActivity dressed in the group chat layout. Pressing
 * the button starts recording and shows the recording view; releasing over the button keeps a take
 * in the record folder of the IM storage, while releasing elsewhere drops it. The kept take is
 * then passed to saveRecordMedia with JdxkService bound. That call is expected to upload the
 * audio, post it with the group and slide ids, and mark the newest local row for the group as
 * uploaded.
 */
package com.welrovex.jdxk.user;

import android.Manifest;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.AudioRecordActivity;
import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.service.JdxkService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioRecordTest extends UserTest {

    /** The record screen as the group chat sets it up: the chat layout with its hold-to-talk button. */
    private static AudioRecordActivity chatScreen() {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordActivity screen = open(AudioRecordActivity.class);
        // The chat layout replaces the screen's own, so initRecordViews finds the chat's voice
        // views.
        screen.setContentView(R.layout.activity_group_chat);
        // The group chat's voice input, as it shows once the user opens the input panel and picks voice.
        screen.findViewById(R.id.layout_input_panel).setVisibility(View.VISIBLE);
        screen.findViewById(R.id.press_record_text).setVisibility(View.VISIBLE);
        // This runs after the panel and button are made visible, matching how the chat shows voice
        // input.
        screen.initRecordViews();
        run(100);
        return screen;
    }

    private static MotionEvent touch(int action, View on) {
        int[] at = new int[2];
        on.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The centre of the view in screen coordinates, so an up event built from it lands over
        // the button.
        return MotionEvent.obtain(now, now, action, at[0] + on.getWidth() / 2f, at[1] + on.getHeight() / 2f, 0);
    }

    @Test
    public void heldRecordingIsKeptStoredAndUploaded() throws Exception {
        AudioRecordActivity screen = chatScreen();
        View press = screen.findViewById(R.id.press_record_text);
        press.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, press));
        assertTrue(screen.recording);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recording_view).getVisibility());
        // Two seconds of looper time let the recorder write a non-empty take.
        run(2000);
        // The up event goes to the activity rather than the button, so the activity decides
        // between keeping and dropping by where the release happens.
        screen.onTouchEvent(touch(MotionEvent.ACTION_UP, press));
        run(100);
        assertFalse(screen.recording);
        assertEquals(View.GONE, screen.findViewById(R.id.recording_view).getVisibility());
        File[] takes = new File(com.netease.nimlib.sdk.NimCloud.storageDir(), "record").listFiles();
        assertTrue(takes != null && takes.length > 0 && takes[0].length() > 0);

        // In class, the group chat's hook stores the take for the blackboard page and uploads it.
        ApiServer.answer("/api/file/upload/audio", "{\"code\":0,\"data\":\"http://audio/a.aac\"}");
        ApiServer.answer("/api/group/class/postVoices", "{\"code\":0}");
        // Registering the created service makes any bind to JdxkService connect to this instance.
        JdxkService service = Robolectric.buildService(JdxkService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), JdxkService.class), service.onBind(null));
        screen.userId = 42;
        // Going by the checks below, 9 ends up as groupTID and 3 as the slideId of the posted
        // voice.
        screen.saveRecordMedia(takes[0].getPath(), 2, 9, 3);
        assertTrue(answered("/api/group/class/postVoices"));
        // The audio upload must carry the token tok-1.
        assertEquals("tok-1", ApiServer.last("/api/file/upload/audio").headers.get("token"));
        org.json.JSONObject voices = new org.json.JSONObject(ApiServer.last("/api/group/class/postVoices").body);
        assertEquals(9, voices.getLong("groupTID"));
        assertEquals("http://audio/a.aac", voices.getJSONArray("voices").getJSONObject(0).getString("url"));
        assertEquals(3, voices.getJSONArray("voices").getJSONObject(0).getLong("slideId"));
        // The newest stored row for group 9 must reach upload_state 2.
        assertTrue(until(() -> uploadState(9) == 2));
    }

    private static int uploadState(long groupId) {
        try (Cursor c = new AudioDao(RuntimeEnvironment.getApplication()).queryByGroup(groupId)) {
            // Returns -1 when the group has no stored rows.
            return c.moveToLast() ? c.getInt(c.getColumnIndex("upload_state")) : -1;
        }
    }

    @Test
    public void recordingReleasedOutsideTheButtonIsDropped() {
        AudioRecordActivity screen = chatScreen();
        View press = screen.findViewById(R.id.press_record_text);
        File dir = new File(com.netease.nimlib.sdk.NimCloud.storageDir(), "record");
        // Files are counted before recording, since earlier tests may have left takes in the
        // folder.
        int before = dir.exists() ? dir.listFiles().length : 0;
        press.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, press));
        assertTrue(screen.recording);
        run(2000);
        long now = SystemClock.uptimeMillis();
        // Releasing at (1,1) lands far from the centred button, so the take must not add a file.
        screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run(100);
        assertFalse(screen.recording);
        assertEquals(before, dir.listFiles().length);
    }
}
