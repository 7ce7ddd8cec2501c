/*
 * Shares a bitmap to WeChat as an image message through a single, lazily created IWXAPI.
 * shareImage acts only for a BaseActivity and can show a loading message first. It then either
 * reports that WeChat is missing, or compresses the image, builds a thumbnail, sends the request
 * for the given scene and dismisses the loading dialog.
 */
package com.welrovex.jdxk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class ShareHelper {
	private static ShareHelper instance;

	private final IWXAPI wxApi;

	private ShareHelper() {
		wxApi = WXAPIFactory.createWXAPI(MyApplication.getInstance().getApplication(), "YOUR_WECHAT_APP_ID", true);
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static ShareHelper getInstance() {
		if (instance == null) {
			instance = new ShareHelper();
		}
		return instance;
	}

	public void shareImage(final Context context, int scene, Bitmap imgBmp, boolean needLoading) {
		if (!(context instanceof BaseActivity)) {
			return;
		}
		final BaseActivity curActivity = (BaseActivity) context;
		if (needLoading) {
			curActivity.showToastMessage(curActivity.getString(R.string.loading));
		}
		// WeChat must be installed and must support at least the API level of the bundled SDK.
		boolean wechatEnable = wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT ? true : false;
		if (!wechatEnable) {
			ToastHelper.showToast(curActivity, "微信客户端未安装");
			// The loading dialog is dismissed only when this call asked for loading.
			if (curActivity.loadingDialog != null) {
				if (curActivity.loadingDialog.isShowing() && needLoading) {
					curActivity.loadingDialog.dismiss();
				}
			}
		} else {
			// The image is recompressed to at most 10 MB and decoded back, so the bitmap that is
			// sent reflects that compression.
			byte[] resultImg = BitmapUtils.compressToMaxBytes(imgBmp, true, 10 * 1024 * 1024);
			Bitmap realBmp = BitmapFactory.decodeByteArray(resultImg, 0, resultImg.length);

			WXImageObject imgObj = new WXImageObject(realBmp);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			final int THUMB_SIZE = 150;
			// The thumbnail is scaled to 150 by 150 whatever the aspect ratio and then compressed
			// to at most 32 KB.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(realBmp, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = BitmapUtils.compressToMaxBytes(thumbBmp, true, 1024 * 32);

			// If the thumbnail comes back empty, the app's share_icon drawable is sent instead as
			// a full-quality PNG.
			if (msg.thumbData == null || msg.thumbData.length <= 0) {
				Bitmap shareIconBitmap = BitmapFactory.decodeResource(curActivity.getResources(), R.drawable.share_icon);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				shareIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

				msg.thumbData = output.toByteArray();
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction id is built with the prefix img.
			req.transaction = ShareDialog.createTransactionId("img");
			req.message = msg;
			req.scene = scene;
			wxApi.sendReq(req);

			if (curActivity.loadingDialog != null) {
				if (curActivity.loadingDialog.isShowing() && needLoading) {
					curActivity.loadingDialog.dismiss();
				}
			}
			wxApi.handleIntent(curActivity.getIntent(), new WXEntryActivity());
		}
	}
}
