/*
 * Checks ClockWebActivity, which loads the punch web page it is given and whose WebViewClient
 * takes over further site pages and jdxk links. The title's right text opens the user's own record
 * page, built from the group, the uid and the token stored by login. A GIFT link opens the album
 * chooser, and the chosen album is sent as a card into team 7001, using PunchStatsTest's setup.
 */
package com.welrovex.jdxk.social;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.punch.ClockWebActivity;
import com.welrovex.jdxk.bean.Gift;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C8: the punch web pages, their in-app links and the way to one's own record. */
public class PunchWebTest extends SocialTest {

    @Test
    public void theTimelineLeadsToMyRecordAndAGiftLinkToTheAlbumChooser() {
        login();
        String timeline = AppConfig.groupsShareUrl + "51/timeline";
        ClockWebActivity a = start(ClockWebActivity.class, intent(ClockWebActivity.class).putExtra("url", timeline)
                .putExtra("groupId", 51L).putExtra("title", "今日打卡").putExtra("type", 2).putExtra("tid", 7001L));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(timeline, shadowOf(web).getLastLoadedUrl());
        // A further timeline page is intercepted, so shouldOverrideUrlLoading returns true instead
        // of letting the view load it in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, timeline + "?day=2"));
        TextView right = a.findViewById(R.id.title_right);
        assertEquals("我的打卡记录", right.getText().toString());
        right.performClick();
        Intent mine = shadowOf(a).getNextStartedActivity();
        assertEquals(ClockWebActivity.class.getName(), mine.getComponent().getClassName());
        // The record URL is made of the share root, group 51, "profile", uid 9 and token tk1, all
        // from login.
        assertEquals(AppConfig.groupsShareUrl + "51/profile/9?token=tk1", mine.getStringExtra("url"));

        // On the same screen, a GIFT link opens the album chooser carrying the group id.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jdxk://punch?type=GIFT"));
        Intent gift = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(51L, gift.getLongExtra("groupId", 0));
    }

    @Test
    public void anInAppLinkWithoutATypeOpensTheHomeScreen() {
        login();
        ClockWebActivity a = start(ClockWebActivity.class, intent(ClockWebActivity.class).putExtra("url", AppConfig.groupsShareUrl + "51/timeline")
                .putExtra("groupId", 51L));
        WebView web = a.findViewById(R.id.webview);
        // A jdxk link with no type falls back to starting MainActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jdxk://home"));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGiftChosenFromThePageIsSentToTheGroup() {
        login();
        // login comes first, so both the API token and IM member 9 are in place.
        PunchStatsTest.inTheGroupsTeam();
        ClockWebActivity a = start(ClockWebActivity.class, intent(ClockWebActivity.class).putExtra("url", AppConfig.groupsShareUrl + "51/timeline")
                .putExtra("groupId", 51L).putExtra("type", 0).putExtra("tid", 7001L));
        WebView web = a.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jdxk://punch?type=GIFT"));
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The Gift is empty, so the card is checked by the album id 21 under "id" rather than by a
        // gift id.
        PunchStatsTest.chooseAlbum(a, pick, new Gift());
        assertTrue(until(() -> "发送成功".equals(toast())));
        List<IMMessage> sent = NimCloud.getMessages("7001", SessionTypeEnum.Team);
        // Exactly one message is expected, because the team was reset beforehand.
        assertEquals(1, sent.size());
        assertEquals(101, sent.get(0).getRemoteExtension().get("type"));
        assertEquals(21L, sent.get(0).getRemoteExtension().get("id"));
        assertEquals(2, sent.get(0).getRemoteExtension().get("count"));
    }
}
