/*
 * Opens the live chat room with the server's room description and the IM both answered, then
 * checks who may talk and what reaches the room. inLiveIm() logs in to the app and to the IM as
 * member 9, and room() answers /api/live/address with a room whose creator, mute flag, message
 * source and start time each test picks. A creator of 9 makes the user the teacher; 2 makes them a
 * student. IM results come back through callback futures, which result() settles by idling the
 * main looper, so sent() and online() read the room's history and member count in line.
 */
package com.welrovex.jdxk.social;

import android.widget.EditText;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.live.LiveChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D4: entering a live room and chatting; the rules for students before the start and while muted. */
public class LiveChatTest extends SocialTest {

    @Before
    public void loggedIn() {
        inLiveIm();
    }

    /** Logged in to the app and the IM as member 9, with no slides and an empty reward ranking. */
    static void inLiveIm() {
        // The IM is reset, then logged in as member 9, and its status is awaited so the IM is
        // logged in before any room opens.
        login();
        NimCloud.reset();
        NimCloud.login(new LoginInfo("9", "tk1"));
        assertTrue(until(() -> NimCloud.getStatus() == StatusCode.LOGINED));
        ApiServer.answer("/api/group/class/getSlides", ok("{}"));
        ApiServer.answer("/api/live/reward/ranking", ok("{\"ranking\":[]}"));
    }

    /** Opens live 61 (chat room 8801) as the server describes it; startIn is from now, in ms. */
    static LiveChatActivity room(long creator, int isMute, int pullFromServer, long startIn) {
        // All times are built from one now: with startIn -60_000 the live began a minute ago, and
        // it ends 3,600,000 ms (one hour) after its start.
        long now = System.currentTimeMillis();
        ApiServer.answer("/api/live/address", ok("{\"roomid\":8801,\"creator\":" + creator + ",\"assistant\":[],\"isMute\":" + isMute
                + ",\"pullMsgFromServer\":" + pullFromServer + ",\"startTime\":" + (now + startIn) + ",\"endTime\":" + (now + startIn + 3600_000L)
                + ",\"currentSystemTime\":" + now + ",\"status\":1}"));
        LiveChatActivity a = start(LiveChatActivity.class, intent(LiveChatActivity.class).putExtra("roomId", 61L));
        // The room is opened as roomId 61, which reaches the server as groupId 61; the 300 ms run
        // follows so the reply has been handled before the test goes on.
        assertTrue(waitFor(() -> ApiServer.last("/api/live/address") != null));
        assertEquals("61", ApiServer.last("/api/live/address").param("groupId"));
        run(300);
        return a;
    }

    /** What the IM stand-in answers (its callbacks come on the main looper). */
    @SuppressWarnings("unchecked")
    static <T> T result(com.netease.nimlib.sdk.InvocationFuture<T> future) {
        // A one-slot array lets the anonymous callback store the value; a failure or exception
        // leaves it null, so callers get null rather than an error.
        Object[] box = new Object[1];
        future.setCallback(new com.netease.nimlib.sdk.RequestCallback<T>() {
            @Override
            public void onSuccess(T value) {
                box[0] = value;
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable e) {
            }
        });
        // Idling the main looper runs the callback before the box is read; without it the result
        // would still be null.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return (T) box[0];
    }

    private static List<ChatRoomMessage> sent() {
        // The room's history from index 0, up to 100 messages, is what the test counts as sent.
        return result(NimCloud.roomHistory("8801", 0, 100));
    }

    private static int online() {
        return result(NimCloud.fetchRoomInfo("8801")).getOnlineUserCount();
    }

