/*
 * Hosts a WebView for a group's punch pages, loading the URL passed in the starting intent along
 * with the group id, team id, type and group name. Every navigation event re-runs
 * showPermissionDialog, which matches the current URL by substring to set the title bar's right
 * button, to open follow-up pages in new instances of this activity, or to fetch a share hash
 * through loadPunchData. That fetch reports back through handler, and handleMessage turns the hash
 * into a share button. Links starting with jdxk leave the page: a GIFT link picks albums for a
 * result, and onActivityResult sends each pick to the team as a custom IM message.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetMemberPunchListData;
import com.welrovex.jdxk.net.data.GetPunchOrderData;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.SharePopup;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

public class ClockWebActivity extends BaseActivity implements MessageCallback {

    private WebView webView;
    private WebSettings webSettings;
    private SmoothProgressBar progressBar;
    /**
     * Holds only the latest punch-data request, because loadPunchData cancels it before replacing
     * it.
     */
    private BaseRequest pendingRequest;

    private String url;
    private long groupId;
    /**
     * Read from the type extra, or -1 when it is absent. Values 0 and 1 select the statistics
     * button and any other value selects the personal-record button. It is also copied into every
     * gift message as userType.
     */
    private int clockType;
    private TextView rightButton;
    /**
     * Team id, which is turned into a string to serve as the IM session id for gift messages.
     */
    private long tid;
    private TextView titleView;
    private String groupName;
    /**
     * Built with this activity, so the messages that loadPunchData's listeners post arrive in
     * handleMessage below.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Code 101 comes only from the member punch list request and code 102 only from the punch
        // order request. A null or empty hash leaves the button as showPermissionDialog set it,
        // which is hidden on profile and rank pages.
        switch (msg.what) {
            case 101:
                final String hash = (String) msg.obj;
                if (hash != null && hash.length() > 0) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText("晒今日打卡");
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Share mode 1 goes with today's own record, while the 102 branch
                            // passes 0 with the group's ranking title.
                            SharePopup sharePopup = new SharePopup(ClockWebActivity.this, groupId, 1, hash, "我的今日打卡记录");
                            sharePopup.show();
                        }
                    });
                }
                break;
            case 102:
                final String myHash = (String) msg.obj;
                if (myHash != null && myHash.length() > 0) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText("晒榜单");
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharePopup sharePopup = new SharePopup(ClockWebActivity.this, groupId, 0, myHash, groupName + "连续打卡排行榜");
                            sharePopup.show();
                        }
                    });
                }

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        pendingTag = "打卡统计web页";
        initViews();
    }

    private void initViews() {
        // Missing extras fall back to null for strings and -1 for the ids and type, and those
        // values flow into the URLs and the IM messages unchanged.
        url = getIntent().getStringExtra("url");
        groupId = getIntent().getLongExtra("groupId", -1);
        String title = getIntent().getStringExtra("title");
        clockType = getIntent().getIntExtra("type", -1);
        tid = getIntent().getLongExtra("tid", -1);
        groupName = getIntent().getStringExtra("groupName");
        // Keeps setText from receiving null when the caller gave no title.
        if (title == null) {
            title = "";
        }
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(title);
        webView = (WebView) findViewById(R.id.webview);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        rightButton = (TextView) findViewById(R.id.title_right);
        // Runs before the first load so the button already matches the starting URL. It uses
        // rightButton and titleView, so both must be looked up before this call.
        showPermissionDialog(url);
        progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);
        // The back icon and the back text both step back through web history first and close the
        // activity only when there is no history left.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.back_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        WebSettings settings = webView.getSettings();
        webSettings = settings;
        settings.setJavaScriptEnabled(true);//支持js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Software layer rendering is applied only where setLayerType exists, from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setSaveFormData(false);
        settings.setSupportMultipleWindows(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Appends an app marker to the default user agent so the server pages can recognise this
        // client.
        settings.setUserAgentString(settings.getUserAgentString() + " jdxk");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.requestFocus();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL whose text starts with jdxk is handled here and never loaded, because
                // the method returns true.
                if (url != null && url.startsWith("jdxk")) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    String type = uri.getQueryParameter("type");
                    String query = uri.getQuery();
                    if ("GIFT".equals(type)) {
                        //请求上课礼包，选择专辑，之后发起发送
                        Intent intent = new Intent(ClockWebActivity.this, SelectAlbumActivity.class);
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("groupType", 0);
                        // Request code 2006 is the one onActivityResult checks before it sends the
                        // chosen gifts.
                        startActivityForResult(intent, 2006);
                    } else {
                        Intent intent = new Intent(ClockWebActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }

                // Loads every other link in this same WebView instead of an outside browser. It
                // updates the right button for the target at once rather than waiting for the page
                // to start.
                view.setHorizontalScrollbarOverlay(true);
                view.setHorizontalScrollBarEnabled(true);
                view.loadUrl(url);
                showPermissionDialog(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Because the button logic also runs on override, on finish and on error, one
                // profile or rank URL can call loadPunchData several times. The cancellation in
                // loadPunchData keeps only the last of those requests.
                showPermissionDialog(url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showPermissionDialog(url);
                progressBar.setVisibility(View.GONE);
                // Turns image loading back on if it was switched off, so images appear once the
                // page has finished.
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Even on a failed load, the button still reflects the URL that failed and the
                // progress bar is hidden.
                showPermissionDialog(failingUrl);
                progressBar.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(description)) {
                }

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }


        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves like the title bar back controls.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }

    }

    /**
     * Decides the right button from substrings of the URL, and the first branch that matches wins.
     * For example, a URL containing both timeline and profile takes the timeline branch, so it
     * shows a button and starts no fetch. A URL that matches no substring leaves the button
     * unchanged.
     */
    private void showPermissionDialog(String url) {
        if (url != null) {
            if (url.contains("timeline")) {
                rightButton.setVisibility(View.VISIBLE);
                // With clockType 2 or -1 the button opens the user's own record, and with 0 or 1
                // it opens the day's statistics.
                if (clockType != 0 && clockType != 1) {
                    rightButton.setText("我的打卡记录");
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ClockWebActivity.this, ClockWebActivity.class);
                            intent.putExtra("title", "今日打卡");
                            intent.putExtra("groupId", groupId);
                            intent.putExtra("type", clockType);
                            intent.putExtra("tid", tid);
                            intent.putExtra("groupName", ClockWebActivity.this.groupName);
                            // The uid and token come from the last_login preferences, and the
                            // token is URL-encoded before it is put into the query string.
                            long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                            String token = SharedPrefs.getInstance().getString("last_login", "token", "");
                            String encodeToken = "";
                            try {
                                encodeToken = URLEncoder.encode(token, "utf-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // For example, groupId 12 and uid 34 give groupsShareUrl +
                            // "12/profile/34?token=…". That URL contains profile, so the new page
                            // calls loadPunchData(1) and ends up showing the share-today button.
                            intent.putExtra("url", AppConfig.groupsShareUrl + groupId + "/profile/" + uid + "?token=" + encodeToken);
                            startActivity(intent);
                        }
                    });
                } else {
                    rightButton.setText("今日打卡统计");
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ClockWebActivity.this, ClockWebActivity.class);
                            //点击右上角的今日打卡统计
                            intent.putExtra("title", "今日打卡");
                            intent.putExtra("groupId", groupId);
                            intent.putExtra("type", clockType);
                            intent.putExtra("tid", tid);
                            intent.putExtra("groupName", ClockWebActivity.this.groupName);
                            String token = SharedPrefs.getInstance().getString("last_login", "token", "");
                            String encodeToken = "";
                            try {
                                encodeToken = URLEncoder.encode(token, "utf-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This URL contains stat?, so the opened page hides its right button.
                            intent.putExtra("url", AppConfig.groupsShareUrl + groupId + "/stat?token=" + encodeToken);
                            startActivity(intent);
                        }
                    });
                }
            } else if (url.contains("stat?")) {
                rightButton.setVisibility(View.GONE);
            } else if (url.contains("remind")) {
                rightButton.setVisibility(View.GONE);
                // Remind pages also replace the title that came from the intent.
                titleView.setText("打卡提醒");
            } else if (url.contains("profile")) {
                rightButton.setVisibility(View.GONE);
                // Profile pages fetch the member punch hash, which becomes message 101. Rank pages
                // fetch the punch order hash, which becomes message 102.
                loadPunchData(1);
            } else if (url.contains("rank")) {
                rightButton.setVisibility(View.GONE);
                loadPunchData(0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2006) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The selection result carries a map of albums, the chosen member ids and a
                    // send type. When members is null the uid array stays empty, and every message
                    // then has a count of 0.
                    HashMap<?, GiftAlbum> albums = (HashMap<?, GiftAlbum>) data.getSerializableExtra("courses");
                    long[] members = data.getLongArrayExtra("members");
                    int sendType = data.getIntExtra("sendType", -1);
                    JSONArray uids = new JSONArray();
                    if (members != null) {
                        for (int i = 0; i < members.length; i++) {
                            // Each member id is stored as a string in the JSON array.
                            uids.put("" + members[i]);
                        }
                    }
                    Collection<GiftAlbum> values = albums.values();
                    for (GiftAlbum album : values) {
                        // For an album of type 0, selecting at least as many courses as the album
                        // holds sends one album message. For example, 5 of 5 courses send one
                        // album message, while 2 of 5 send two course messages. A null selection
                        // sends nothing for that album.
                        if (album.type == 0) {
                            ArrayList<GiftAlbum.GiftCourse> selectCourses = album.getSelectCourses();
                            if (selectCourses != null && selectCourses.size() >= album.courses.length) {
                                sendGiftAlbumMessage(album, uids, sendType);
                            } else {
                                if (selectCourses != null)
                                    for (GiftAlbum.GiftCourse selectCourse : selectCourses) {
                                        sendGiftCourseMessage(selectCourse, uids, sendType);
                                    }
                            }
                        } else {
                            // Albums of any other type are always sent whole.
                            sendGiftAlbumMessage(album, uids, sendType);
                        }
                    }
                }
            }
        }
    }

    private void sendGiftAlbumMessage(GiftAlbum album, JSONArray uids, int sendType) {
        // Each message goes to the team session named by tid with no attachment, so all of its
        // content travels in the remote extension map.
        IMMessage imMessage = MessageBuilder.createCustomMessage("" + tid, SessionTypeEnum.Team, null);
        HashMap<String, Object> extras = new HashMap<>();
        // Send type 0 gives code 101 and also adds the member uids and the album's gift id. Any
        // other send type gives code 103 without them.
        extras.put("type", sendType == 0 ? 101 : 103);
        extras.put("id", album.id);
        extras.put("cover", album.cover);
        extras.put("name", album.name);
        extras.put("count", uids.length());
        if (sendType == 0) {
            extras.put("uids", uids);
            extras.put("giftID", album.getGift().id);
        }
        extras.put("userType", clockType);
        imMessage.setRemoteExtension(extras);
        sendIMMessage(imMessage);
    }

    private void sendGiftCourseMessage(GiftAlbum.GiftCourse selectCourse, JSONArray uids, int sendType) {
        IMMessage imMessage = MessageBuilder.createCustomMessage("" + tid, SessionTypeEnum.Team, null);
        HashMap<String, Object> extras = new HashMap<>();
        // Send type 0 gives code 102 plus the uids and any other send type gives 104. Unlike album
        // messages, course messages always carry the course's giftID.
        extras.put("type", sendType == 0 ? 102 : 104);
        extras.put("id", selectCourse.id);
        extras.put("cover", selectCourse.cover);
        extras.put("name", selectCourse.name);
        extras.put("count", uids.length());
        extras.put("giftID", selectCourse.getGift().id);
        if (sendType == 0) {
            extras.put("uids", uids);
        }
        extras.put("userType", clockType);
        imMessage.setRemoteExtension(extras);
        sendIMMessage(imMessage);
    }

    // Sent through the group chat page when it is open, so that it shows there too.
    private boolean sendIMMessage(IMMessage sendConfirmedMsg) {
        // When no chat page instance exists, the message goes straight through the NIM message
        // service, and its callback shows the success or failure toast.
        if (GroupChatActivity.instance == null) {
            NIMClient.getService(MsgService.class).sendMessage(sendConfirmedMsg, false).setCallback(new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    ToastHelper.showToast(ClockWebActivity.this, "发送成功");
                }

                @Override
                public void onFailed(int i) {
                    ToastHelper.showToast(ClockWebActivity.this, "发送失败");
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                    ToastHelper.showToast(ClockWebActivity.this, "发送失败");
                }
            });
        } else {
            GroupChatActivity.sendWithUserType(sendConfirmedMsg);
            // Here success is announced as soon as the message is handed to the chat page, without
            // waiting for the network. The method returns true on both paths.
            ToastHelper.showToast(this, "发送成功");
        }
        return true;
    }

    private void loadPunchData(int type) {

        // Cancels the previous fetch so that the repeated calls from page events do not deliver
        // several hashes.
        if (pendingRequest != null) {
            pendingRequest.cancelRequest();
        }
        // Type 0 asks for the group's punch order and posts code 102. Any other type asks for the
        // member punch list and posts code 101.
        if (type == 0) {
            GetPunchOrderData getPunchOrderData = new GetPunchOrderData();
            getPunchOrderData.groupId = groupId;
            pendingRequest = ApiService.getInstance().getPunchOrder(getPunchOrderData, new BaseRequest.BaseResponseListener<GetPunchOrderData.PunchOrderData>() {
                @Override
                public void onResponse(BaseRequestData params, int errorCode, String msg, BaseResponse<GetPunchOrderData.PunchOrderData> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        String hash = response.data.hash;
                        // Only data.hash is read from a successful response. Error codes other
                        // than RESPONSE_CODE_OK post nothing, so the button stays hidden.
                        Message message = handler.obtainMessage();
                        message.obj = hash;
                        message.what = 102;
                        handler.sendMessage(message);
                    }
                }
            });
            // The new request is passed to the base activity's addRequest as well as being kept in
            // pendingRequest.
            addRequest(pendingRequest);
        } else {
            GetMemberPunchListData getMemberPunchListData = new GetMemberPunchListData();
            getMemberPunchListData.groupId = groupId;
            // The request asks for a page size of 1 and a studentId of -1, and the listener reads
            // only the hash from the reply.
            getMemberPunchListData.pageSize = 1;
            getMemberPunchListData.studentId = -1L;
            pendingRequest = ApiService.getInstance().getMemberPunchList(getMemberPunchListData, new BaseRequest.BaseResponseListener<GetMemberPunchListData.GetMemberPunchListResponse>() {
                @Override
                public void onResponse(BaseRequestData params, int errorCode, String msg, BaseResponse<GetMemberPunchListData.GetMemberPunchListResponse> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        String hash = response.data.hash;
                        Message message = handler.obtainMessage();
                        message.obj = hash;
                        message.what = 101;
                        handler.sendMessage(message);
                    }
                }
            });
            addRequest(pendingRequest);
        }
    }
}
