/*
 * Starts CategoryCourseActivity for category 3 and checks the album requests it sends: the first
 * has lastId 0 and an empty labelList, and tapping a label repeats the request with that label's
 * id. The second test fails the category tree once and checks that the refresh view then loads
 * both the tree and the albums.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: a category with its label filters and paging. */
public class CategoryTest extends ContentTest {

    @Test
    public void categoryListsAlbumsFiltersByLabelAndOpensAnAlbum() {
        ApiServer.answer("/api/category/tree", ok("{\"categories\":[{\"id\":3,\"name\":\"English\",\"children\":[{\"id\":31,\"name\":\"Grammar\",\"parentId\":3}]}]}"));
        // Two albums and one attribute, Level: label 11 (Beginner) is the one tapped, and label 0
        // is All levels.
        ApiServer.answer("/api/category/album", ok("{\"category\":{\"id\":3,\"albums\":[{\"id\":81,\"name\":\"Nouns\",\"orderId\":5,\"pvid\":\"pv1\"},"
                + "{\"id\":82,\"name\":\"Adverbs\",\"orderId\":6}]},\"attrVoList\":[{\"id\":1,\"name\":\"Level\","
                + "\"labels\":[{\"id\":0,\"name\":\"All levels\"},{\"id\":11,\"name\":\"Beginner\"}]}]}"));
        CategoryCourseActivity page = start(CategoryCourseActivity.class, intent(CategoryCourseActivity.class)
                .putExtra("categoryId", 3L).putExtra("name", "English"));
        assertTrue(shows(page, "Nouns", "Adverbs", "Beginner"));
        // firstRequest is used because later requests to this path may be further pages or
        // filtered reloads.
        assertEquals("3", firstRequest("/api/category/album").param("categoryId"));
        assertEquals("0", firstRequest("/api/category/album").param("lastId"));
        assertEquals("", firstRequest("/api/category/album").param("labelList"));

        find(page, "Beginner").performClick();
        // The tapped label's id appears in labelList as [11].
        assertTrue(waitFor(() -> "[11]".equals(ApiServer.last("/api/category/album").param("labelList"))));

        ListView list = page.findViewById(R.id.listview);
        // Position 3 opens album 81, the first album in the answer, so three positions come before
        // the albums in this list.
        list.performItemClick(null, 3, 0);
        Intent album = started(page);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(81L, album.getLongExtra("albumId", 0));
        // The album's pvid is passed on to the album page.
        assertEquals("pv1", album.getStringExtra("pvid"));
    }

    @Test
    public void failedCategoryTreeOffersARetry() {
        ApiServer.answer("/api/category/tree", fail(5, "busy"));
        CategoryCourseActivity page = start(CategoryCourseActivity.class, intent(CategoryCourseActivity.class).putExtra("categoryId", 3L));
        // refresh shows after the failed tree load, while the retry tap goes to refresh_layout.
        assertTrue(waitFor(() -> page.findViewById(R.id.refresh).isShown()));
        ApiServer.answer("/api/category/tree", ok("{\"categories\":[{\"id\":3,\"name\":\"English\"}]}"));
        ApiServer.answer("/api/category/album", ok("{\"category\":{\"id\":3,\"albums\":[{\"id\":81,\"name\":\"Nouns\",\"orderId\":5}]}}"));
        page.findViewById(R.id.refresh_layout).performClick();
        assertTrue(shows(page, "Nouns"));
    }
}