    private static void say(LiveChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.input_edit)).setText(text);
        a.findViewById(R.id.send_text).performClick();
    }

    @Test
    public void theTeacherEntersTheRoomAndTalks() {
        // Creator 9 is the logged-in member, so this user is the teacher, whose messages carry
        // userType 0; a sent text also empties the input box.
        LiveChatActivity a = room(9, 0, 0, -60_000L);
        assertTrue(until(() -> online() == 1));
        say(a, "Hello class");
        assertTrue(until(() -> sent().size() == 1));
        assertEquals("Hello class", sent().get(0).getContent());
        assertEquals(0, sent().get(0).getRemoteExtension().get("userType"));
        assertEquals("", ((EditText) a.findViewById(R.id.input_edit)).getText().toString());
    }

    @Test
    public void theTeacherSendsAPhoto() throws Exception {
        LiveChatActivity a = room(9, 0, 0, -60_000L);
        assertTrue(until(() -> online() == 1));
        // The photo picker's result is delivered by hand with a three-byte temp file listed under
        // selects, after which the room must hold one image message.
        a.findViewById(R.id.photo_image).performClick();
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        java.io.File photo = java.io.File.createTempFile("live", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        java.util.ArrayList<String> selects = new java.util.ArrayList<>();
        selects.add(photo.getAbsolutePath());
        org.robolectric.Shadows.shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().putStringArrayListExtra("selects", selects));
        assertTrue(until(() -> sent().size() == 1));
        assertEquals(com.netease.nimlib.sdk.msg.constant.MsgTypeEnum.image, sent().get(0).getMsgType());
    }

    @Test
    public void aStudentCannotTalkWhileAllAreMuted() {
        // isMute 1 with creator 2 makes this user a muted student: the send is refused with a
        // toast and, 300 ms later, the room is still empty.
        LiveChatActivity a = room(2, 1, 0, -60_000L);
        assertTrue(until(() -> online() == 1));
        say(a, "Can I ask?");
        assertEquals("直播课已开启禁言，只有老师和助教可发言", toast());
        run(300);
        assertTrue(sent().isEmpty());

        // Reward and the info icon still work while muted; reward gets id 61 and rewardType 6, and
        // the info screen gets live 61, chat room 8801 and memberType 2.
        a.findViewById(R.id.layout_bt_reward).performClick();
        android.content.Intent reward = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.pay.RewardPayActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals(61L, reward.getLongExtra("id", 0));
        assertEquals(6, reward.getIntExtra("rewardType", 0));
        a.findViewById(R.id.image_ppt_right_icon).performClick();
        android.content.Intent info = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.live.LiveMessageActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(61L, info.getLongExtra("roomId", 0));
        assertEquals(8801L, info.getLongExtra("tid", 0));
        assertEquals(2, info.getIntExtra("memberType", -1));
    }

    @Test
    public void aStudentChoosesTheLatestMessagesAndSeesTheTeachersHistory() {
        // The teacher's message is in the room before the student enters; tapping text_cancle in
        // the dialog that asks which messages to show takes the latest, and the teacher's text
        // then appears in the chat list.
        NimCloud.receiveMessage(com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder.createChatRoomTextMessage("8801", "Welcome all"), "2", "Mr Wu");
        LiveChatActivity a = room(2, 0, 0, -60_000L);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.text_cancle).performClick();
        android.widget.ListView chat = a.findViewById(R.id.listview);
        assertTrue(until(() -> has(rows(chat), "Welcome all")));
    }

    @Test
    public void aStudentIsTurnedAwayMoreThanTenMinutesBeforeTheStart() {
        // A start 20 minutes away is outside the ten-minute entry window, so the screen finishes
        // and says so in a toast.
        LiveChatActivity a = room(2, 0, 0, 20 * 60_000L);
        assertTrue(until(a::isFinishing));
        assertEquals("直播开始前10分钟可进入直播课", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRoomWhoseServerHasNoMessageListShowsNoLoadFailure() {
        // pullMsgFromServer 1 makes the room load from /api/live/msg; an answer with no
        // messageList must not bring up the load-failure text.
        ApiServer.answer("/api/live/msg", ok("{}"));
        LiveChatActivity a = room(9, 0, 1, -60_000L);
        assertTrue(until(() -> ApiServer.last("/api/live/msg") != null));
        run(300);
        assertFalse(shown(a).contains(a.getString(R.string.load_fail)));
    }

    @Test
    public void aRoomWhoseServerKeepsTheMessagesLoadsThemFromIt() {
        ApiServer.answer("/api/live/msg", ok("{\"messageList\":[]}"));
        room(9, 0, 1, -60_000L);
        assertTrue(until(() -> ApiServer.last("/api/live/msg") != null));
        ApiServer.Request r = ApiServer.last("/api/live/msg");
        // The message request names the live by groupId 61 and asks for 100 messages.
        assertEquals("61", r.param("groupId"));
        assertEquals("100", r.param("count"));
    }
}
