/*
 * Tests rewards in a group chat. A member of type 2 taps the reward button and reaches the reward
 * pay screen, which asks the reward endpoint with type 7 and the group id. A member of type 0 sees
 * the ranking view once its reply loads, and a custom team message whose remote extension has type
 * 209 makes the sender's name appear on the chat screen.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.view.View;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RewardTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupChatTest.inGroupFifty();
    }

    @Test
    public void aStudentRewardsTheTeacherThroughThePayScreen() {
        // The ",\"type\":2" fragment sets the member type for this chat screen.
        GroupChatActivity a = GroupChatTest.chat(",\"type\":2");
        a.findViewById(R.id.agc_iv_reward).performClick();
        Intent reward = shadowOf(a).getNextStartedActivity();
        assertEquals(RewardPayActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals(51L, reward.getLongExtra("id", 0));
        // The reward intent carries id 51 and rewardType 7. The pay screen sends these on as the
        // id and type params.
        assertEquals(7, reward.getIntExtra("rewardType", 0));
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":0,\"data\":{\"name\":\"Group fifty\",\"teacherName\":\"Mr Wu\"}}");
        RewardPayActivity pay = start(RewardPayActivity.class, reward);
        // The pay screen shows the teacher name from the reward reply, which is how the wait knows
        // the request has completed.
        assertTrue(waitFor(() -> texts(pay).contains("Mr Wu")));
        assertEquals("7", ApiServer.last("/api/student/order/reward/union").param("type"));
        assertEquals("51", ApiServer.last("/api/student/order/reward/union").param("id"));
    }

    @Test
    public void theTeacherSeesTheRankingAndANewReward() {
        ApiServer.answer("/api/groups/reward/ranking", "{\"code\":0,\"data\":{\"timestemp\":100,\"totalReward\":500,"
                + "\"ranking\":[{\"studentId\":12,\"name\":\"Lily\",\"reward\":500,\"time\":90}]}}");
        // The ranking reply is stubbed before the chat starts, so the screen's first ranking load
        // finds it.
        GroupChatActivity a = GroupChatTest.chat(",\"type\":0");
        View rank = a.findViewById(R.id.reward_rank_view);
        // The ranking view becomes visible only after the load, so the wait checks visibility, not
        // just the request.
        assertTrue(waitFor(() -> rank.getVisibility() == View.VISIBLE));
        assertEquals("51", ApiServer.last("/api/groups/reward/ranking").param("groupId"));
        // A custom message with a null attachment, whose data travels in the remote extension map:
        // type 209, reward 200, timestamp 200 and the sender's accid, name and icon.
        IMMessage gift = MessageBuilder.createCustomMessage("7001", SessionTypeEnum.Team, null);
        Map<String, Object> map = new HashMap<>();
        map.put("type", 209);
        map.put("reward", 200);
        map.put("timestamp", 200L);
        map.put("accid", "13");
        map.put("name", "Tom");
        map.put("icon", "");
        gift.setRemoteExtension(map);
        NimCloud.receiveMessage(gift, "13", "Tom");
        // texts covers the whole screen, so this shows Tom's name is drawn somewhere once the
        // message from account 13 arrives.
        assertTrue(waitFor(() -> texts(a).contains("Tom")));
    }
}
