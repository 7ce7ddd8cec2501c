/*
 * Checks the recent-groups list built from IM sessions and the server's group data. Two teams
 * receive messages, the list asks the server for those groups by team id, and each row shows the
 * name, unread count, last sender and last text. Tapping a row opens that team's chat for a
 * result.
 */
package com.welrovex.jdxk.group;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.fragment.RecentGroupFragment;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentGroupsTest extends AppTest {

    @Test
    public void myGroupsListWithSummaryAndUnreadAndOpenOne() {
        GroupChatTest.inGroupFifty();
        NimCloud.addTeam("7002", "Group sixty", "");
        NimCloud.addTeamMember("7002", "9", "Me");
        // Team 7001 gets two messages from account 2 and 7002 then gets one from account 3. That
        // makes 7002's session the newest, so it is expected first.
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "see you"), "2", "Mr Wu");
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7001", SessionTypeEnum.Team, "at nine"), "2", "Mr Wu");
        NimCloud.receiveMessage(MessageBuilder.createTextMessage("7002", SessionTypeEnum.Team, "hi all"), "3", "Ms Li");
        run(50);
        ApiServer.answer("/api/groups/mine", "{\"code\":0,\"data\":{\"list\":[{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"type\":2},"
                + "{\"id\":61,\"tid\":7002,\"name\":\"Group sixty\",\"type\":2}]}}");
        FragmentActivity host = GroupsTest.host(new RecentGroupFragment());
        ListView list = host.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2
                && GroupsTest.row(list, 0).contains("Group sixty")));
        // tids follow the same order, newest session first, joined by commas.
        assertEquals("7002,7001", ApiServer.last("/api/groups/mine").param("tids"));
        // The unread counts 1 and 2 match the number of messages each team received. The last text
        // is the latest message, so 7001 shows "at nine", not "see you".
        assertEquals(Arrays.asList("Group sixty", "1", "Ms Li", "hi all"), GroupsTest.row(list, 0).subList(0, 4));
        assertEquals(Arrays.asList("Group fifty", "2", "Mr Wu", "at nine"), GroupsTest.row(list, 1).subList(0, 4));
        int position = list.getHeaderViewsCount();
        // The view is null, so the click acts through the position and item id alone.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowActivity.IntentForResult chat = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GroupChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("7002", chat.intent.getStringExtra("tId"));
        // A fragment's startActivityForResult puts the fragment's index in the upper bits of the
        // request code, so masking with 0xffff recovers the 301 the fragment asked for.
        assertEquals(301, chat.requestCode & 0xffff);
    }
}
