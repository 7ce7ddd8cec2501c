/*
 * Shows one web page from the "url" extra in a WebView with JavaScript enabled and a JsBridge
 * registered as JdxkAndroid. The first load sends the saved login token as a header, and
 * navigation is intercepted so that "jdxk" links open native screens while other links load in the
 * same WebView. After each page finishes, a script passes window.getShareInfo() to the bridge, and
 * handleMessage stores the resulting share JSON and shows the share button only for two known
 * sites. A static instance lets onDialogResult reload or close the page from outside; it is set in
 * onCreate and cleared in onDestroy.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.web.JsBridge;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.ShareDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity implements MessageCallback {
    /**
     * Points at the most recently created page and is cleared in onDestroy; onDialogResult does
     * nothing while it is null.
     */
    private static WebActivity instance;
    private String url;
    private WebView webView;
    private JsBridge jsBridge;
    private WebSettings webSettings;
    /**
     * From the "jump" extra: when true, going back also opens MainActivity.
     */
    private boolean jumpOnBack;
    private ImageView shareButton;
    private ShareDialog shareDialog;
    private String title;
    /**
     * Set from message 1 in handleMessage and parsed when the share button is clicked.
     */
    private String shareJson;
    private SmoothProgressBar progressBar;
    private WeakHandlers.WeakHandler handler=new WeakHandlers.WeakHandler(this);

    /**
     * RESULT_OK reloads the page with the current token, RESULT_CANCELED acts like the back
     * button, and any other code is ignored.
     */
    public static void onDialogResult(int resultCode){
        if(instance!=null){
            switch (resultCode){
                case Activity.RESULT_OK:
                    instance.loadWithToken(instance.webView);
                    break;
                case Activity.RESULT_CANCELED:
                    instance.onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        setContentView(R.layout.activity_webview);
        pendingTag="Web页";
        // The bridge gets the weak handler, so messages it sends reach handleMessage on this
        // activity.
        jsBridge=new JsBridge(this,handler);
        cancelTasks();
    }

    /**
     * Despite the name, this reads the intent extras, binds the views, configures the WebView and
     * makes the first load.
     */
    private void cancelTasks(){
        jumpOnBack=getIntent().getBooleanExtra("jump",false);
        url =getIntent().getStringExtra("url");
        title=getIntent().getStringExtra("title");
        // A missing title shows as an empty title bar instead of null.
        if(TextUtils.isEmpty(title)){
            title="";
        }
        TextView titleView=(TextView)findViewById(R.id.title_text);
        titleView.setText(title);
        shareButton=(ImageView)findViewById(R.id.aw_iv_share);
        webView=(WebView)findViewById(R.id.webview);
        progressBar=(SmoothProgressBar)findViewById(R.id.smoothProgressBar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.back_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.onBackPressed();
            }
        });

        webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadsImagesAutomatically(true);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportMultipleWindows(true);

        // Pages see " jdxk" appended to the default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" jdxk");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(true);
        // The bridge is exposed as window.JdxkAndroid, the same name the script in onPageFinished
        // calls.
        webView.addJavascriptInterface(jsBridge, "JdxkAndroid");
        webView.requestFocus();


        webView.setWebViewClient(new WebViewClient() {

            // 防止加载网页时调起系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL is handled here and true is always returned, so the WebView never
                // navigates on its own. A "jdxk" URL with both type and id opens a native screen,
                // e.g. type=COURSE&id=42 starts CourseActivity with courseId 42; without them the
                // URL is loaded in place.
                if (url!=null&&url.startsWith("jdxk")){
                    Uri uri= Uri.parse(url);
                    String action=uri.getHost();
                    String id=uri.getQueryParameter("id");
                    String type=uri.getQueryParameter("type");
                    String jumpUid=uri.getQueryParameter("uid");
                    String queryString=uri.getQuery();
                    // A non-numeric id or uid makes Long.parseLong throw, which the catch turns
                    // into opening MainActivity; an unknown type also opens MainActivity.
                    if(!TextUtils.isEmpty(type)&&!TextUtils.isEmpty(id)){
                        try {
                            Intent intent;
                            if (type.equals("TEACHER")) {//跳转老师主页
                                intent = new Intent(WebActivity.this,TeacherActivity.class);
                                intent.putExtra("teacherId", Long.parseLong(id));
                            }
                            else if (type.equals("COURSE")) {//跳转课程主页
                                intent = new Intent(WebActivity.this,CourseActivity.class);
                                intent.putExtra("courseId", Long.parseLong(id));
                            }
                            else if (type.equals("ALBUM")) {//跳转课程封面页
                                intent = new Intent(WebActivity.this,AlbumActivity.class);
                                intent.putExtra("albumId", Long.parseLong(id));
                                if(!TextUtils.isEmpty(jumpUid)){
                                    intent.putExtra("jumpUid", Long.parseLong(jumpUid));
                                }
                            }
                            else if (type.equals("THEME")) {//跳转话题页面
                                intent = new Intent(WebActivity.this,TopicActivity.class);
                                intent.putExtra("topicId", Long.parseLong(id));
                            }
                            else if (type.equals("GROUPS")) {//跳转群组页面
                                intent = new Intent(WebActivity.this, GroupActivity.class);
                                intent.putExtra("groupId",Long.parseLong(id));
                            }
                            else if (type.equals("LIVE")) {//跳转直播页面
                                intent = new Intent(WebActivity.this, LiveDetailActivity.class);
                                intent.putExtra("liveId", Long.parseLong(id));
                            }
                            else if (type.equals("LIVECHAT")) {//跳转直播问答页面
                                intent = new Intent(WebActivity.this, LiveDetailActivity.class);
                                intent.putExtra("liveId", Long.parseLong(id));
                                if(!TextUtils.isEmpty(jumpUid)){
                                    intent.putExtra("jumpUid", Long.parseLong(jumpUid));
                                }
                            }
                            else if(type.equals("PACKAGE")){//进入专题课程试学页面
                                intent=new Intent(WebActivity.this,TryStudyEntrenceActivity.class);
                                intent.putExtra("packageId", Long.parseLong(id));
                            }
                            else {
                                intent = new Intent(WebActivity.this,MainActivity.class);
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(WebActivity.this,MainActivity.class);
                            startActivity(intent);
                        }
                    }
                    else{
                        // Links loaded here get no token header, unlike loadWithToken.
                        view.loadUrl(url);
                    }
                    // The login host is checked after routing, so a login link is both handled
                    // above and passed to the bridge's native login.
                    if(!TextUtils.isEmpty(action)&&TextUtils.equals("login",action)){
                        jsBridge.loginNative();
                    }
                }
                else{
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Turns automatic image loading back on if anything turned it off while the page
                // loaded.
                if(!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
                // Asks the page for its share info once it has loaded; pages without getShareInfo
                // leave the share state unchanged.
                view.loadUrl("javascript:window.JdxkAndroid.setSource(window.getShareInfo())");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                // The error description is checked but nothing is done with it; only the progress
                // bar is hidden.
                if(!TextUtils.isEmpty(description)){
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // The first load needs the views, settings and clients above to be set already.
        loadWithToken(webView);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Missing keys fall back to empty strings; a malformed JSON string is caught
                    // and only logged.
                    JSONObject json=new JSONObject(shareJson);
                    String titleS=json.optString("title","");
                    String iconS=json.optString("imgUrl","");
                    String linkS=json.optString("link","");
                    String descS=json.optString("desc","");
                    // Any open dialog is dismissed first so only one share dialog is shown at a
                    // time.
                    if(shareDialog!=null){
                        shareDialog.dismiss();
                    }
                    shareDialog=new ShareDialog(instance, 9,iconS,titleS,0L);
                    shareDialog.setWebShare(linkS,descS);
                    shareDialog.showDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the token from the "last_login" preferences, defaulting to an empty string, and always
     * sends it as a "token" header with the URL from the intent.
     */
    private void loadWithToken(WebView webView) {
        HashMap<String, String> extraHeaders = new HashMap<>();
        String token = SharedPrefs.getInstance().getString("last_login", "token", "");
        extraHeaders.put("token",token);
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onBackPressed() {
        // With the jump flag set, MainActivity is started before this page finishes; either way
        // the activity finishes.
        if(jumpOnBack){
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pauses and resumes the WebView along with the activity.
        if(webView!=null){
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView!=null){
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView!=null){
            // Destroys the WebView and clears instance so later dialog results are ignored.
            webView.destroy();
        }
        instance=null;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 1 carries the share JSON from the bridge; any other message is ignored.
        switch (msg.what){
            case 1://设置分享内容
                shareJson=(String)msg.obj;
                // The button shows only when the page URL contains one of the two site strings and
                // the share JSON is non-empty; an empty or null string hides it.
                if(url.contains("learning-site.example")||url.contains("course-site.example")){
                    if(TextUtils.isEmpty(shareJson)){
                        shareButton.setVisibility(View.GONE);
                    }
                    else{
                        shareButton.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    shareButton.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }


}
