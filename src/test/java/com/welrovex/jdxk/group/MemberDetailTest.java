/*
 * Tests the member detail screen. Each test is logged in and has the reply for member 90 stubbed,
 * and member opens the screen with a given viewer type and checks the loaded name and punch total.
 * Viewer type 0 removes through a dialog that sends forever=false. Type 2 gets no remove button.
 * Type 1 confirms through another button that sends forever=true, and a failure with an empty msg
 * shows a fixed failure toast.
 */
package com.welrovex.jdxk.group;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.MemberDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MemberDetailTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupsTest.login();
        ApiServer.answer("/api/groups/member", "{\"code\":0,\"data\":{\"id\":90,\"userId\":12,\"type\":2,\"realname\":\"Lily Chen\","
                + "\"nickname\":\"Lily\",\"punchTotalCount\":5,\"punchContinuousCount\":2,\"recent\":[]}}");
    }

    private static MemberDetailActivity member(int viewerType) {
        // The viewer's own type goes in the "type" extra, and memberId 90 must reach the request.
        // punchTotalCount 5 from the reply is shown as "总共打卡:5".
        Intent intent = new Intent().putExtra("memberId", 90L).putExtra("type", viewerType).putExtra("groupId", 51L).putExtra("userId", 12L);
        MemberDetailActivity a = start(MemberDetailActivity.class, intent);
        assertTrue(waitFor(() -> texts(a).contains("Lily Chen")));
        assertEquals("90", ApiServer.last("/api/groups/member").param("memberId"));
        assertTrue(texts(a).contains("总共打卡:5"));
        return a;
    }

    @Test
    public void aTeacherRemovesAStudent() {
        ApiServer.answer("/api/groups/remove", "{\"code\":0}");
        MemberDetailActivity a = member(0);
        a.findViewById(R.id.text_remove_member).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/remove") != null));
        assertEquals("90", ApiServer.last("/api/groups/remove").param("memberId"));
        assertEquals("false", ApiServer.last("/api/groups/remove").param("forever"));
        // until lets the screen's delayed finish run. The success toast is checked after that.
        assertTrue(GroupsTest.until(a::isFinishing));
        assertEquals("移除成员成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStudentSeesNoRemoveButtonAndAFailedRemovalSaysWhy() {
        assertEquals(View.GONE, member(2).findViewById(R.id.text_remove_member).getVisibility());
        // Code 3 with an empty msg. The toast expected below is the fixed text "移除成员失败", not the
        // empty server message.
        ApiServer.answer("/api/groups/remove", "{\"code\":3,\"msg\":\"\"}");
        MemberDetailActivity a = member(1);
        a.findViewById(R.id.text_remove_member).performClick();
        // Type 1 confirms through tv_confirm_complete, not the tv_confirm button that type 0 uses.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_complete).performClick();
        assertTrue(waitFor(() -> "移除成员失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("true", ApiServer.last("/api/groups/remove").param("forever"));
    }
}
