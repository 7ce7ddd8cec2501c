/*
 * Exercises the group chat screen for team 7001: history and the teacher-only filter, copying
 * text, links, saving and sending images, recording voice, removal from the team, muting, emoji,
 * and the slide board. Its static helpers are shared with the blackboard and card tests.
 * inGroupFifty sets up the login and the IM team, chat answers the status path and starts the
 * screen, and find, listed and record inspect or drive it. Messages come in through
 * NimCloud.receiveMessage or handleMessages, and sent messages are read back from NimCloud's
 * record for the team.
 */
package com.welrovex.jdxk.group;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.photo.BigPptActivity;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.widget.SwitchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupChatTest extends AppTest {

    @Before
    public void loggedIn() {
        inGroupFifty();
    }

    /** Logged in as member 9 of the IM team 7001, "Group fifty". */
    static void inGroupFifty() {
        GroupsTest.login();
        NimCloud.reset();
        NimCloud.addTeam("7001", "Group fifty", "");
        // Member 9 is the logged-in account; the kick test removes this same id.
        NimCloud.addTeamMember("7001", "9", "Me");
    }

    /**
     * The status text is spliced into the data object right after teacherIds, so it must be empty
     * or begin with a comma, as every caller's argument does. Account 2 is both creator and sole
     * teacher.
     */
    static GroupChatActivity chat(String status) {
        ApiServer.answer("/api/groups/status", "{\"code\":0,\"data\":{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"creatorId\":2,"
                + "\"teacherIds\":[\"2\"]" + status + "}}");
        GroupChatActivity a = start(GroupChatActivity.class, new Intent().putExtra("tId", "7001"));
        TextView title = a.findViewById(R.id.title_text);
        // Only the start of the title is compared, so any text after the group name does not
        // matter.
        assertTrue(waitFor(() -> title.getText().toString().startsWith("Group fifty")));
        run(100);
        return a;
    }

    /** The teacher's chat with the tools panel opened by its "more" button. */
    static GroupChatActivity teacherTools(String status) {
        GroupChatActivity a = chat(status);
        // Opens the tools panel and then runs 700 ms before returning; the mute test relies on the
        // panel's switch being shown by then.
        a.findViewById(R.id.more_image).performClick();
        run(700);
        return a;
    }

    /** The visible view showing the text, or null. */
    static View find(View view, String text) {
        // An invisible view ends the search for its whole subtree, so its children are never
        // examined, even ones marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first in child index order and returns the first TextView whose full
        // text equals the argument exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The contents of the messages the chat list holds, in order. */
    static List<String> listed(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.listview)).getAdapter();
        List<String> out = new ArrayList<>();
        // Adapter items that are not IMMessage are skipped, so header rows and any other rows
        // never appear in the result.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IMMessage) {
                out.add(((IMMessage) adapter.getItem(i)).getContent());
            }
        }
        return out;
    }

    private static IMMessage last() {
        List<IMMessage> sent = NimCloud.getMessages("7001", SessionTypeEnum.Team);
        // Returns the newest message recorded for team 7001; with none recorded, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void historyLoadsAndTheTeacherOnlyFilterKeepsTheTeachers() {
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "from the teacher"), "2", "Mr Wu");
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "from a student"), "12", "Lily");
        run(50);
        GroupChatActivity a = chat(",\"type\":2");
        // The first argument prints the current list if the wait fails.
        assertTrue(listed(a).toString(), waitFor(() -> listed(a).equals(Arrays.asList("from the teacher", "from a student"))));
        // The filter reads 只看老师消息 ("only teacher messages") and switches to 查看所有消息 ("all
        // messages") while filtering. Account 2 counts as a teacher through teacherIds, so the
        // message from 12 is dropped.
        assertEquals("只看老师消息", ((TextView) a.findViewById(R.id.text_bt_filter_msg)).getText().toString());
        a.findViewById(R.id.text_bt_filter_msg).performClick();
        assertTrue(waitFor(() -> listed(a).equals(Arrays.asList("from the teacher"))));
        assertEquals("查看所有消息", ((TextView) a.findViewById(R.id.text_bt_filter_msg)).getText().toString());
        a.findViewById(R.id.text_bt_filter_msg).performClick();
        assertTrue(waitFor(() -> listed(a).size() == 2));
    }

    @Test
    public void anIncomingMessageShowsAndATextCanBeCopied() {
        GroupChatActivity a = chat(",\"type\":2");
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "copy me"), "2", "Mr Wu");
        assertTrue(waitFor(() -> find(a.getWindow().getDecorView(), "copy me") != null));
        find(a.getWindow().getDecorView(), "copy me").performLongClick();
        run(100);
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The long press opens a popup, and its 复制 ("copy") entry puts the bubble's text on the
        // clipboard.
        View copy = find(panel.getContentView(), "复制");
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aLinkInAMessageOpensTheWebPage() {
        GroupChatActivity a = chat(",\"type\":2");
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "see <a href=\"www.example.com\">here</a>"), "2", "Mr Wu");
        assertTrue(waitFor(() -> find(a.getWindow().getDecorView(), "see here") != null));
        TextView text = (TextView) find(a.getWindow().getDecorView(), "see here");
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Activity page = next(a);
        assertTrue(page instanceof WebActivity);
        assertEquals("http://www.example.com", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void aReceivedImageCanBeSavedToPictures() throws Exception {
        File picture = File.createTempFile("pic", ".png");
        // Writes a real 4 by 3 PNG, so the message carries an image file that can be read back
        // byte for byte.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        NimCloud.receiveMessage(MessageBuilder.createImageMessage("7001", SessionTypeEnum.Team, picture, "pic.png"), "2", "Mr Wu");
        run(50);
        GroupChatActivity a = chat(",\"type\":2");
        ListView list = a.findViewById(R.id.listview);
        assertTrue(waitFor(() -> listed(a).size() == 1));
        // Builds the view of the first message row, past the header rows, to reach its image.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.image).performLongClick();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // 保存图片 means "save picture".
        find(panel.getContentView(), "保存图片").performClick();
        // The copy is what the job keeps; the media store that indexes it afterwards can't decode pictures here.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file in the public Pictures directory, and its bytes match the received
        // picture.
        assertEquals(1, saved.length);
        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void sendImagesFromThePicker() throws Exception {
        GroupChatActivity a = chat(",\"type\":2");
        a.findViewById(R.id.photo_image).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        File one = File.createTempFile("pic", ".png");
        Files.write(one.toPath(), new byte[]{1, 2, 3});
        // The same path is selected twice, and the wait expects two messages, so duplicate entries
        // are not merged.
        ArrayList<String> selects = new ArrayList<>(Arrays.asList(one.getPath(), one.getPath()));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selects", selects));
        assertTrue(waitFor(() -> NimCloud.getMessages("7001", SessionTypeEnum.Team).size() == 2));
        assertEquals(MsgTypeEnum.image, last().getMsgType());
        // userType 2 matches the type 2 given in the status.
        assertEquals(2, last().getRemoteExtension().get("userType"));
    }

    /** Holds the record button for a second and a half and lets go on it. */
    static void record(GroupChatActivity a) {
        a.findViewById(R.id.image_show_input_panel).performClick();
        a.findViewById(R.id.change_to_record).performClick();
        run(100);
        View press = a.findViewById(R.id.press_record_text);
        // The arguments are downTime, eventTime, action, x, y, metaState: a press at point (1,1)
        // inside the record text.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(1500);
        int[] at = new int[2];
        press.getLocationOnScreen(at);
        // The release goes to the activity's onTouchEvent. Computing the centre from
        // getLocationOnScreen puts it inside the record text's bounds in screen coordinates, and
        // it comes 1500 ms after the down event.
        a.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, at[0] + press.getWidth() / 2f, at[1] + press.getHeight() / 2f, 0));
    }

    @Test
    public void recordAndSendAVoiceMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GroupChatActivity a = chat(",\"type\":2");
        record(a);
        assertTrue(waitFor(() -> NimCloud.getMessages("7001", SessionTypeEnum.Team).size() == 1));
        assertEquals(MsgTypeEnum.audio, last().getMsgType());
        // The 1500 ms hold in record is expected to give a duration of at least 1000 ms.
        assertTrue(((AudioAttachment) last().getAttachment()).getDuration() >= 1000);
    }

    @Test
    public void aRemovedMemberLeavesTheChat() {
        // Marks order key g_51 as paid, so the end of the test can see the kick clear it.
        PayManager.getInstance().setPayOrderKey("g_51");
        PayManager.getInstance().dispatchPayResult();
        GroupChatActivity a = chat(",\"type\":2");
        NimCloud.receiveNotification("7001", SessionTypeEnum.Team, "2",
                new MemberChangeAttachment(NotificationType.KickMember, new ArrayList<>(Arrays.asList("9"))));
        // 你已被移出群 means "you have been removed from the group".
        assertTrue(waitFor(() -> "你已被移出群".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(GroupsTest.until(a::isFinishing));
        assertFalse(PayManager.getInstance().isPaid("g_51"));
    }

    @Test
    public void anUnlistedNotificationOrATipInAReceivedBatchKeepsTheOtherMessages() {
        GroupChatActivity a = chat(",\"type\":2");
        IMMessage before = MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "before");
        IMMessage after = MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "after");
        before.setFromAccount("2");
        after.setFromAccount("2");
        // A PassTeamApply notification and a bare tip sit between two texts; only the two texts
        // may reach the list, in their order.
        IMMessage notice = new IMMessage("7001", SessionTypeEnum.Team, MsgTypeEnum.notification);
        notice.setAttachment(new MemberChangeAttachment(NotificationType.PassTeamApply, new ArrayList<>(Arrays.asList("12"))));
        // handleMessages is called directly so that all four messages arrive as one batch.
        a.handleMessages(Arrays.asList(before, notice, new IMMessage("7001", SessionTypeEnum.Team, MsgTypeEnum.tip), after));
        assertTrue(listed(a).toString(), waitFor(() -> listed(a).equals(Arrays.asList("before", "after"))));
    }

    @Test
    public void aStudentCannotSendWhileTheGroupIsMuted() {
        GroupChatActivity a = chat(",\"type\":2,\"disable\":1");
        ((EditText) a.findViewById(R.id.input_edit)).setText("let me talk");
        a.findViewById(R.id.send_text).performClick();
        run(100);
        // The toast says muting is on and only teachers and assistants may speak; nothing is sent
        // or listed, and the draft stays in the input.
        assertEquals("群组已开启禁言，只有老师和助教可发言", ShadowToast.getTextOfLatestToast());
        assertTrue(NimCloud.getMessages("7001", SessionTypeEnum.Team).isEmpty());
        assertFalse(texts(a).contains("let me talk"));
        assertEquals("let me talk", ((EditText) a.findViewById(R.id.input_edit)).getText().toString());
    }

    @Test
    public void sendAText() {
        GroupChatActivity a = chat(",\"type\":2");
        // The status request carries the team id taken from the tId extra.
        assertEquals("7001", ApiServer.last("/api/groups/status").param("tid"));
        // A student's view has no 开始上课 ("start class") button.
        assertNull(find(a.getWindow().getDecorView(), "开始上课"));
        ((EditText) a.findViewById(R.id.input_edit)).setText("hello group");
        a.findViewById(R.id.send_text).performClick();
        assertTrue(waitFor(() -> listed(a).contains("hello group")));
        assertEquals("hello group", last().getContent());
        assertEquals(2, last().getRemoteExtension().get("userType"));
        // The input is cleared once the text is sent.
        assertEquals("", ((EditText) a.findViewById(R.id.input_edit)).getText().toString());
    }

    @Test
    public void theMoreButtonOpensTheTeacherToolsAndTheMuteSwitchTakesATap() {
        ApiServer.answer("/api/groups/disable", "{\"code\":0}");
        GroupChatActivity a = teacherTools(",\"type\":0");
        SwitchView mute = a.findViewById(R.id.switch_gag_all);
        assertTrue(mute.isShown());
        // A down and an up at the same point, 10 ms apart, make a tap; the request then sends
        // disable=1.
        mute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        mute.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/disable") != null));
        assertEquals("1", ApiServer.last("/api/groups/disable").param("disable"));
    }

    @Test
    public void aStudentOpensASlideAtTheFirstTap() {
        ApiServer.answer("/api/group/class/getSlides", "{\"code\":0,\"data\":{\"groupId\":51,\"index\":0,"
                + "\"slides\":[{\"id\":1,\"type\":2,\"content\":\"Page one\"}]}}");
        GroupChatActivity a = chat(",\"type\":2,\"inClass\":1");
        assertTrue(waitFor(() -> find(a.findViewById(R.id.blackboard), "Page one") != null));
        find(a.findViewById(R.id.blackboard), "Page one").performClick();
        Intent big = shadowOf(a).getNextStartedActivity();
        // The first tap on the slide text opens BigPptActivity.
        assertEquals(BigPptActivity.class.getName(), big.getComponent().getClassName());
    }

    @Test
    public void anEmojiPickedFromThePanelIsSentWithItsKey() {
        GroupChatActivity a = chat(",\"type\":2");
        a.findViewById(R.id.emoj_image).performClick();
        run(300);
        ViewPager pager = a.findViewById(R.id.scrPlugin);
        GridView grid = (GridView) pager.getChildAt(0);
        // Clicks the first item of the first grid page in the emoji pager.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        EditText input = a.findViewById(R.id.input_edit);
        // The input holds the key text [微笑] ("smile"), drawn by exactly one ImageSpan, and the
        // sent message's content is that key text.
        assertEquals("[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        a.findViewById(R.id.send_text).performClick();
        assertTrue(waitFor(() -> listed(a).contains("[微笑]")));
    }
}
