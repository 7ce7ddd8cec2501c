package com.welrovex.jdxk.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;

/**
 * The object a web page sees as window.JdxkAndroid. setSource hands the page's share info (a JSON
 * text with title, imgUrl, link, desc) to the page's handler as message 1; loginNative opens the
 * app's login screen, after which the page reloads.
 */
public class JsBridge {

    private final Activity activity;
    private final WeakHandlers.WeakHandler handler;

    public JsBridge(Activity activity, WeakHandlers.WeakHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @JavascriptInterface
    public void setSource(String shareJson) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = shareJson;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void loginNative() {
        Intent intent = new Intent(activity, LoginFirstActivity.class);
        activity.startActivity(intent);
    }
}
