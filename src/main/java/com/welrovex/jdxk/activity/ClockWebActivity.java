/*
 * Web page for check-in statistics, timeline, reminders, profile and ranking, with native
 * title-bar actions and team messaging around it. initViews reads the launch extras, lets
 * handleUrl pick the title-bar action from the url, configures the WebView and loads the page.
 * Profile and ranking urls also start a punch request, and any earlier request is cancelled before
 * a new one starts. When the gift-selection screen returns (request 2006), each chosen album or
 * course becomes a custom team message, sent through GroupChatActivity.sendWithUserType or, when
 * that returns false, through the IM service.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetPunchOrderData;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ClockWebActivity extends BaseActivity {
    WebView webView;
    private String url;
    TextView rightText;
    WebSettings webSettings;
    SmoothProgressBar progressBar;
    private TextView titleText;
    long groupId;
    int userType;
    long teamId;
    String groupName;
    /**
     * The latest punch request; requestPunchOrder cancels it before starting another.
     */
    private BaseRequest request;

    private void initViews() {
        url = getIntent().getStringExtra("url");
        groupId = getIntent().getLongExtra("groupId", -1);
        String title = getIntent().getStringExtra("title");
        userType = getIntent().getIntExtra("type", -1);
        teamId = getIntent().getLongExtra("tid", -1);
        groupName = getIntent().getStringExtra("groupName");

        if (title == null) {
            title = "";
        }
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(title);
        webView = (WebView) findViewById(R.id.webview);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        rightText = (TextView) findViewById(R.id.title_right);
        // Runs after rightText and titleText are found, since handleUrl changes both. The url
        // extra must be present, because handleUrl calls contains on it.
        handleUrl(url);
        progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);
        findViewById(R.id.back).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.back_text).setOnClickListener(new BackTextClickListener(this));
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from Honeycomb on, so older versions skip it; newer ones
            // draw the WebView with a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.requestFocus();
        webView.setWebViewClient(new ClockWebViewClient(this));
        webView.setWebChromeClient(new ClockWebChromeClient(this));
        // The page loads only after both clients are attached, so ClockWebViewClient and
        // ClockWebChromeClient see it from its first event.
        webView.loadUrl(url);
    }

    Handler handler = new WebHandler(this);

    private void requestPunchOrder(int orderId) {
        if (request != null) {
            request.cancelRequest();
        }
        // 0 asks for the punch order through PunchOrderCallback; any other value asks for the
        // punch profile through PunchOrderRequestCallback. Both send only groupId.
        if (orderId == 0) {
            GetPunchOrderData data = new GetPunchOrderData();
            data.groupId = groupId;
            request = RequestManager.getInstance().getPunchOrder(data, new PunchOrderCallback(this));
        } else {
            GetPunchOrderData data = new GetPunchOrderData();
            data.groupId = groupId;
            request = RequestManager.getInstance().getPunchProfile(data, new PunchOrderRequestCallback(this));
        }
    }

    private void sendCourseMessage(GiftAlbum.GiftCourse course, JSONArray array, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(teamId + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Course messages use type 102 when sendType is 0 and 104 otherwise; album messages use
        // 101 and 103 the same way.
        map.put("type", sendType == 0 ? 102 : 104);
        map.put("id", course.id);
        map.put("cover", course.cover);
        map.put("name", course.name);
        map.put("count", array.length());
        map.put("giftID", course.getGift().id);
        // Member ids are attached only for sendType 0, while count always holds the array length,
        // which is 0 when no member ids came back.
        if (sendType == 0) {
            map.put("uids", array);
        }
        map.put("userType", userType);
        message.setRemoteExtension(map);
        sendMessage2(message);
    }

    private void sendAlbumMessage(GiftAlbum album, JSONArray array, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(teamId + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", sendType == 0 ? 101 : 103);
        map.put("id", album.id);
        map.put("cover", album.cover);
        map.put("name", album.name);
        map.put("count", array.length());
        map.put("giftID", album.getGift().id);
        if (sendType == 0) {
            map.put("uids", array);
        }
        map.put("userType", userType);
        message.setRemoteExtension(map);
        sendMessage2(message);
    }

    private void handleUrl(String url) {
        // The checks run in this order and the first substring match wins, so a url containing
        // both "timeline" and "rank" gets the timeline action. A url matching none leaves the
        // right view as the layout set it.
        if (url.contains("timeline")) {
            rightText.setVisibility(View.VISIBLE);
            // Types 0 and 1 get today's statistics. Any other type, including -1 from a missing
            // extra, gets the user's own record.
            if (userType == 0 || userType == 1) {
                rightText.setText("今日打卡统计");
                rightText.setOnClickListener(new TodayStatClickListener(this));
            } else {
                rightText.setText("我的打卡记录");
                rightText.setOnClickListener(new MyRecordClickListener(this));
            }
        } else if (url.contains("stat?")) {
            rightText.setVisibility(View.GONE);
        } else if (url.contains("remind")) {
            rightText.setVisibility(View.GONE);
            titleText.setText("打卡提醒");
        } else if (url.contains("profile")) {
            rightText.setVisibility(View.GONE);
            requestPunchOrder(1);
        } else if (url.contains("rank")) {
            rightText.setVisibility(View.GONE);
            requestPunchOrder(0);
        }
    }

    private boolean sendMessage2(IMMessage message) {
        // Falls back to the IM service only when sendWithUserType returns false, and sends with
        // resend set to false; the method returns true in both cases.
        if (!GroupChatActivity.sendWithUserType(message)) {
            NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new MessageSendCallback(this));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2006) {
            if (resultCode == RESULT_OK && data != null) {
                // The result must carry the courses map, because the loop below iterates its
                // values.
                HashMap<?, GiftAlbum> albums = (HashMap<?, GiftAlbum>) data.getSerializableExtra("courses");
                long[] ids = data.getLongArrayExtra("members");
                int sendType = data.getIntExtra("sendType", -1);
                JSONArray array = new JSONArray();
                // Member ids are turned into strings before they go into the JSON array.
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        array.put(ids[i] + "");
                    }
                }
                for (GiftAlbum albumItem : albums.values()) {
                    if (albumItem.type == 0) {
                        ArrayList<GiftAlbum.GiftCourse> courses = albumItem.getSelectCourses();
                        // For a type 0 album, a partial selection sends one message per selected
                        // course, and none if nothing is selected; selecting every course sends a
                        // single album message instead. With 5 courses, 2 selected gives two
                        // course messages and 5 selected gives one album message.
                        if (courses == null || courses.size() < albumItem.courses.length) {
                            if (courses != null) {
                                for (GiftAlbum.GiftCourse course : courses) {
                                    sendCourseMessage(course, array, sendType);
                                }
                            }
                        } else {
                            sendAlbumMessage(albumItem, array, sendType);
                        }
                    } else {
                        sendAlbumMessage(albumItem, array, sendType);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and closes the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        pageName = "打卡统计web页";
        initViews();
    }
}
