/*
 * Shares either a local image file or a web page with an image to Weibo, taking the URLs, title
 * and type from the intent extras. onCreate stops early with a toast asking to install the client
 * when shareApi.a() is false; otherwise, after 200 ms, it shows a loading dialog and uses the
 * saved token, or starts SSO authorization whose result arrives in a(Bundle). Type 8 shares the
 * file at imageUrl through shareImage; any other type goes through shareFromUrl, which uses a
 * cached file or downloads the image on a worker thread and hands the bytes back through handler
 * to handleMessage. The response from Weibo comes back through onNewIntent to a(baseResp), which
 * dismisses the dialog and finishes the activity.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.sina.weibo.sdk.a.b_2;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.e;
import com.sina.weibo.sdk.api.share.f;
import com.sina.weibo.sdk.api.share.i;
import com.sina.weibo.sdk.api.share.m;
import com.sina.weibo.sdk.d.k;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WBShareActivity extends BaseActivity implements MessageCallback, com.sina.weibo.sdk.a.c_2, e.a_2 {

    private f shareApi;
    private com.sina.weibo.sdk.a.a.a_2 ssoHandler;
    /**
     * Carries the downloaded image bytes from the worker thread in shareFromUrl back to
     * handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private String imageUrl;
    private String actionUrl;
    private String shareTitle;
    /**
     * Read from the "type" extra with -1 as the default; only the value 8 selects the local-image
     * share.
     */
    private int shareType;

    @Override
    public void handleMessage(android.os.Message msg) {
        // msg.obj stays null when the download failed, because the worker thread sends the message
        // even after an exception.
        byte[] data = (byte[]) msg.obj;
        Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        // An empty download or bytes that do not decode both end here with a failure toast and
        // finish.
        if (bmp == null) {
            loadingDialog.dismissLoading();
            ToastHelper.showToast(this, "分享失败");
            finish();
            return;
        }
        // Scaled to exactly 300 x 300 without filtering, ignoring the aspect ratio of the source.
        bmp = Bitmap.createScaledBitmap(bmp, 300, 300, false);
        shareWebpage(bmp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag="微博分享页";
        pendingState=1;

        Intent intent = getIntent();
        actionUrl=intent.getStringExtra("action_url");
        imageUrl =intent.getStringExtra("img_url");
        shareTitle=intent.getStringExtra("title");
        shareType=intent.getIntExtra("type",-1);

        final com.sina.weibo.sdk.a.a_2 authInfo = new com.sina.weibo.sdk.a.a_2(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,"
                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                + "follow_app_official_microblog," + "invitation_write");
        shareApi = m.a(this, "YOUR_WEIBO_APP_KEY");
        if(!shareApi.a()){
            ToastHelper.showToast(this,"请安装微博客户端");
            finish();
            return;
        }
        // The 200 ms delay runs the token check after onCreate has returned; cancelTasks here
        // shows the loading dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTasks();
                b_2 accessToken = SharedPrefs.readWeiboToken(WBShareActivity.this);
                if (accessToken.a()) {
                    if(shareType==8){
                        // For type 8, imageUrl holds a local file path, not a URL.
                        Bitmap bitmap=BitmapFactory.decodeFile(imageUrl);
                        shareImage(bitmap);
                    }
                    else{
                        shareFromUrl();
                    }
                } else {
                    // Only this branch creates ssoHandler, so onActivityResult forwards results
                    // only after authorization has been started.
                    ssoHandler = new com.sina.weibo.sdk.a.a.a_2(WBShareActivity.this, authInfo);
                    ssoHandler.a(WBShareActivity.this);
                }
            }
        }, 200);
    }

    @Override
    public void a(Bundle bundle) {
        b_2 accessToken = b_2.a(bundle);
        if (accessToken != null && accessToken.a()) {
            // 保存 Token
            SharedPrefs.saveWeiboToken(this, accessToken);
            if (shareType == 8) {
                shareImage(BitmapFactory.decodeFile(imageUrl));
            } else {
                shareFromUrl();
            }
        } else {
            ToastHelper.showToast(this, "分享失败");
        }
    }

    @Override
    public void b() {
        finish();
    }

    @Override
    public void a(com.sina.weibo.sdk.c.c_2 exception) {
        exception.printStackTrace();
        loadingDialog.dismissLoading();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Hands the returned intent to shareApi with this activity as the receiver, which is how
        // a(baseResp) is reached.
        super.onNewIntent(intent);
        shareApi.a(intent, this);
    }

    @Override
    public void a(com.sina.weibo.sdk.api.share.c_2 baseResp) {
        loadingDialog.dismissLoading();
        // 0 shows a success toast; 2 clears the saved token before the failure toast, so the next
        // share authorizes again; any other value shows nothing. Every path dismisses the dialog
        // and finishes.
        switch (baseResp.b) {
            case 0:
                Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                SharedPrefs.clearWeiboToken(this);
                Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        finish();
    }

    /**
     * Does nothing unless shareApi.b() is true, so no request is sent and the loading dialog stays
     * up in that case.
     */
    private void shareImage(Bitmap bmp){
        if (shareApi.b()) {
            shareApi.d();
            // 10485760 bytes is 10 x 1024 x 1024, i.e. 10 MiB; the compressed bytes are decoded
            // back into a bitmap for the message.
            byte[] data = BitmapUtils.compressToMaxBytes(bmp, true, 10485760L);
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            com.sina.weibo.sdk.api.b_2 weiboMessage = new com.sina.weibo.sdk.api.b_2();
            TextObject textObject = new TextObject();
            textObject.g = "随时随地跟牛人学知识";
            weiboMessage.a = textObject;
            ImageObject imageObject = new ImageObject();
            imageObject.a(bmp);
            // The same bitmap is used for the image and its thumbnail.
            Bitmap thumbBmp = bmp;
            imageObject.b(thumbBmp);
            imageObject.e = "";
            weiboMessage.b = imageObject;
            i request = new i();
            // The current time in milliseconds is used as the request's string value, so two
            // requests made in different milliseconds get different strings.
            request.a = String.valueOf(System.currentTimeMillis());
            request.b = weiboMessage;
            shareApi.a(this, request);
        }
    }

    /**
     * Sends a message with text, image and web page objects when shareApi.c() is at least 10351,
     * and a single web page object otherwise; either way the bitmap should be the 300 x 300 one
     * from shareFromUrl or handleMessage.
     */
    private void shareWebpage(Bitmap bitmap) {
        if (shareApi.b()) {
            shareApi.d();
            int supportApi = shareApi.c();
            if (supportApi >= 10351) {
                com.sina.weibo.sdk.api.b_2 weiboMessage = new com.sina.weibo.sdk.api.b_2();
                TextObject textObject = new TextObject();
                textObject.g = "随时随地跟牛人学知识";
                weiboMessage.a = textObject;
                ImageObject imageObject = new ImageObject();
                imageObject.a(bitmap);
                Bitmap thumbBmp = bitmap;
                imageObject.b(thumbBmp);
                imageObject.e = "";
                weiboMessage.b = imageObject;
                WebpageObject webObject = new WebpageObject();
                webObject.c = k.a();
                webObject.d_3 = shareTitle;
                webObject.e = "随时随地跟牛人学知识";
                webObject.a = actionUrl;
                webObject.g = "随时随地跟牛人学知识";
                // The web page object also gets the same bitmap that was set on the image object.
                webObject.a(bitmap);
                weiboMessage.c = webObject;
                i request = new i();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;
                shareApi.a(this, request);
            } else {
                // 微博旧版客户端分享
                com.sina.weibo.sdk.api.a_2 mediaMessage = new com.sina.weibo.sdk.api.a_2();
                WebpageObject webpage = new WebpageObject();
                webpage.c = k.a();
                webpage.d_3 = shareTitle;
                webpage.g = "随时随地跟牛人学知识";
                webpage.a = actionUrl;
                mediaMessage.a = webpage;
                com.sina.weibo.sdk.api.share.g request = new com.sina.weibo.sdk.api.share.g();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = mediaMessage;
                shareApi.a(this, request);
            }
        }
    }

    /**
     * A cached file is decoded directly to at most 300 x 300; otherwise the image is downloaded,
     * and handleMessage continues the share once the bytes arrive.
     */
    private void shareFromUrl(){
        final File desFile=getCacheFile(imageUrl);
        if(desFile.exists()){
            Bitmap bmp= BitmapUtils.decodeThumbnail(desFile.getAbsolutePath(),300,300,false);
            shareWebpage(bmp);
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message is taken before the request starts so it can be sent whether or
                    // not the download succeeds.
                    android.os.Message message = handler.obtainMessage();
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    try {
                        byte[] bytes2 = null;
                        URL url = new URL(imageUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set (5000 ms); reads have no timeout set
                        // here.
                        connection.setConnectTimeout(5 * 1000);
                        connection.setRequestMethod("GET");
                        inputStream = connection.getInputStream();
                        //把得到的图片转换成字节流形势
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        // Copies the body in 1024-byte chunks until read returns -1 at the end of
                        // the stream.
                        while ((len = inputStream.read(buf)) != -1) {
                            arrayOutputStream.write(buf, 0, len);
                        }
                        arrayOutputStream.close();
                        inputStream.close();
                        bytes2 = arrayOutputStream.toByteArray();
                        message.obj = bytes2;
                    } catch (Exception e) {

                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Sent after the finally block, so handleMessage runs once per download, with
                    // obj null on any failure.
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Builds the cache path from the URL, creating the folders if needed. The hash picks one of 20
     * subfolders, e.g. a hash of 45 gives folder "5", and the file name is the MD5 of the URL.
     */
    private File getCacheFile(String url) {
        File cacheDir = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        int folder = Math.abs(url.hashCode()) % 20;
        File cacheFolder = new File(cacheDir, String.valueOf(folder));
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        File cacheFile = new File(cacheFolder, CommonUtils.md5(url));
        return cacheFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        if (ssoHandler != null) {
            ssoHandler.a(requestCode, resultCode, data);
        }
    }

    /**
     * Despite the name, this only shows the loading dialog centred with the loading string.
     */
    public void cancelTasks() {
        loadingDialog.setLoadingText(getString(R.string.loading));
        loadingDialog.showWithGravity(Gravity.CENTER);
    }

}
