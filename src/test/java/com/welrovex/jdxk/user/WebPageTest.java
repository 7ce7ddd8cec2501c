package com.welrovex.jdxk.user;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.web.JsBridge;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends UserTest {

    @Test
    public void pageLoadsWithTokenAndBridgeSharesLinksAndLogsIn() {
        login();
        String url = "https://learning-site.example/p/1";
        WebActivity page = open(WebActivity.class, "url", url, "title", "Spring camp");
        WebView web = page.findViewById(R.id.webview);
        assertTrue(texts(page).contains("Spring camp"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // tok-1 is the token that login stored.
        assertEquals("tok-1", shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" jdxk"));

        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JdxkAndroid");
        bridge.setSource("{\"title\":\"Camp\",\"link\":\"https://learning-site.example/s\"}");
        assertTrue(until(() -> page.findViewById(R.id.aw_iv_share).getVisibility() == View.VISIBLE));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jdxk://open?type=COURSE&id=5");
        Intent course = shadowOf(page).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(5L, course.getLongExtra("courseId", 0));

        bridge.loginNative();
        assertEquals(LoginFirstActivity.class.getName(), started(page));
        // After the login screen reports RESULT_OK, the page loads the same url again.
        WebActivity.onDialogResult(android.app.Activity.RESULT_OK);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
