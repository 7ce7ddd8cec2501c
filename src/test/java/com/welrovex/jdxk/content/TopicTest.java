/*
 * Drives the topic screen against canned ApiServer answers for its info and album paths, then
 * checks what the screen shows, which parameters it sent, and where a tapped album leads. The two
 * failure tests check that an error message from either request reaches the page's tip.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J3: a topic page. */
public class TopicTest extends ContentTest {

    @Test
    public void topicShowsInfoAndAlbumsAndOpensAnAlbum() {
        ApiServer.answer("/api/project/info", ok("{\"project\":{\"title\":\"Spring topic\",\"description\":\"About spring\"}}"));
        ApiServer.answer("/api/project/albums", ok("{\"albums\":[{\"id\":31,\"name\":\"Album one\"},{\"id\":32,\"name\":\"Album two\"}]}"));
        // The topic id goes in as a long extra and comes back as the "id" query parameter "7" on
        // the info request.
        TopicActivity topic = start(TopicActivity.class, intent(TopicActivity.class).putExtra("topicId", 7L));
        assertTrue(shows(topic, "Spring topic", "About spring", "Album one", "Album two"));
        assertEquals("7", ApiServer.last("/api/project/info").param("id"));
        assertEquals("1", firstRequest("/api/project/albums").param("pageNo"));
        ListView list = topic.findViewById(R.id.listview);
        // Position 2 opens album 32, the second album, so one list row sits ahead of the albums.
        list.performItemClick(null, 2, 1);
        Intent album = started(topic);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(32L, album.getLongExtra("albumId", 0));
    }

    @Test
    public void failedTopicInfoShowsItsMessage() {
        ApiServer.answer("/api/project/info", fail(3, "no such topic"));
        // Albums get an empty list, which leaves the info failure as the only error this test sets
        // up.
        ApiServer.answer("/api/project/albums", ok("{\"albums\":[]}"));
        TopicActivity topic = start(TopicActivity.class, intent(TopicActivity.class).putExtra("topicId", 7L));
        assertTrue(waitFor(() -> "no such topic".equals(tip(topic))));
    }

    @Test
    public void failedAlbumsShowTheirMessage() {
        ApiServer.answer("/api/project/info", ok("{\"project\":{\"title\":\"Spring topic\"}}"));
        ApiServer.answer("/api/project/albums", fail(3, "albums closed"));
        TopicActivity topic = start(TopicActivity.class, intent(TopicActivity.class).putExtra("topicId", 7L));
        assertTrue(waitFor(() -> "albums closed".equals(tip(topic))));
    }
}
