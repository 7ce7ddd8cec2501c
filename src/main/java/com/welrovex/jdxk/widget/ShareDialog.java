/*
 * Shows a bottom-anchored share popup that sends one item to WeChat, QQ, Weibo, an in-app group or
 * live picker, or a save-image callback. The constructor's type code picks the visible rows, the
 * heading and the shared link. WeChat web shares go through loadThumbAndShare, which uses a cached
 * thumbnail or downloads one on a worker thread and posts it to handler; both paths end in
 * sendWebpageToWechat. Call the setters before a row is tapped, because types 5, 9, 11 and 12
 * build links from fields they fill. sendWebpageToWechat, shareToQq and shareToWeibo each repeat
 * the same type-to-link mapping, so edits must match.
 */
package com.welrovex.jdxk.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SelectLiveActivity;
import com.welrovex.jdxk.activity.WBShareActivity;
import com.welrovex.jdxk.activity.group.SelectGroupActivity;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import com.welrovex.jdxk.utils.ShareHelper;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.group.LoadingDialog;
import com.welrovex.jdxk.wxapi.WXEntryActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ShareDialog implements View.OnClickListener{

    private PopupWindow popupWindow;

    private Activity activity;

    private IWXAPI wxApi;

    private View contentView;

    private Button cancelButton;

    private LinearLayout shareToLiveLayout;

    private LinearLayout studyGroupsLayout;

    private LinearLayout saveImageLayout;

    private LinearLayout weixinFriendsLayout;

    private LinearLayout weixinMomentLayout;

    private LinearLayout weiboLayout;

    private LinearLayout qzoneLayout;

    private LinearLayout line2Layout;

    private LinearLayout shareLayout;

    private final TextView shareToText;

    /**
     * Read as a local file path when type is 8; for other types toThumbUrl turns it into a
     * thumbnail URL for WeChat and QQ, and the group and live rows pass it unchanged as the
     * "avatar" extra.
     */
    private String imagePath = "";

    private String title;

    /**
     * Share type code, fixed at construction; branches here handle 0 to 12, and an unlisted value
     * gets hidden in-app rows, no link and the Umeng-only path in trackShare.
     */
    private int type;

    private String teacherName = "";

    /**
     * Summary sent to WeChat and QQ only for type 9; setWebShare replaces an empty value with the
     * fixed default summary.
     */
    private String description = "";

    /**
     * Filled only by setWebShare; it is the link for type 9 and is also handed to the group and
     * live pickers, where it stays null unless setWebShare ran.
     */
    private String webShareUrl;

    private long itemId;

    /**
     * sharerId, pageId, timestamp and sign come from setShareParams and are used only in the type
     * 5 link query string.
     */
    private long sharerId;

    private long pageId;

    private long timestamp;

    private String sign;

    /**
     * Filled by setShareHash; types 11 and 12 append it to AppConfig.shareCheckesUrl, and type 12
     * adds "/rank" after it.
     */
    private String checkId;

    /**
     * Stored uid under "last_login", or -1 when none is saved; it becomes the userId or shareId
     * query value for types 0, 1, 2, 3 and 6.
     */
    private long userId;

    private SaveImageListener saveImageListener;

    /**
     * Non-cancelable spinner shown by loadThumbAndShare and dismissed by sendWebpageToWechat, and
     * by QqShareListener on cancel or error.
     */
    private LoadingDialog loadingDialog;

    /**
     * Set from registerApp in the constructor, retried before a WeChat send while still false.
     */
    boolean wxRegistered;

    /**
     * Types 0 to 3 join a prefix with the item id and a userId query, e.g. item 42 and user 7 give
     * albumPrefix + "42?userId=7"; group and live links append only the id.
     */
    private static final String teacherPrefix = AppConfig.shareBaseUrl + "teachers/";
    private static final String albumPrefix = AppConfig.shareBaseUrl + "albums/";
    private static final String coursePrefix = AppConfig.shareBaseUrl + "courses/";
    private static final String themePrefix = AppConfig.shareBaseUrl + "themes/";
    private static final String groupPrefix = AppConfig.groupsWebUrl;
    private static final String livePrefix = AppConfig.livesWebUrl;

    /**
     * Appends the current time in milliseconds to the prefix, or returns the bare millis when the
     * prefix is null or empty; sendWebpageToWechat passes "webpage" as the prefix.
     */
    public static String createTransactionId(String paramString)
    {
        if (TextUtils.isEmpty(paramString)) {
            return String.valueOf(System.currentTimeMillis());
        }
        return paramString + System.currentTimeMillis();
    }

    /**
     * Maps a key to files/cache/<bucket>/<md5 of key>, where the absolute hashCode modulo 20 names
     * the bucket, e.g. a hashCode of -45 gives bucket 5. Directories are made as needed but the
     * file itself is not created; loadThumbAndShare only tests whether it exists.
     */
    public static File getCacheFile(String paramString)
    {
        File localFile = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
        if (!localFile.exists()) {
            localFile.mkdir();
        }
        int i = Math.abs(paramString.hashCode());
        i %= 20;
        localFile = new File(localFile, String.valueOf(i));
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return new File(localFile, CommonUtils.md5(paramString));
    }

    public static String toHttpUrl(String paramString) {
        try {
            String[] strArray = paramString.split(":");
            paramString = "http:" + strArray[1];
            return paramString;
        }catch (Exception localException){
            return paramString;
        }
    }

    public static String toThumbUrl(String paramString) {
        paramString = toHttpUrl(paramString);
        if (paramString == null) {
            return "";
        }
        if ((paramString.contains("?image")) && (paramString.contains("format/"))) {
            return paramString;
        }
        if (paramString.contains("?image")) {
            return paramString + "/format/webp";
        }
        if (paramString.contains("?image")) {
            Log.e("tag", paramString);
            return paramString;
        }
        return paramString + (paramString.contains("?") ? "&" : "?") + "imageView2/1/w/60/h/60";
    }

    /**
     * Builds the whole popup up front: an empty title falls back to the app name, WeChat
     * registration is tried once, and rows, heading and listeners are set from type; show() must
     * be called to display it.
     */
    public ShareDialog(Activity paramActivity, int paramInt, String paramString1, String paramString2, long paramLong) {
        this.activity = paramActivity;
        this.type = paramInt;
        this.imagePath = paramString1;
        this.itemId = paramLong;
        this.userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (TextUtils.isEmpty(paramString2)) {
            this.title = this.activity.getResources().getString(R.string.app_name);
        } else {
            this.title = paramString2;
        }

        this.wxApi = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        this.wxRegistered = this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        this.loadingDialog = new LoadingDialog(paramActivity);
        this.loadingDialog.setCancelable(false);

        this.contentView = LayoutInflater.from(this.activity).inflate(R.layout.popup_share, null);
        // Full-screen and focusable; older Android releases need a background drawable on a
        // PopupWindow for outside touches and Back to dismiss it, and the touch listener below
        // also covers taps above the sheet.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        this.shareLayout = ((LinearLayout) this.contentView.findViewById(R.id.share_layout));
        this.weixinFriendsLayout = ((LinearLayout) this.contentView.findViewById(R.id.weixin_friends));
        this.weixinMomentLayout = ((LinearLayout) this.contentView.findViewById(R.id.weixin_moment));
        this.weiboLayout = ((LinearLayout) this.contentView.findViewById(R.id.weibo));
        this.qzoneLayout = ((LinearLayout) this.contentView.findViewById(R.id.qzone));
        this.saveImageLayout = ((LinearLayout) this.contentView.findViewById(R.id.save_image));
        this.shareToLiveLayout = ((LinearLayout) this.contentView.findViewById(R.id.ll_share_to_live));
        this.cancelButton = ((Button) this.contentView.findViewById(R.id.cancle));
        this.shareToText = (TextView) this.contentView.findViewById(R.id.ps_tv_shareto);

        this.studyGroupsLayout = ((LinearLayout) this.contentView.findViewById(R.id.study_groups));

        this.line2Layout = ((LinearLayout) this.contentView.findViewById(R.id.layout_line2));

        // Same stored uid as userId; -1 means no saved login and hides both in-app rows.
        long loginUid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);

        //is login
        if (((paramInt == 1) || (paramInt == 2) || (paramInt == 4) || (paramInt == 7) || (paramInt == 8) ||
                (paramInt == 9) || (paramInt == 10)) && !NIMClient.getStatus().shouldReLogin() && (loginUid != -1L)) {
            // Reached only for types 1, 2, 4, 7, 8, 9 and 10 with a stored uid and a NIM session
            // that needs no re-login; types 7 and 8 hide the live row, the others show both rows.
            switch (paramInt) {
                default:
                    this.studyGroupsLayout.setVisibility(View.VISIBLE);
                    this.shareToLiveLayout.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    this.studyGroupsLayout.setVisibility(View.VISIBLE);
                    this.shareToLiveLayout.setVisibility(View.GONE);
                    break;
                case 8:
                    this.studyGroupsLayout.setVisibility(View.VISIBLE);
                    this.shareToLiveLayout.setVisibility(View.GONE);
            }

        } else {
            // Logged out, NIM needing re-login, or any other type: neither in-app row is offered.
            this.studyGroupsLayout.setVisibility(View.GONE);
            this.shareToLiveLayout.setVisibility(View.GONE);
        }

        // Only type 5 keeps the save-image row.
        if (paramInt != 5) {
            this.saveImageLayout.setVisibility(View.GONE);
        }
        // Sets the heading for types 4, 7, 8, 9, 10 and 11; other types keep the layout's own
        // text.
        switch (paramInt) {
            case 1:break;
            case 4:this.shareToText.setText("将群分享到");break;
            case 11:this.shareToText.setText("将打卡记录分享到");break;
            case 10:this.shareToText.setText("将合辑分享到");break;
            case 0:break;
            case 8:this.shareToText.setText("将截屏分享到");break;
            case 9:this.shareToText.setText("将活动分享到");break;
            case 2:break;
            case 7:this.shareToText.setText("将直播分享到");
        }

        // The second row is hidden only when all three of its entries are gone, e.g. type 0 hides
        // it while type 5 keeps it for save image.
        if ((this.studyGroupsLayout.getVisibility() == View.GONE) && (this.saveImageLayout.getVisibility() == View.GONE) && (this.shareToLiveLayout.getVisibility() == View.GONE)) {
            this.line2Layout.setVisibility(View.GONE);
        } else {
            this.line2Layout.setVisibility(View.VISIBLE);
        }

        this.weixinFriendsLayout.setOnClickListener(this);
        this.weixinMomentLayout.setOnClickListener(this);
        this.weiboLayout.setOnClickListener(this);
        this.qzoneLayout.setOnClickListener(this);
        this.studyGroupsLayout.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.saveImageLayout.setOnClickListener(this);
        this.shareToLiveLayout.setOnClickListener(this);

        // A touch whose y lies above the top of shareLayout closes the popup and is consumed;
        // touches on the sheet pass through.
        this.contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                if (y < shareLayout.getTop()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Anchors the popup to the bottom of the window; showDialog and showShare are plain aliases of
     * this.
     */
    public void show()
    {
        this.popupWindow.showAtLocation(this.contentView, Gravity.BOTTOM, 0, 0);
    }

    public void showDialog()
    {
        show();
    }

    public void showShare()
    {
        show();
    }

    /**
     * Does nothing when the popup is not showing.
     */
    public void dismiss()
    {
        if ((this.popupWindow != null) && (this.popupWindow.isShowing())) {
            this.popupWindow.dismiss();
        }
    }

    /**
     * Shows the loading spinner centered; within this class only loadThumbAndShare calls it.
     */
    public void showLoading()
    {
        this.loadingDialog.showLoadingMessage(this.activity.getString(R.string.loading));
        this.loadingDialog.show(Gravity.CENTER);
    }

    /**
     * Supplies the type 5 link parts; if a row is tapped before this call, the link carries zeros
     * and the text "null" for sign.
     */
    public void setShareParams(long pageId, long sharerId, long timestamp, String sign) {
        this.pageId = pageId;
        this.sharerId = sharerId;
        this.timestamp = timestamp;
        this.sign = sign;
    }

    /**
     * Passed only to the group and live pickers as the "teacherName" extra; it defaults to an
     * empty string.
     */
    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    /**
     * Supplies checkId for the type 11 and 12 links.
     */
    public void setShareHash(String checkId){
        this.checkId = checkId;
    }

    @Override
    public void onClick(View v) {
        // Cancel and every share row close the popup at once, except the WeChat rows for types
        // other than 8, which close it in sendWebpageToWechat only after WeChat passes its checks.
        switch (v.getId()){
            case R.id.cancle:
                this.popupWindow.dismiss();
                break;
            case R.id.weixin_friends:
                // Type 8 shares the local screenshot file itself as an image; if decoding fails
                // nothing is sent, yet the popup still closes, and no spinner is shown on this
                // path.
                if (this.type == 8) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
                    if (bitmap != null) {
                        ShareHelper.getInstance().shareImage(this.activity, SendMessageToWX.Req.WXSceneSession, bitmap, true);
                    }
                    this.popupWindow.dismiss();
                } else {
                    // Every other type sends a web page link with a thumbnail, possibly after a
                    // network download.
                    loadThumbAndShare(SendMessageToWX.Req.WXSceneSession);
                }
                break;
            case R.id.weixin_moment:
                if (this.type == 8) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
                    if (bitmap != null) {
                        ShareHelper.getInstance().shareImage(this.activity, SendMessageToWX.Req.WXSceneTimeline, bitmap, true);
                    }
                    this.popupWindow.dismiss();
                } else {
                    loadThumbAndShare(SendMessageToWX.Req.WXSceneTimeline);
                }
                break;
            case R.id.qzone:
                this.popupWindow.dismiss();
                trackShare();
                // Type 8 puts the local image path in a Bundle for the Tencent instance's a(...)
                // with a QqShareListener; other types build a link share in shareToQq.
                if(this.type == 8){
                    Bundle bundle = new Bundle();
                    bundle.putInt("req_type", 5);
                    bundle.putString("imageLocalUrl", this.imagePath);
                    bundle.putString("appName", "示例课堂");
                    bundle.putInt("cflag", 0);
                    Tencent.createInstance("YOUR_QQ_APP_ID", this.activity.getApplicationContext()).a(this.activity, bundle, new QqShareListener());
                }else {
                    this.shareToQq();
                }
                break;
            case R.id.weibo:
                this.popupWindow.dismiss();
                trackShare();
                // Without the Weibo client only a toast appears; type 8 hands the image path and
                // type to WBShareActivity, and other types go through shareToWeibo with a link.
                if (!CommonUtils.isAppInstalled(this.activity, "com.sina.weibo")) {
                    ToastHelper.showToast(this.activity, "微博客户端未安装");
                }else if (this.type == 8) {
                    Intent intent = new Intent(this.activity, WBShareActivity.class);
                    intent.putExtra("img_url", imagePath);
                    intent.putExtra("type", type);
                    this.activity.startActivity(intent);
                }else{
                    shareToWeibo();
                }
                break;
            case R.id.study_groups:
                this.popupWindow.dismiss();
                trackShare();
                // Only types 1 and 2 log a MobclickAgent event. The intent is sent for every
                // type.
                if (this.type == 1) {
                    MobclickAgent.onEvent(this.activity, "Album_share_group");
                } else if (this.type == 2) {
                    MobclickAgent.onEvent(this.activity, "Course_share_group");
                }
                // The picker receives the image path as "avatar", the title as "name", itemId,
                // type, teacherName and webShareUrl.
                Intent intent = new Intent(this.activity, SelectGroupActivity.class);
                intent.putExtra("avatar", this.imagePath);
                intent.putExtra("name", title);
                intent.putExtra("id", itemId);
                intent.putExtra("type", type);
                intent.putExtra("teacherName", this.teacherName);
                intent.putExtra("webShareUrl", this.webShareUrl);
                this.activity.startActivity(intent);
                break;
            // No trackShare here; with no listener set, the tap only closes the popup.
            case R.id.save_image:
                this.popupWindow.dismiss();
                if(this.saveImageListener != null){
                    this.saveImageListener.saveImageClick(v);
                }
                break;
            case R.id.ll_share_to_live:
                this.popupWindow.dismiss();
                trackShare();
                // Logs the same Umeng event names as the group row, then opens SelectLiveActivity
                // with the same extras.
                if (this.type == 1) {
                    MobclickAgent.onEvent(this.activity, "Album_share_group");
                } else if (this.type == 2) {
                    MobclickAgent.onEvent(this.activity, "Course_share_group");
                }
                Intent intent2 = new Intent(this.activity, SelectLiveActivity.class);
                intent2.putExtra("avatar", this.imagePath);
                intent2.putExtra("name", title);
                intent2.putExtra("id", itemId);
                intent2.putExtra("type", type);
                intent2.putExtra("teacherName", this.teacherName);
                intent2.putExtra("webShareUrl", this.webShareUrl);
                this.activity.startActivity(intent2);
                break;
        }
    }

    /**
     * Types 0, 1, 2, 3, 7 and 9 get a source label and an ActionReporter call with itemId; every
     * other type, e.g. 4 for a group, only logs the Umeng "Group_share" event with type=detail and
     * reports nothing.
     */
    private void trackShare() {
        String from = "";
        if (this.type == 0) {
            from = "TEACHER";
        } else if (this.type == 1) {
            from = "ALBUM";
        } else if (this.type == 2) {
            from = "COURSE";
        } else if (this.type == 3) {
            from = "THEME";
        } else if(this.type == 7){
            from = "LIVE";
        } else if(this.type == 9){
            from = "popupAd";
        } else {
            HashMap<String, String> data = new HashMap<>();
            data.put("type", "detail");
            MobclickAgent.onEvent(this.activity, "Group_share", data);
            return;
        }

        ActionReporter.getInstance().reportShare(itemId, from);
    }

    /**
     * Shows the spinner, then looks up the thumbnail URL in the file cache. A hit is decoded
     * through BitmapUtils.decodeThumbnail at 100 by 100, turned into PNG bytes and sent at once on
     * the caller's thread. A miss downloads on a new thread and hands the bytes to handler, which
     * does the send.
     */
    private void loadThumbAndShare(final int scene)
    {
        showLoading();
        File file = getCacheFile(toThumbUrl(imagePath));
        if (file.exists()){
            Bitmap bitmap = BitmapUtils.decodeThumbnail(file.getAbsolutePath(), 100, 100, false);
            byte[] thumbBytes = BitmapUtils.bitmapToPngBytes(bitmap, true);
            sendWebpageToWechat(scene, thumbBytes);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    // The message is taken up front so arg1 carries the scene; obj stays null
                    // after any caught exception, which later makes sendWebpageToWechat use the
                    // bundled icon.
                    Message msg = ShareDialog.this.handler.obtainMessage();
                    msg.arg1 = scene;
                    byte[] result = null;
                    try {
                        URL url = new URL(ShareDialog.toThumbUrl(imagePath));
                        int size = 100;
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        InputStream inputStream = null;
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        try {
                            // Only a 5-second connect timeout is set; the loop below reads the
                            // body in 1024-byte chunks until end of stream.
                            conn.setConnectTimeout(5000);
                            conn.setRequestMethod("GET");
                            inputStream = conn.getInputStream();

                            int loadSize = 1024;
                            byte[] bytes = new byte[loadSize];
                            int len = 0;
                            while((len = inputStream.read(bytes)) !=-1){
                                outStream.write(bytes,0,len);
                            }
                        } finally {
                            // The nested finally disconnects the connection even if closing the
                            // stream throws.
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } finally {
                                conn.disconnect();
                            }
                        }
                        outStream.close();

                        byte[] data = outStream.toByteArray();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only outWidth and outHeight from this decode are used, by the sizing
                        // math below.
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = 1;
                        // The sample size starts at the larger side-to-100 ratio, truncated and at
                        // least 1, e.g. a 400x300 (width x height) image gives ratios 4.0 and 3.0,
                        // so inSampleSize is 4.
                        double heightRatio = (options.outHeight * 1.0D / size);
                        double widthRatio = (options.outWidth * 1.0D / size);
                        if (heightRatio < widthRatio) {
                            options.inSampleSize = ((int)widthRatio);
                        } else {
                            options.inSampleSize = ((int)heightRatio);
                        }
                        if (options.inSampleSize <= 1) {
                            options.inSampleSize = 1;
                        }

                        // It then grows until pixels divided by it, in integer math, fall to 80000
                        // or below: 400x300 gives 120000/4 = 30000 and stays at 4, while 1000x1000
                        // starts at 10 and climbs to 13 (1000000/12 = 83333, /13 = 76923).
                        while (options.outHeight * options.outWidth / options.inSampleSize > 80000) {
                            options.inSampleSize += 1;
                        }

                        // keep the aspect ratio: the longer side stays at size
                        int thumbWidth = size;
                        int thumbHeight = size;
                        // For 400x300, heightRatio 3.0 is below widthRatio 4.0, so the thumbnail
                        // is 100 wide and 100*300/400 = 75 high; a taller image keeps height 100
                        // and scales its width.
                        if (heightRatio < widthRatio){
                            thumbHeight = (int)(1.0D * size * options.outHeight / options.outWidth);
                        }else {
                            thumbWidth = (int)(size * 1.0D * options.outWidth / options.outHeight);
                        }

                        options.inJustDecodeBounds = false;
                        // This second decode applies inSampleSize; createScaledBitmap then resizes
                        // to the exact thumbnail size, and the PNG bytes of that become the
                        // result.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        if (bitmap != null) {
                            Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
                            if (thumbBitmap != null) {
                                result = BitmapUtils.bitmapToPngBytes(thumbBitmap, false);
                            }
                            // createScaledBitmap can return its input when the size already
                            // matches, so the source is recycled only when it is a different
                            // object.
                            if (bitmap != thumbBitmap) {
                                bitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent after success or after any caught exception, so the spinner is always
                    // followed by a send attempt.
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Created by the field initializer during construction, so it runs on the looper of the thread
     * that built the dialog; arg1 is the WeChat scene and obj is the thumbnail bytes or null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] response = (byte[])msg.obj;
            ShareDialog.this.sendWebpageToWechat(msg.arg1, response);
        }
    };

    /**
     * Retries registration if the constructor's attempt failed, then requires an installed WeChat
     * whose supported API is at least Build.SDK_INT; otherwise it shows a toast, drops the spinner
     * and leaves the popup open.
     */
    private void sendWebpageToWechat(int scene, byte[] thumbData) {
        if (!this.wxRegistered) {
            this.wxRegistered = this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        boolean isWXInstalled = this.wxApi.isWXAppInstalled();
        boolean isWXSupport = isWXInstalled && (this.wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
        if (!(isWXInstalled && isWXSupport)) {
            ToastHelper.showToast(this.activity, "微信客户端未安装");
            this.loadingDialog.dismiss();
            return;
        }
        trackShare();
        this.popupWindow.dismiss();

        // Types with no branch here, such as 8, leave the link null.
        String url = null;
        if (this.type == 0) {
            url = teacherPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 1) {
            url = albumPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 2) {
            url = coursePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 3) {
            url = themePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 4) {
            url = groupPrefix + itemId;
        } else if(this.type == 5){
            url = AppConfig.shareContentUrl +"?sharerId="+this.sharerId + "&pageId=" + this.pageId + "&timestamp=" + this.timestamp + "&sign=" + this.sign;
        } else if(this.type == 6){
            url = AppConfig.shareReportUrl + "?courseId=" + itemId + "&shareId=" + this.userId;
        } else if(this.type == 7){
            url = livePrefix + itemId;
        } else if(this.type == 9){
            url = this.webShareUrl;
        } else if(this.type == 10){
            url = AppConfig.packagesWebUrl + itemId;
        } else if(this.type == 11){
            url = AppConfig.shareCheckesUrl + this.checkId;
        } else if(this.type == 12){
            url = AppConfig.shareCheckesUrl + this.checkId + "/rank";
        }
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = this.title;
        // Only type 9 uses the caller's description; others get the fixed default summary.
        if(this.type == 9){
            msg.description = this.description;
        }else {
            msg.description = "随时随地跟牛人学知识。";
        }

        // A null thumbnail, from a failed download or decode, falls back to the share_icon
        // drawable compressed to PNG.
        if (thumbData != null){
            msg.thumbData = thumbData;
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.share_icon);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            msg.thumbData = bos.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("webpage");
        req.message = msg;
        req.scene = scene;

        this.wxApi.sendReq(req);
        // The spinner is dismissed right after sendReq returns.
        this.loadingDialog.dismiss();

        this.wxApi.handleIntent(this.activity.getIntent(), new WXEntryActivity());
    }

    /**
     * Repeats the same type-to-link mapping and passes it, with the 60x60 thumbnail URL as
     * imageUrl, to the Tencent instance's a(...); it does not call trackShare itself, because
     * onClick did so before calling it.
     */
    private void shareToQq() {
        Bundle bundle = new Bundle();

        String targetUrl = null;
        if (this.type == 0) {
            targetUrl = teacherPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 1) {
            targetUrl = albumPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 2) {
            targetUrl = coursePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 3) {
            targetUrl = themePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 4) {
            targetUrl = groupPrefix + itemId;
        } else if(this.type == 5){
            targetUrl = AppConfig.shareContentUrl +"?sharerId="+this.sharerId + "&pageId=" + this.pageId + "&timestamp=" + this.timestamp + "&sign=" + this.sign;
        } else if(this.type == 6){
            targetUrl = AppConfig.shareReportUrl + "?courseId=" + itemId + "&shareId=" + this.userId;
        } else if(this.type == 7){
            targetUrl = livePrefix + itemId;
        } else if(this.type == 9){
            targetUrl = webShareUrl;
        } else if(this.type == 10){
            targetUrl = AppConfig.packagesWebUrl + itemId;
        } else if(this.type == 11){
            targetUrl = AppConfig.shareCheckesUrl + checkId;
        } else if(this.type == 12){
            targetUrl = AppConfig.shareCheckesUrl + checkId + "/rank";
        }
        bundle.putInt("req_type", 1);
        bundle.putString("title", this.title);
        if(this.type == 9){
            bundle.putString("summary", this.description);
        }else {
            bundle.putString("summary", "随时随地跟牛人学知识。");
        }
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("imageUrl", toThumbUrl(this.imagePath));
        bundle.putString("appName", "示例课堂");
        bundle.putInt("cflag", 0);
        Tencent.createInstance("YOUR_QQ_APP_ID", this.activity.getApplicationContext()).a(this.activity, bundle, new QqShareListener());
    }

    /**
     * Only cancel and error react: both dismiss loadingDialog, while onComplete does nothing.
     */
    private class QqShareListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onCancel() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onError(UiError error) {
            // A null error.c shows an install prompt; otherwise c is appended to a failure toast.
            String msg = error.c;
            if(msg == null) {
                ToastHelper.showToast(activity, "请安装QQ");
            } else {
                ToastHelper.showToast(activity, "分享失败:" + error.c);
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

    }

    /**
     * WBShareActivity receives the link as "action_url" with the raw image path and the title, but
     * no "type" extra, unlike the type 8 path in onClick.
     */
    private void shareToWeibo() {
        String url = null;
        if (this.type == 0) {
            url = teacherPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 1) {
            url = albumPrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 2) {
            url = coursePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 3) {
            url = themePrefix + itemId + "?userId=" + this.userId;
        } else if (this.type == 4) {
            url = groupPrefix + itemId;
        } else if(this.type == 5){
            url = AppConfig.shareContentUrl +"?sharerId="+this.sharerId + "&pageId=" + this.pageId + "&timestamp=" + this.timestamp + "&sign=" + this.sign;
        } else if(this.type == 6){
            url = AppConfig.shareReportUrl + "?courseId=" + itemId + "&shareId=" + this.userId;
        } else if(this.type == 7){
            url = livePrefix + itemId;
        } else if(this.type == 9){
            url = this.webShareUrl;
        } else if(this.type == 10){
            url = AppConfig.packagesWebUrl + itemId;
        } else if(this.type == 11){
            url = AppConfig.shareCheckesUrl + checkId;
        } else if(this.type == 12){
            url = AppConfig.shareCheckesUrl + checkId + "/rank";
        }

        Intent intent = new Intent(this.activity, WBShareActivity.class);
        intent.putExtra("action_url", url);
        intent.putExtra("img_url", this.imagePath);
        intent.putExtra("title", this.title);
        this.activity.startActivity(intent);
    }

    public void setSaveImageListener(SaveImageListener saveImageListener) {
        this.saveImageListener = saveImageListener;
    }

    /**
     * Callback for the save-image row, which is visible only for type 5; it receives the tapped
     * view.
     */
    public interface SaveImageListener{
        void saveImageClick(View view);
    }

    /**
     * Supplies the type 9 link and summary; empty values fall back to the default summary and a
     * fixed fallback URL, so neither field is empty after this call.
     */
    public void setWebShare(String webShareUrl, String description){
        this.webShareUrl = webShareUrl;
        this.description = description;
        if(TextUtils.isEmpty(this.description)){
            this.description = "随时随地跟牛人学知识。";
        }
        if(TextUtils.isEmpty(this.webShareUrl)){
            this.webShareUrl = "https://share.example";
        }
    }
}
