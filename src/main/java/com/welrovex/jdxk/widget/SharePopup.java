/*
 * Presents a bottom share sheet for a check-in or rank page and sends the same link to WeChat
 * chats, WeChat Moments, QQ or Weibo. The constructor registers the WeChat API, inflates the sheet
 * and routes every button to onClick. onClick calls the matching share method and then logs an
 * analytics event typed by shareType. Each share method builds the link from checkId, adding a
 * rank suffix when shareType is 0, and picks a rank or profile image the same way. show must be
 * called for the sheet to appear; cancel and touches above the button panel dismiss it.
 */
package com.welrovex.jdxk.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.WBShareActivity;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class SharePopup implements View.OnClickListener {

    private static final String APP_ID = "YOUR_WX_APP_ID";

    private Activity activity;
    private PopupWindow popupWindow;
    private long itemId;
    private int shareType;
    private LinearLayout shareLayout, weixinFriendsLayout, weixinMomentLayout, weiboLayout, qzoneLayout;
    private Button cancelButton;
    private View contentView;
    private IWXAPI wxApi;
    boolean registered;
    private String title;
    private String checkId;

    /**
     * shareType 0 is logged as ranklist and 1 as mycheckin; any other value sends the event with
     * an empty map.
     */
    private void trackShare(){
        HashMap<String, String> map = new HashMap<>();
        if(shareType==0){
            map.put("type", "ranklist");
        }else if(shareType==1){
            map.put("type","mycheckin");
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "Group_share", map);
    }

    public SharePopup(Activity activity, long itemId,int shareType,String checkId,String title) {
        this.activity = activity;
        this.itemId = itemId;
        this.shareType = shareType;
        this.checkId=checkId;
        this.title=title;
        wxApi = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), APP_ID, true);
        // The registration result is kept in registered, which shareToWeixin checks before
        // querying the client.
        registered = wxApi.registerApp(APP_ID);
        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_share, null);
        // The fourth argument makes the window focusable, so it receives key events such as back
        // while it is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable lets outside touches and back reach the window on older platform
        // versions; an empty BitmapDrawable draws nothing.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        shareLayout = (LinearLayout) contentView.findViewById(R.id.share_layout);
        weixinFriendsLayout = (LinearLayout) contentView.findViewById(R.id.weixin_friends);
        weixinMomentLayout = (LinearLayout) contentView.findViewById(R.id.weixin_moment);
        weiboLayout = (LinearLayout) contentView.findViewById(R.id.weibo);
        qzoneLayout = (LinearLayout) contentView.findViewById(R.id.qzone);
        cancelButton = (Button) contentView.findViewById(R.id.cancle);

        weixinFriendsLayout.setOnClickListener(this);
        weixinMomentLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean b = false;
                // The y coordinate is relative to the full-screen content view. A touch above the
                // top of the share panel dismisses the sheet and consumes the event, while touches
                // on or below the panel pass through to the buttons.
                if (event.getY() < shareLayout.getTop()) {
                    popupWindow.dismiss();
                    b = true;
                }
                return b;
            }
        });
    }

    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Only cancel skips tracking. For the four share targets, trackShare runs after the share
        // call returns, including when the WeChat branch only shows the not-installed toast.
        switch (v.getId()) {
            case R.id.cancle:
                popupWindow.dismiss();
                break;
            case R.id.weixin_friends:
                shareToWeixin(SendMessageToWX.Req.WXSceneSession);
                trackShare();
                break;
            case R.id.weixin_moment:
                shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                trackShare();
                break;
            case R.id.qzone:
                shareToQq();
                trackShare();
                break;
            case R.id.weibo:
                shareToWeibo();
                trackShare();
                break;
        }
    }

    private void shareToWeixin(int scene) {
        if (!registered) {
            wxApi.getWXAppSupportAPI();
        }
        boolean isWXAppInstalled = wxApi.isWXAppInstalled();
        // The client counts as usable only when it is installed and reports an API level at least
        // equal to the SDK's Build.SDK_INT. Otherwise a toast is shown and the sheet stays open.
        boolean isWXAppSupportAPI = isWXAppInstalled && (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
        if (!(isWXAppInstalled && isWXAppSupportAPI)) {
            ToastHelper.showToast(activity, "微信客户端未安装");
        } else {
            // The sheet is dismissed before the request is sent, and only on this path.
            popupWindow.dismiss();
            String url="";
            if(shareType==0){
                url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId+"/rank";
            }else{
                url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId;
            }
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = "随时随地跟牛人学知识。";

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is the type followed by the current time in milliseconds, so two
            // requests in the same millisecond get the same id.
            req.transaction = createTransaction("webpage");
            req.message = msg;
            req.scene = scene;
            // The thumbnail is a bundled image chosen by shareType and encoded as PNG. The quality
            // argument of 100 has no effect, because PNG is lossless.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), shareType==0?R.drawable.icon_share_rank:R.drawable.icon_share_profile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            msg.thumbData = baos.toByteArray();
            wxApi.sendReq(req);
            wxApi.handleIntent(activity.getIntent(), new WXEntryActivity());
        }

    }


    private String createTransaction(String type) {
        // A null type yields the bare millisecond value.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }



    private void shareToQq() {
        final Bundle params = new Bundle();
        String url="";
        if(shareType==0){
            url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId+"/rank";
        }else{
            url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId;
        }
        // The bundle is filled under fixed key names and handed to the QQ SDK together with a
        // BaseUiListener, whose onError shows the result as a toast.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary",  "随时随地跟牛人学知识。");
        params.putString("targetUrl",url);
        params.putString("appName", "学习助手");
        params.putInt("cflag", 0);
        params.putString("imageUrl",shareType==0?"http://img3.share.example/lADOWkcaX8yWzJY_150_150.jpg":
                "http://img3.share.example/lADOWkcaXcyWzJY_150_150.jpg");
        Tencent.createInstance("YOUR_QQ_APP_ID", this.activity.getApplicationContext())
                .a(this.activity, params, new BaseUiListener());
    }

    private void shareToWeibo() {
        String url="";
        if(shareType==0){
            url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId+"/rank";
        }else{
            url="http://touch.share.example/static/touch/index.html#!/share/checkes/"+checkId;
        }
        // Weibo sharing is handed to WBShareActivity. It receives the link, the image address
        // chosen by shareType and the title as extras.
        Intent intent=new Intent(activity,WBShareActivity.class);
        intent.putExtra("action_url",url);
        intent.putExtra("img_url",shareType==0?"http://img3.share.example/lADOWkcaX8yWzJY_150_150.jpg":
                "http://img3.share.example/lADOWkcaXcyWzJY_150_150.jpg");
        intent.putExtra("title",title);

        activity.startActivity(intent);
    }


    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError uiError) {
            // A null c leads to the prompt to install QQ; any other value is appended to the
            // failure message. onComplete and onCancel do nothing.
            if (uiError.c == null) {
                ToastHelper.showToast(activity, "请安装QQ");
            } else {
                ToastHelper.showToast(activity, "分享失败:" + uiError.c);
            }
        }

        @Override
        public void onCancel() {
        }
    }


}
