/*
 * Checks the live recommendation page: with one category and one live answered, it must show a
 * recommend tab and a tab named after the category, request the live list for both tabs, and open
 * the live's detail with its group id when the row is tapped.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.AbsListView;

import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.LiveRecommendActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J15: recommended lives by category. */
public class LiveRecommendTest extends ContentTest {

    @Test
    public void livesHaveARecommendTabAndOneTabPerCategory() {
        ApiServer.answer("/api/live/categories", ok("{\"categories\":[{\"id\":1,\"code\":7,\"name\":\"Speaking\"}]}"));
        ApiServer.answer("/api/live/list", ok("{\"liveList\":[{\"groupId\":61,\"name\":\"Live talk\"}]}"));
        LiveRecommendActivity page = start(LiveRecommendActivity.class, intent(LiveRecommendActivity.class));
        assertTrue(shows(page, "推荐", "Speaking"));
        AbsListView list = listWith(page, "Live talk");
        // Both tabs use the same list endpoint, each with typeList 1; the all tab sends category 0
        // and the category tab sends the category's code 7, not its id 1.
        boolean sawAll = false;
        boolean sawSpeaking = false;
        for (ApiServer.Request r : ApiServer.requests()) {
            if (r.path.equals("/api/live/list")) {
                assertEquals("1", r.param("typeList"));
                sawAll |= "0".equals(r.param("category"));
                sawSpeaking |= "7".equals(r.param("category"));
            }
        }
        assertTrue(sawAll && sawSpeaking);
        tapRow(list, "Live talk");
        Intent live = started(page);
        assertEquals(LiveDetailActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(61L, live.getLongExtra("liveId", 0));
    }
}
