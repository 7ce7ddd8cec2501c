/*
 * Checks the feedback screen and the agreement page. The feedtype extra chooses the kind of
 * feedback. Type 1 prefills the contact with the stored phone and posts objId 0, and type 0
 * prefills the description from the order extras and posts the order id as objId. A successful
 * post closes the screen with result code 1 and a popup, while a failure leaves it open and shows
 * the server text or a fallback. The agreement page is a WebView that loads a bundled asset.
 */
package com.welrovex.jdxk.user;

import android.webkit.WebView;
import android.widget.EditText;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.ProtocolActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends UserTest {

    @Test
    public void feedbackIsPostedWithTheStoredPhoneAndClosesTheScreen() {
        login();
        prefs().putString2("last_login", "phone", "13900000000");
        ApiServer.answer("/api/feedback", "{\"code\":0}");
        FeedbackActivity page = open(FeedbackActivity.class, "feedtype", 1);
        assertEquals("13900000000", ((EditText) page.findViewById(R.id.phone)).getText().toString());
        ((EditText) page.findViewById(R.id.question_description)).setText("Video stops");
        page.findViewById(R.id.commit).performClick();
        assertTrue(answered("/api/feedback"));
        ApiServer.Request sent = ApiServer.last("/api/feedback");
        assertEquals("POST", sent.method);
        assertEquals("1", sent.param("type"));
        assertEquals("0", sent.param("objId"));
        assertEquals("Video stops", sent.param("msg"));
        assertEquals("13900000000", sent.param("contact"));
        // The screen finishes only after the answer arrives, so the test polls for it.
        assertTrue(until(page::isFinishing));
        assertEquals(1, shadowOf(page).getResultCode());
        // The expected popup text ends in a space and must match the shown text exactly, since
        // contains compares whole strings.
        assertTrue(popupTexts(page).contains("反馈成功 "));
    }

    @Test
    public void emptyDescriptionAndServerFailureShowTheirMessages() {
        login();
        FeedbackActivity page = open(FeedbackActivity.class, "feedtype", 1);
        page.findViewById(R.id.commit).performClick();
        assertEquals("请输入问题描述", toast());
        run(200);
        // The empty description is refused on the device, and no feedback request has been
        // recorded after 200 ms.
        assertNull(ApiServer.last("/api/feedback"));

        ApiServer.answer("/api/feedback", "{\"code\":9,\"msg\":\"稍后再试\"}");
        ((EditText) page.findViewById(R.id.question_description)).setText("Problem");
        page.findViewById(R.id.commit).performClick();
        // Code 9 with a msg field shows that msg in a popup rather than a toast.
        assertTrue(until(() -> popupTexts(page).contains("稍后再试")));
        ApiServer.answer("/api/feedback", "{\"code\":9}");
        page.findViewById(R.id.commit).performClick();
        // Without msg the popup shows the fallback text, and the screen stays open after either
        // failure.
        assertTrue(until(() -> popupTexts(page).contains("反馈失败，请重试")));
        assertFalse(page.isFinishing());
    }

    @Test
    public void paymentFeedbackCarriesTheOrder() {
        login();
        ApiServer.answer("/api/feedback", "{\"code\":0}");
        FeedbackActivity page = open(FeedbackActivity.class, "feedtype", 0, "orderId", "A77", "title", "Album X", "price", "9.90", "payType", 4);
        String text = ((EditText) page.findViewById(R.id.question_description)).getText().toString();
        // The order extras are joined with CRLF line breaks and the price gets a ￥ prefix, so A77,
        // Album X and 9.90 give these three lines; the payType extra does not appear in the text.
        assertEquals("订单号: A77\r\n订单详情: Album X\r\n价格: ￥9.90", text);
        page.findViewById(R.id.commit).performClick();
        assertTrue(answered("/api/feedback"));
        assertEquals("0", ApiServer.last("/api/feedback").param("type"));
        assertEquals("A77", ApiServer.last("/api/feedback").param("objId"));
    }

    @Test
    public void agreementPageLoadsFromTheAppAssets() throws Exception {
        ProtocolActivity page = open(ProtocolActivity.class);
        WebView web = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/platform_protocol.htm", shadowOf(web).getLastLoadedUrl());
        // read() returns -1 for an empty file, so a positive first byte shows that the asset
        // exists and has content.
        assertTrue(page.getAssets().open("platform_protocol.htm").read() > 0);
    }
}
