/*
 * Lets a user send an album or live course as a gift to a friend through WeChat, along with a
 * personal message. onCreate reads the item from the intent and copies its fields according to the
 * type string. It then wires the views and requests a quote keyed by shareFreeId; cancelTasks
 * fills the card from the returned quoteData. A share button stores the WeChat scene and requests
 * a message id with the current quote. On success, dispatchMessage builds a thumbnail, either from
 * the cache or from a background download, and passes it to sendToWeixin. The quote and message-id
 * calls share one request field, so starting one cancels the other.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGiveShareMessageIdData;
import com.welrovex.jdxk.net.data.GetGiveShareQuoteData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import com.welrovex.jdxk.utils.KeyboardWatcher;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.welrovex.jdxk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GiveShareActivity extends RefreshListPage implements View.OnClickListener, View.OnTouchListener, KeyboardWatcher.KeyboardListener {

    private LinearLayout weixinButton;
    private LinearLayout weixinCircleButton;

    private LinearLayout titleLeft;

    private RoundedImageView avatarView;
    private ImageView coverView;
    private TextView nameText;
    private TextView teacherText;
    private TextView priceText;

    private ScrollView scrollView;
    private EditText messageEdit;

    private EmptyView emptyView;

    private KeyboardWatcher keyboardHelper;

    private IWXAPI wxApi;

    /**
     * Keys both server calls for this gift; it is -1 when the intent has no shareFreeId extra.
     */
    private long shareFreeId;
    /**
     * Item price after dividing the bean's integer value by 100, so 1990 becomes 19.9.
     */
    private float price;

    /**
     * Checked against six exact strings in onCreate, and later only with contains("1") for albums
     * or contains("5") for live courses.
     */
    private String type;
    private Object data;

    private String coverUrl = "";
    private String objectName = "";
    private long objectId;
    private String teacherName = "";
    /**
     * Either "album" or "live", passed with each share report. It stays null when type holds
     * neither digit.
     */
    private String shareType;

    /**
     * Used as the shared and displayed quote whenever the edit box is empty.
     */
    private final String defaultQuote = "赠吾友，愿不在惧怕每个不眠之夜。";

    private GetGiveShareQuoteData quoteParams;
    /**
     * Set by the message-id reply and appended to AppConfig.giftsWebUrl to form the shared link.
     */
    private long messageId;
    private GetGiveShareMessageIdData messageIdParams;
    private GetGiveShareQuoteData.GiveShareQuoteData quoteData;

    /**
     * Scene from the last share button pressed. The share itself happens later, after the
     * message-id reply, so the choice has to be kept here.
     */
    private int scene;

    private InputMethodManager inputMethodManager;

    /**
     * Single pending request shared by onFinish and onPopupDismissed; each one cancels the
     * previous request before replacing it.
     */
    private BaseRequest<BaseResponseData> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giveshare);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        Intent intent = getIntent();

        type = intent.getStringExtra("type");
        data = intent.getSerializableExtra("dec_obj");
        shareFreeId = intent.getLongExtra("shareFreeId", -1);

        // Without a type or payload there is nothing to show, so the page closes through
        // onBackPressed instead of setting up views.
        if (!TextUtils.isEmpty(type) && data != null) {
            // Each branch casts data to the bean that matches its type string, so a mismatched
            // payload throws ClassCastException. An unknown type leaves the empty-string and zero
            // defaults in place.
            if ("1".equals(type)) {
                Album album = (Album) data;
                coverUrl = album.cover;
                objectName = album.name;
                teacherName = album.author;
                price = album.payPrice / 100.f;
                objectId = album.id;
            } else if ("1_pay".equals(type)) {
                OrderItemObj albumObj = (OrderItemObj) data;
                coverUrl = albumObj.pic;
                objectName = albumObj.title;
                teacherName = albumObj.teacherName;
                price = albumObj.price / 100f;
                objectId = albumObj.id;
            } else if ("5".equals(type)) {
                // Live details take objectId from groupId rather than a plain id.
                GetLiveDetailData.LiveDetailData liveDetailData = (GetLiveDetailData.LiveDetailData) data;
                coverUrl = liveDetailData.pubLiveDetailResult.cover;
                objectName = liveDetailData.pubLiveDetailResult.name;
                teacherName = liveDetailData.pubLiveDetailResult.teacherName;
                price = liveDetailData.pubLiveDetailResult.price / 100.f;
                objectId = liveDetailData.pubLiveDetailResult.groupId;
            } else if ("5_pay".equals(type)) {
                OrderItemObj liveObj = (OrderItemObj) data;
                coverUrl = liveObj.pic;
                objectName = liveObj.title;
                teacherName = liveObj.teacherName;
                price = liveObj.price / 100.f;
                objectId = liveObj.id;
            } else if ("1_detail".equals(type)) {
                // Gift-record beans carry the item id in target.
                GetGiveShareRecordListData.GiveShareRecordListData.DataBean albumObj = (GetGiveShareRecordListData.GiveShareRecordListData.DataBean) data;
                coverUrl = albumObj.cover;
                objectName = albumObj.name;
                teacherName = albumObj.teacherName;
                price = albumObj.price / 100f;
                objectId = albumObj.target;
            } else if ("5_detail".equals(type)) {
                GetGiveShareRecordListData.GiveShareRecordListData.DataBean liveObj = (GetGiveShareRecordListData.GiveShareRecordListData.DataBean) data;
                coverUrl = liveObj.cover;
                objectName = liveObj.name;
                teacherName = liveObj.teacherName;
                price = liveObj.price / 100f;
                objectId = liveObj.target;
            }

            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

            titleLeft = (LinearLayout) findViewById(R.id.title_left);

            weixinButton = (LinearLayout) findViewById(R.id.ags_ll_weixin);
            weixinButton.setBackgroundDrawable(CommonUtils.createRoundedBackground("#00cc00", 30));
            weixinCircleButton = (LinearLayout) findViewById(R.id.ags_ll_weixin_circle);
            weixinCircleButton.setBackgroundDrawable(CommonUtils.createRoundedBackground("#47b3ff", 30));

            avatarView = (RoundedImageView) findViewById(R.id.ags_riv_avatar);
            coverView = (ImageView) findViewById(R.id.ags_iv_album_cover);
            nameText = (TextView) findViewById(R.id.ags_tv_objname);
            teacherText = (TextView) findViewById(R.id.ags_tv_objteacher_name);
            priceText = (TextView) findViewById(R.id.ags_tv_obj_price);
            scrollView = (ScrollView) findViewById(R.id.ags_sll_root);
            messageEdit = (EditText) findViewById(R.id.ags_et_message);
            // The cursor stays hidden until the box is tapped; onClick turns it on.
            messageEdit.setCursorVisible(false);

            // Album types show the square cover and live types show the rounded avatar, both
            // loaded from coverUrl with a width parameter that matches the view's pixel size. Load
            // failures are only logged.
            if (type.contains("1")) {
                shareType = "album";
                coverView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);

                try {
                    ImageFetcher3.getInstance().fetchImage(coverView, BitmapUtils.addImageWidthParam(coverUrl, CommonUtils.dpToPx(100)), CommonUtils.dpToPx(100), -1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type.contains("5")) {
                shareType = "live";
                coverView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);

                try {
                    ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(coverUrl, CommonUtils.dpToPx(102)), CommonUtils.dpToPx(102), -1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            quoteParams = new GetGiveShareQuoteData();
            messageIdParams = new GetGiveShareMessageIdData();

            titleLeft.setOnClickListener(this);
            weixinButton.setOnClickListener(this);
            weixinCircleButton.setOnClickListener(this);
            messageEdit.setOnClickListener(this);
            scrollView.setOnTouchListener(this);

            // Registered here and unregistered in onDestroy.
            keyboardHelper = new KeyboardWatcher(this);
            keyboardHelper.setListener(this);

            emptyView = new EmptyView(this);
            emptyView.attachTo(findViewById(android.R.id.content));
            // Tapping the empty view's icon or refresh area retries the quote request.
            emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
                @Override
                public void onEmptyViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.empty_iv_no_data_icon:
                        case R.id.empty_ll_refresh_layout:
                            onFinish();
                            break;
                        default:
                            break;
                    }
                }
            });

            // Starts the first quote load once every view and listener exists, because the
            // callbacks touch them.
            onFinish();
        } else {
            onBackPressed();
        }

    }

    private void onFinish() {
        emptyView.setState(3);
        // The quote is fetched per gift, so shareFreeId must be set before every call.
        quoteParams.shareFreeId = shareFreeId;
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getGiveShareQuote(quoteParams, new BaseRequest.BaseResponseListener<GetGiveShareQuoteData.GiveShareQuoteData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int requestCode, String message, BaseResponse<GetGiveShareQuoteData.GiveShareQuoteData> baseResponse) {
                // quoteData is stored before message 101 is posted, so anything reacting to 101
                // can read it. A failure posts 102 with the server text, or a fallback string when
                // that text is empty.
                if (requestCode == BaseResponse.RESPONSE_CODE_OK) {
                    quoteData = baseResponse.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    if (message != null && message.length() > 0) {
                        msg.obj = message;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    /**
     * Requests a message id for this gift, sending the edit text as the quote, or defaultQuote
     * when the box is empty. Success stores messageId and posts 0, which starts the thumbnail and
     * the share. Failure posts -1 with the server text or a fallback, which closes the loading
     * dialog and shows that text.
     */
    private void onPopupDismissed() {
        showToastMessage(getString(R.string.loading));
        messageIdParams.shareFreeId = shareFreeId;
        messageIdParams.quote = TextUtils.isEmpty(messageEdit.getText().toString()) ? defaultQuote : messageEdit.getText().toString();
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getGiveShareMessageId(messageIdParams, new BaseRequest.BaseResponseListener<GetGiveShareMessageIdData.GiveShareMessageIdData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int requestCode, String message, BaseResponse<GetGiveShareMessageIdData.GiveShareMessageIdData> baseResponse) {
                if (requestCode == BaseResponse.RESPONSE_CODE_OK) {
                    messageId = baseResponse.data.id;
                    handler.sendEmptyMessage(0);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    if (message != null && message.length() > 0) {
                        msg.obj = message;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void cancelTasks() {
        fillViews();
        emptyView.setState(2);
    }

    private void fillViews() {
        nameText.setText(objectName);
        teacherText.setText(teacherName);
        priceText.setText("￥" + CommonUtils.formatTwoDecimals(price));
        // The server decides both the starting text and whether the user may change it.
        messageEdit.setText(quoteData.quote);
        messageEdit.setEnabled(quoteData.editable);
    }

    @Override
    public void showFooterFail() {
        emptyView.setState(4);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.ags_et_message:
                messageEdit.setCursorVisible(true);
                break;
            case R.id.ags_ll_weixin:
                // The scene is saved first because the message-id reply arrives asynchronously and
                // the share is sent from dispatchMessage.
                scene = SendMessageToWX.Req.WXSceneSession;
                onPopupDismissed();
                ActionReporter.getInstance().reportOne2OnePresent(this, objectId, shareType, "friends");
                break;
            case R.id.ags_ll_weixin_circle:
                scene = SendMessageToWX.Req.WXSceneTimeline;
                onPopupDismissed();
                ActionReporter.getInstance().reportOne2OnePresent(this, objectId, shareType, "moments");
                break;
            default:
                break;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 0:
                shareWithThumb(scene);
                break;
            case R.id.ags_ll_weixin:
                // obj is null when the download failed; sendToWeixin then falls back to the
                // bundled share icon.
                sendToWeixin(msg.arg1, (byte[]) msg.obj);
                break;
            case -1:
                loadingDialog.dismiss();
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }
    }

    /**
     * When ShareDialog already cached the cover thumbnail, it is decoded within 150 by 150,
     * compressed and shared at once. Otherwise a worker thread downloads it and posts the bytes
     * back, because the share must be sent from dispatchMessage.
     */
    private void shareWithThumb(final int scene) {
        File fileTh = ShareDialog.getCacheFile(ShareDialog.toThumbUrl(coverUrl));
        if (fileTh.exists()) {
            sendToWeixin(scene, BitmapUtils.compressToMaxBytes(BitmapUtils.decodeThumbnail(fileTh.getAbsolutePath(), 150, 150, false), true, 0x8000));
        } else {
            // Cover is not cached yet: download it and build the thumbnail off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message is taken before the download so it can still be posted, with obj
                    // left null, if anything below throws.
                    Message msg = handler.obtainMessage(R.id.ags_ll_weixin);
                    msg.arg1 = scene;
                    HttpURLConnection conn = null;
                    InputStream inputStream = null;
                    try {
                        URL url = new URL(ShareDialog.toThumbUrl(coverUrl));
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("GET");

                        inputStream = conn.getInputStream();
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, len);
                        }
                        outStream.close();
                        inputStream.close();

                        byte[] data = outStream.toByteArray();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // Sample size is the larger of height/100 and width/100, truncated. A 1000
                        // by 800 image gives 8 and 10, so inSampleSize is 10.
                        double scaleHeight = options.outHeight * 1.0 / 100;
                        double scaleWidth = options.outWidth * 1.0 / 100;
                        options.inSampleSize = (int) (scaleHeight < scaleWidth ? scaleWidth : scaleHeight);
                        // Images no larger than 200 pixels on their longer side truncate to 1 or
                        // 0, and both decode at full size.
                        if (options.inSampleSize <= 1) {
                            options.inSampleSize = 1;
                        }

                        // Keep the decoded image small enough for a share thumbnail
                        while (options.outHeight * options.outWidth / options.inSampleSize > 80000) {
                            // For the 1000 by 800 example, 800000 / 10 is exactly 80000, which is
                            // not above the limit, so the size stays 10.
                            options.inSampleSize += 1;
                        }

                        int thumbHeight = 150;
                        int thumbWidth = 150;

                        // The longer side becomes 150 and the shorter keeps the aspect ratio, so
                        // the 1000 by 800 example scales to 150 by 120.
                        if (scaleHeight < scaleWidth) {
                            thumbHeight = (int) (150 * 1.0 * options.outHeight / options.outWidth);
                        } else {
                            thumbWidth = (int) (150 * 1.0 * options.outWidth / options.outHeight);
                        }

                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = null;

                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        if (bitmap != null) {
                            // createScaledBitmap may return its input unchanged, so the source is
                            // recycled only when a new bitmap was made.
                            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
                            if (thumb != null) {
                                msg.obj = BitmapUtils.compressToMaxBytes(thumb, false, 0x8000);

                            }
                            if (bitmap != thumb) {
                                bitmap.recycle();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    // Posted in every case; obj stays null when the download or decode failed.
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Requires an installed WeChat app whose supported API is at least the SDK level; otherwise it
     * shows a toast and closes the loading dialog. The shared page links to giftsWebUrl followed
     * by messageId, so it must run after the message-id reply.
     */
    private void sendToWeixin(int scene, byte[] thumbData) {
        boolean flag = wxApi.isWXAppInstalled() && (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
        if (!flag) {
            ToastHelper.showToast(this, "微信客户端未安装");
            loadingDialog.dismiss();
        } else {
            String url = AppConfig.giftsWebUrl + messageId;

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            String title = "";
            // Sender name from the last-login preferences, or an empty string if none is saved.
            String name = SharedPrefs.getInstance().getString("last_login", "name", "");
            if (type.contains("1")) {
                // Chat titles leave out the item name, while timeline titles include it.
                title = (scene == SendMessageToWX.Req.WXSceneSession ? (name + "送了一个课程给你") : (name + "送了一个《" + objectName + "》课程给你"));
            } else if (type.contains("5")) {
                title = (scene == SendMessageToWX.Req.WXSceneSession ? (name + "送了一个直播课给你") : (name + "送了一个" + objectName + "直播课给你"));
            }

            msg.title = title;
            // The item name and the quote are joined by CRLF, using the same empty-box fallback as
            // the message-id request.
            msg.description = objectName + "\r\n" + (TextUtils.isEmpty(messageEdit.getText().toString()) ? defaultQuote : messageEdit.getText().toString());
            if (thumbData != null && thumbData.length > 0) {
                msg.thumbData = thumbData;
            } else {
                // Used when no thumbnail bytes arrived; the bundled icon is encoded as PNG at full
                // quality.
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                msg.thumbData = baos.toByteArray();
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = ShareDialog.createTransactionId("webpage");
            req.message = msg;
            req.scene = scene;

            wxApi.sendReq(req);
            // The dialog closes as soon as sendReq returns, without waiting for WeChat's result.
            loadingDialog.dismiss();

            wxApi.handleIntent(getIntent(), new WXEntryActivity());
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Posted so the scroll runs after the layout has resized for the keyboard, keeping the
        // message box in view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // keyboardHelper is only created when the intent carried data, so it can be null here.
        if (keyboardHelper != null) {
            keyboardHelper.unregister();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch down on the scroll view hides the soft keyboard. Returning false lets the
        // ScrollView still handle the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }
}
