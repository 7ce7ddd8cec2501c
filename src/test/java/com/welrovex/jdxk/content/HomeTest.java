/*
 * Tests the home feed of MainActivity and its category page, using stub answers for the index,
 * category tree and teacher endpoints. The home helpers store the interests ["3","5"] under
 * last_login and register those answers before MainActivity starts, so the first requests already
 * see them. Each test then finds rows by their text, taps them and checks the Intent that follows,
 * or checks a request's parameters. Two recursive view searches find click targets that are not
 * list rows: the banner image inside the cycle pager fragment and the clickable ancestor of a
 * category label.
 */
package com.welrovex.jdxk.content;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.QCodeCaptureActivity;
import com.welrovex.jdxk.activity.SearchActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.manager.CategoryCache;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the home feed (MainActivity tab 0) with its banners, category grid, album rows and header buttons. */
public class HomeTest extends ContentTest {

    /**
     * One banner (id 4, type 5, target "301"), two grid categories (10 Junior, 20 Senior) and one
     * ad module in category 10 holding album 111 with orderId 9.
     */
    private static final String INDEX = ok("{\"banners\":[{\"id\":4,\"title\":\"Spring\",\"pic\":\"\",\"type\":5,\"target\":\"301\"}],"
            + "\"categories\":[{\"id\":10,\"name\":\"Junior\"},{\"id\":20,\"name\":\"Senior\"}],\"lives\":[],\"dailyFrees\":[],"
            + "\"adModules\":[{\"category\":{\"id\":10,\"name\":\"Junior maths\"},\"singleAdList\":[],\"doubleAdList\":[],\"sortedAdIdList\":[],"
            + "\"pubAlbumList\":[{\"id\":111,\"name\":\"Home album\",\"orderId\":9,\"author\":\"Mr Ma\"}]}]}");

    private static MainActivity home() {
        return home("[]");
    }

    /**
     * The interests are stored before the page starts because the first index and teacher requests
     * are built from them.
     */
    private static MainActivity home(String categoryTree) {
        SharedPrefs.getInstance().putString2("last_login", "interesting", "[\"3\",\"5\"]");
        ApiServer.answer("/api/1.4/index", INDEX);
        ApiServer.answer("/api/category/tree", ok("{\"categories\":" + categoryTree + "}"));
        return start(MainActivity.class, intent(MainActivity.class));
    }

