/*
 * A Robolectric test of sharing an album, described only by intent extras, into a group the user
 * picks from their own groups. It logs in, resets NimCloud, and adds team 7006 with the user as a
 * member. The user's groups list is answered with group 60 on that team. The test then taps the
 * row and confirms in the dialog. Finally it checks the custom card sent to team 7006, the toast,
 * and that the screen closes.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.widget.ListView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.SelectGroupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShareToGroupTest extends AppTest {

    @Test
    public void shareAnAlbumAsACardIntoOneOfMyGroups() {
        GroupsTest.login();
        // The reset clears earlier teams and messages, so the later check for exactly one message
        // on 7006 counts only this share.
        NimCloud.reset();
        NimCloud.addTeam("7006", "Group sixty", "");
        NimCloud.addTeamMember("7006", "9", "Me");
        // tid 7006 ties the listed group to the team set up above. mine.type is 1, and the card's
        // userType is expected to be 1 as well.
        ApiServer.answer("/api/groups/all/mine", "{\"code\":0,\"data\":{\"data\":[{\"id\":60,\"tid\":7006,\"name\":\"Group sixty\","
                + "\"mine\":{\"type\":1}}]}}");
        // The extras are all the screen gets about the album: type 1, id 33, avatar, name and
        // teacher name. The teacher name is expected back in the card as desc.
        Intent intent = new Intent().putExtra("type", 1).putExtra("id", 33L).putExtra("avatar", "http://img/a.png")
                .putExtra("name", "Album thirty-three").putExtra("teacherName", "Ms Li");
        SelectGroupActivity a = start(SelectGroupActivity.class, intent);
        ListView list = a.findViewById(R.id.listview);
        // A count of exactly 1 means the list has no header or footer views, which is why the row
        // is clicked at position 0.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && GroupsTest.row(list, 0).contains("Group sixty")));
        list.performItemClick(null, 0, 0);
        // Picking a group opens a dialog. The card is sent only when its send button is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        assertTrue(waitFor(() -> NimCloud.getMessages("7006", SessionTypeEnum.Team).size() == 1));
        IMMessage card = NimCloud.getMessages("7006", SessionTypeEnum.Team).get(0);
        assertEquals(103, card.getRemoteExtension().get("type"));
        assertEquals(33L, card.getRemoteExtension().get("id"));
        assertEquals("Album thirty-three", card.getRemoteExtension().get("name"));
        assertEquals("Ms Li", card.getRemoteExtension().get("desc"));
        assertEquals(1, card.getRemoteExtension().get("userType"));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(GroupsTest.until(a::isFinishing));
    }
}
