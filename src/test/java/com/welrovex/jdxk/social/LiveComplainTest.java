/*
 * Opens the complaint screen for live 61 with two preset reasons and checks what a commit sends to
 * /api/feedback. complain() passes a detail bean with only groupId set and waits until the reasons
 * list shows Spam, so each test starts with the list filled. A commit needs a chosen reason or
 * typed text, and only a successful send finishes the screen.
 */
package com.welrovex.jdxk.social;

import android.widget.EditText;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveComplainActivity;
import com.welrovex.jdxk.net.data.GetLiveDetailData;

import org.junit.Before;
import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D8: complaining about a live: a preset reason or typed text is required. */
public class LiveComplainTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
        // The list answered here is what the reasons list shows, in order, so Spam is row 1.
        ApiServer.answer("/api/feedback/complaint", ok("{\"list\":[\"Bad audio\",\"Spam\"]}"));
    }

    private static LiveComplainActivity complain() {
        GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean live = new GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean();
        live.groupId = 61;
        LiveComplainActivity a = start(LiveComplainActivity.class, intent(LiveComplainActivity.class).putExtra("liveListBean", live));
        assertTrue(waitFor(() -> rows((ListView) a.findViewById(R.id.alc_clv_list)).contains("Spam")));
        return a;
    }

    @Test
    public void aPresetReasonIsSentAgainstTheLive() {
        LiveComplainActivity a = complain();
        ListView reasons = a.findViewById(R.id.alc_clv_list);
        // No view holds the focus on a touch screen: tapping a reason must not need one.
        reasons.performItemClick(row(reasons, 1), 1, 1);
        ApiServer.answer("/api/feedback", ok("{}"));
        a.findViewById(R.id.alc_tv_commit).performClick();
        assertTrue(until(a::isFinishing));
        assertEquals("提交成功", toast());
        ApiServer.Request r = ApiServer.last("/api/feedback");
        // Type 2 and objId 61 tie the complaint to the live; the chosen reason goes as msg, and
        // with no contact typed, contact is sent as an empty string.
        assertEquals("2", r.param("type"));
        assertEquals("61", r.param("objId"));
        assertEquals("Spam", r.param("msg"));
        assertEquals("", r.param("contact"));
    }

    @Test
    public void nothingChosenIsRefusedAndAFailedSendSaysSo() {
        LiveComplainActivity a = complain();
        a.findViewById(R.id.alc_tv_commit).performClick();
        assertTrue(waitFor(() -> "请填写投诉信息".equals(toast())));
        // With nothing chosen no request is made; after typing text, a failing answer shows a
        // toast and keeps the screen open, and the typed text was sent as msg.
        assertEquals(null, ApiServer.last("/api/feedback"));
        ((EditText) a.findViewById(R.id.alc_et_complaint)).setText("Too loud");
        ApiServer.answer("/api/feedback", fail(9, ""));
        a.findViewById(R.id.alc_tv_commit).performClick();
        assertTrue(waitFor(() -> "提交失败".equals(toast())));
        assertEquals("Too loud", ApiServer.last("/api/feedback").param("msg"));
        assertFalse(a.isFinishing());
    }
}