    /**
     * Depth-first search that returns the first ImageView carrying a click listener, or null when
     * the subtree has none. It finds the banner image, which is not exposed by id.
     */
    private static ImageView clickableImage(View v) {
        if (v instanceof ImageView && v.hasOnClickListeners()) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = clickableImage(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void feedLoadsWithInterestsAndOpensAlbumCategoryAndBannerTarget() {
        MainActivity main = home();
        AbsListView list = listWith(main, "Home album");
        assertNotNull(list);
        // The first index request is the first page: orderId 0, pageSize 10, and the stored
        // ["3","5"] joined as "3-5".
        ApiServer.Request index = firstRequest("/api/1.4/index");
        assertEquals("3-5", index.param("interest"));
        assertEquals("0", index.param("orderId"));
        assertEquals("10", index.param("pageSize"));

        tapRow(list, "Home album");
        Intent album = started(main);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(111L, album.getLongExtra("albumId", 0));

        GridView grid = main.findViewById(R.id.gridview);
        // Position 1 is the second category in INDEX, so the Intent carries id 20 and the name
        // Senior.
        grid.performItemClick(null, 1, 1);
        Intent category = started(main);
        assertEquals(CategoryCourseActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(20L, category.getLongExtra("categoryId", 0));
        assertEquals("Senior", category.getStringExtra("name"));

        // The banner has type 5 and target "301", so it opens TopicActivity with topicId 301. Its
        // click is reported to clickAd with the banner id 4 and type 1.
        android.support.v4.app.Fragment cycle = main.getSupportFragmentManager().findFragmentById(R.id.cycleViewPager);
        ImageView banner = clickableImage(cycle.getView());
        banner.performClick();
        Intent topic = started(main);
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(301L, topic.getLongExtra("topicId", 0));
        assertTrue(waitFor(() -> ApiServer.last("/api/statistics/clickAd") != null));
        assertEquals("4", ApiServer.last("/api/statistics/clickAd").param("id"));
        assertEquals("1", ApiServer.last("/api/statistics/clickAd").param("type"));
    }

    /**
     * The second module has no category and an empty album list; the row from the first module
     * must still be listed.
     */
    @Test
    public void anEmptyModuleWithoutCategoryKeepsTheRowsBeforeIt() {
        SharedPrefs.getInstance().putString2("last_login", "interesting", "[\"3\",\"5\"]");
        ApiServer.answer("/api/1.4/index", ok("{\"banners\":[],\"categories\":[],\"lives\":[],\"dailyFrees\":[],\"adModules\":["
                + "{\"category\":{\"id\":10,\"name\":\"Junior maths\"},\"singleAdList\":[],\"doubleAdList\":[],\"sortedAdIdList\":[],"
                + "\"pubAlbumList\":[{\"id\":111,\"name\":\"Home album\",\"orderId\":9}]},"
                + "{\"singleAdList\":[],\"doubleAdList\":[],\"sortedAdIdList\":[],\"pubAlbumList\":[]}]}"));
        ApiServer.answer("/api/category/tree", ok("{\"categories\":[]}"));
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        assertNotNull(listWith(main, "Home album"));
    }

    @Test
    public void headerOpensSearchScanAndAsksAGuestToLogInForMessages() {
        MainActivity main = home();
        assertNotNull(listWith(main, "Home album"));
        main.findViewById(R.id.search_content).performClick();
        assertEquals(SearchActivity.class.getName(), startedName(main));
        // No login happened in this test, so the message entry sends the guest to
        // LoginFirstActivity.
        main.findViewById(R.id.message_layout).performClick();
        assertEquals(LoginFirstActivity.class.getName(), startedName(main));
        // Camera permission is granted just before the scan tap, so the tap opens the capture
        // screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scan).performClick();
        assertEquals(QCodeCaptureActivity.class.getName(), startedName(main));
    }

    @Test
    public void failedFeedShowsTheLoadFailure() {
        ApiServer.answer("/api/1.4/index", fail(9, "busy"));
        start(MainActivity.class, intent(MainActivity.class));
        assertTrue(waitFor(() -> toasted("加载失败")));
    }

    @Test
    public void recommendedTeachersFollowTheInterestsAndOpenATeacher() {
        // The teacher answer is registered before home() starts the page, since the teacher list
        // loads with the feed. The same interests are joined as "3 | 5" here but as "3-5" for the
        // index request.
        ApiServer.answer("/api/teacher/index", ok("{\"teacherList\":[{\"id\":6,\"title\":\"Mr Home\"}],\"recommendList\":[]}"));
        MainActivity main = home();
        AbsListView teachers = listWith(main, "Mr Home");
        assertNotNull(teachers);
        assertEquals("3 | 5", ApiServer.last("/api/teacher/index").param("interest"));
        assertEquals("10", ApiServer.last("/api/teacher/index").param("pageSize"));
        tapRow(teachers, "Mr Home");
        Intent teacher = started(main);
        assertEquals(com.welrovex.jdxk.activity.TeacherActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals(6L, teacher.getLongExtra("teacherId", 0));
    }

    /**
     * Finds a TextView whose text matches exactly, then walks up its parents to the nearest view
     * with a click listener. If that TextView has no clickable ancestor, the search moves on to
     * the other children, and null means nothing matched.
     */
    private static View clickableWith(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.hasOnClickListeners()) {
                    return x;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickableWith(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void categoryPageOpensASubcategory() {
        MainActivity main = home("[{\"id\":3,\"name\":\"English\",\"children\":[{\"id\":31,\"name\":\"Grammar\",\"parentId\":3}]}]");
        AbsListView categories = listWith(main, "Grammar");
        assertNotNull(categories);
        View row = null;
        // Each row is built from the adapter with a null convertView, and the search stops at the
        // first row holding a clickable Grammar label. The click then goes to that label's
        // clickable ancestor inside this detached row, not through the list.
        for (int i = 0; i < categories.getAdapter().getCount() && row == null; i++) {
            View v = categories.getAdapter().getView(i, null, categories);
            if (clickableWith(v, "Grammar") != null) {
                row = v;
            }
        }
        clickableWith(row, "Grammar").performClick();
        Intent category = started(main);
        assertEquals(CategoryCourseActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(31L, category.getLongExtra("categoryId", 0));
        // The subcategory Intent carries both its own id 31 and its parentId 3 from the tree.
        assertEquals(3L, category.getLongExtra("parentId", 0));
    }

    @Test
    public void categoryPageKeepsTheRecentGroupOnTopOnceLoaded() {
        // The cache singleton is cleared and Phonics is added as recent before the page loads. The
        // first two rows are then the recent-group header and Phonics, ahead of the tree's
        // categories.
        forget(CategoryCache.class);
        Category seen = new Category();
        seen.id = 41L;
        seen.name = "Phonics";
        CategoryCache.getInstance().addRecent(seen);
        MainActivity main = home("[{\"id\":3,\"name\":\"English\",\"children\":[{\"id\":31,\"name\":\"Grammar\",\"parentId\":3}]}]");
        AbsListView categories = listWith(main, "Grammar");
        assertEquals(Arrays.asList("最近查看", "Phonics"), rows(categories).subList(0, 2));
    }
}
