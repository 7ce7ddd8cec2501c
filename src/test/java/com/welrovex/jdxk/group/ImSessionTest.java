/*
 * Tests the IM side of the app. It covers logging into the NIM SDK once the app login and student
 * info are saved, storing a chat anchor for a team's last message, and handling a kick-out by
 * showing a dialog that logs out and opens the login screen. Before each test the IM manager's
 * observers are registered. NimCloud calls set up teams, members and incoming messages, and change
 * the connection status.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.database.Cursor;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupInboxActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.db.GroupAnchorDao;
import com.welrovex.jdxk.manager.ImLoginManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImSessionTest extends AppTest {

    /**
     * Reads every row of the anchor table as "uid/tid/messageId" and closes the cursor afterwards,
     * so callers can check an anchor by exact match.
     */
    private static List<String> anchors() {
        List<String> out = new ArrayList<>();
        Cursor cursor = new GroupAnchorDao().queryAll();
        while (cursor.moveToNext()) {
            out.add(cursor.getLong(cursor.getColumnIndex("uid")) + "/" + cursor.getString(cursor.getColumnIndex("tid")) + "/"
                    + cursor.getString(cursor.getColumnIndex("messageId")));
        }
        cursor.close();
        return out;
    }

    /** The IM manager with its observers, as the Application sets it up at its start. */
    @Before
    public void imManager() {
        ImLoginManager.getInstance(RuntimeEnvironment.getApplication()).registerObservers();
    }

    @Test
    public void loginToTheImAndKeepTheChatAnchors() {
        // The team, the membership and a message from account 2 are all set up before the app
        // login. run(50) lets delivery settle, so the message is already there when the IM logs
        // in.
        NimCloud.reset();
        NimCloud.addTeam("7001", "Group fifty", "");
        NimCloud.addTeamMember("7001", "9", "Me");
        IMMessage last = MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "welcome");
        NimCloud.receiveMessage(last, "2", "Mr Wu");
        run(50);
        GroupsTest.login();
        Student student = new Student();
        student.nick = "Me";
        // Saving student info with true, after login(), is what leads to the IM login here. The IM
        // account then equals uid 9 from login.
        AppConfig.getInstance().saveStudentInfo(student, true);
        assertTrue(waitFor(() -> NIMClient.getStatus() == StatusCode.LOGINED));
        assertEquals("9", NimCloud.getAccount());
        // The expected anchor pairs uid 9, team 7001 and the uuid of the last message received.
        assertTrue(waitFor(() -> anchors().contains("9/7001/" + last.getUuid())));
    }

    @Test
    public void signedInElsewhereShowsTheKickOutAndSendsToLogin() {
        GroupsTest.login();
        AppConfig.getInstance().saveStudentInfo(new Student(), true);
        assertTrue(waitFor(() -> NIMClient.getStatus() == StatusCode.LOGINED));
        GroupInboxActivity screen = start(GroupInboxActivity.class, new Intent().putExtra("groupId", 51L));
        ((ShadowViewRootImpl) Shadow.extract(screen.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        NimCloud.changeStatus(StatusCode.KICKOUT);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // After the sure button, run(600) lets delayed steps finish. Then both the app login and
        // the IM session are gone, and the login screen is opened with kickout=true.
        run(600);
        assertFalse(AppConfig.getInstance().isLoggedIn());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginFirstActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("kickout", false));
    }
}
