/*
 * Tests offline downloading of a bought course, driven from its course page and, in one test,
 * through CourseDownloader directly. Each test starts from a fresh downloader and cache, with
 * storage permission granted and Wi-Fi active. The boughtCourse helper opens course 401 marked as
 * bought with updateTime 77. After a download, the saved update time for that id reads 77, while a
 * refused download leaves it at 0. The bottom button then opens the study screen from the cache.
 */
package com.welrovex.jdxk.content;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.manager.CourseDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: downloading a bought course for offline use from its course page. */
public class DownloadTest extends ContentTest {

    /**
     * Clearing CourseDownloader's mInstance means a queue or listeners left by an earlier test
     * never carry into the next one.
     */
    @Before
    public void freshDownloader() {
        forget(CourseDownloader.class, "mInstance");
        // Robolectric quits the background loopers after each test: the writer thread is made anew.
        forget(com.welrovex.jdxk.manager.CourseCache.class);
        // The user granted storage when the app first asked, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Wi-Fi is the default so that a tap on the get button starts the download at once; the
        // mobile-data test overrides this before opening the page.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The helper waits until the course name is on screen, so later clicks act on a page whose
     * course data has already arrived.
     */
    private static CourseActivity boughtCourse() {
        login();
        ApiServer.answer("/api/course/desc", ok("{\"course\":{\"id\":401,\"name\":\"Saved course\",\"hasBought\":true,\"updateTime\":77}}"));
        ApiServer.answer("/api/course/related", ok("{}"));
        CourseActivity page = start(CourseActivity.class, intent(CourseActivity.class).putExtra("courseId", 401L));
        assertTrue(shows(page, "Saved course"));
        return page;
    }

    private static String bottom(CourseActivity page) {
        return ((TextView) page.findViewById(R.id.bottom_button)).getText().toString();
    }

    @Test
    public void boughtCourseDownloadsItsResourcesAndThenStudiesOffline() {
        CourseActivity page = boughtCourse();
        Button get = page.findViewById(R.id.get);
        // On a bought course the get button offers the download label instead of a price.
        assertEquals("下载缓存", get.getText().toString());
        // The image URL points at the stub server, so the downloader really fetches it.
        // contentLength 3 equals the three bytes of the "PNG" answer.
        String image = ApiServer.url() + "/files/p1.png";
        ApiServer.answer("/files/p1.png", "PNG");
        ApiServer.answer("/api/course/content", ok("{\"course\":{\"id\":401,\"name\":\"Saved course\",\"updateTime\":77,\"contentLength\":3,"
                + "\"coursePages\":[{\"id\":1,\"items\":[{\"type\":\"image\",\"preview_url\":\"" + image + "\"}]}]}}"));
        get.performClick();
        // The image fetch is the last step visible on the server. Only after it is seen is the
        // content request checked for courseId 401.
        assertTrue(waitFor(() -> ApiServer.last("/files/p1.png") != null));
        assertEquals("401", ApiServer.last("/api/course/content").param("courseId"));
        assertTrue(waitFor(() -> "离线学习".equals(bottom(page))));
        // The saved update time must match the 77 sent in the content answer; the refused-download
        // test expects 0 for the same id.
        assertTrue(waitFor(() -> CourseDownloader.getInstance().getSavedUpdateTime("401") == 77));
        assertTrue(com.welrovex.jdxk.utils.FileUtils.getImageFile(401, image).exists());
        assertTrue(waitFor(() -> new java.io.File(com.welrovex.jdxk.utils.FileUtils.getUserDownloadDir(), "index_9").exists()));

        // Once the download has finished, the bottom button opens LoadingCourseActivity with
        // getCache set, not the online player.
        page.findViewById(R.id.bottom_button).performClick();
        Intent study = started(page);
        assertEquals(LoadingCourseActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(401L, study.getLongExtra("courseId", 0));
        assertTrue(study.getBooleanExtra("getCache", false));
    }

    /** On mobile data the no-Wi-Fi dialog asks first; confirming starts the download as on Wi-Fi. */
    @Test
    public void onMobileDataTheConfirmedDownloadStarts() {
        // The network is switched to mobile before the page opens, so the get tap raises the
        // confirmation dialog instead of downloading.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        CourseActivity page = boughtCourse();
        ApiServer.answer("/api/course/content", ok("{\"course\":{\"id\":401,\"name\":\"Saved course\",\"updateTime\":77,\"coursePages\":[]}}"));
        page.findViewById(R.id.get).performClick();
        // Only confirming with the dialog's sure button issues the content request; the later
        // assertions fail without this click.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/course/content") != null));
        assertEquals("401", ApiServer.last("/api/course/content").param("courseId"));
        assertTrue(waitFor(() -> "离线学习".equals(bottom(page))));
    }

    /** At most three courses download at once; one whose content is refused hands its place to a waiting course. */
    @Test
    public void aRefusedDownloadLetsTheWaitingCourseStart() {
        // The downloader is driven without a page and with a listener that ignores every callback,
        // so only server traffic shows progress.
        login();
        ApiServer.answer("/api/course/content", fail(9, "please buy first"));
        CourseDownloader.DownloadListener quiet = new CourseDownloader.DownloadListener() {
            public void onProgress(int status, int current, long total, long courseId) { }
            public void onError(int error, String msg, long courseId) { }
            public void onComplete(int status, String path, long courseId) { }
        };
        // Ids 501 to 503 take the three download slots and 504 waits. Each content request is
        // refused with code 9, which frees a slot.
        for (long id = 501; id <= 504; id++) {
            CourseDownloader.getInstance().startDownload(id, quiet);
        }
        // A request with courseId 504 can only appear after one of the first three refused
        // downloads has released its place.
        assertTrue(waitFor(() -> ApiServer.requests().stream().anyMatch(r -> "504".equals(r.param("courseId")))));
    }

    @Test
    public void refusedContentReachesThePageAsAnError() {
        CourseActivity page = boughtCourse();
        // The refusal is registered after the page has loaded, so only the content request fails
        // and its message reaches a toast.
        ApiServer.answer("/api/course/content", fail(9, "please buy first"));
        page.findViewById(R.id.get).performClick();
        assertTrue(waitFor(() -> toasted("please buy first")));
        assertEquals(0, CourseDownloader.getInstance().getSavedUpdateTime("401"));
    }
}
