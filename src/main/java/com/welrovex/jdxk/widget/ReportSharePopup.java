/*
 * Builds a full-screen popup, shown at the bottom of the window, that previews a course report
 * with its title, teacher name, teacher avatar and course cover, and shares a link to it through
 * WeChat chat, WeChat Moments, Weibo or QQ. Every target gets the same link: the configured report
 * URL with the course id and the stored user id as query parameters. A WeChat share needs a
 * thumbnail. A cached cover thumbnail is decoded directly; otherwise it is downloaded and shrunk
 * on a worker thread and handed back through thumbHandler, and a bundled icon is used when that
 * yields nothing.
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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.WBShareActivity;
import com.welrovex.jdxk.bean.ReportDatas;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.group.LoadingDialog;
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

public class ReportSharePopup implements View.OnClickListener {

	private View popupView;
	private ImageView wechatButton;
	private ImageView wechatMomentsButton;
	private ImageView sinaButton;
	private ImageView qqButton;
	private ImageView closeButton;
	private String title;
	private Activity activity;
	private ReportDatas report;
	private PopupWindow popupWindow;
	/**
	 * Read from preferences with a default of -1, so with no stored uid every link carries
	 * shareId=-1.
	 */
	private long shareUserId;
	/**
	 * Pixel sizes taken from dimension resources; they are appended to the image URLs and passed
	 * as the fetch size.
	 */
	private int coverSize;
	private int avatarSize;
	private IWXAPI wxApi;
	/**
	 * Result of registerApp, checked again before each WeChat send.
	 */
	boolean wxRegistered;
	private LoadingDialog loadingDialog;

	public ReportSharePopup(Activity activity,ReportDatas report, String title) {
		this.activity =activity;
		this.title = title;
		this.report = report;
		this.coverSize = (int) activity.getResources().getDimension(R.dimen.size_60dip);
		this.avatarSize = (int) activity.getResources().getDimension(R.dimen.size_35dip);
		this.shareUserId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
		wxApi = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), "YOUR_WECHAT_APP_ID",true);  
        wxRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
        loadingDialog =new LoadingDialog(activity);
        loadingDialog.setCancelable(false);
		this.popupView = LayoutInflater.from(this.activity).inflate(R.layout.popup_share_exercise_report, null);
		this.popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// Outside touches and a non-null background drawable together let a touch outside, or the
		// back key, close the popup.
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		this.wechatButton = (ImageView) this.popupView.findViewById(R.id.image_share_wechat);
		this.wechatMomentsButton = (ImageView) this.popupView.findViewById(R.id.image_share_wechat_comment);
		this.sinaButton = (ImageView) this.popupView.findViewById(R.id.image_share_sina);
		this.qqButton = (ImageView) this.popupView.findViewById(R.id.image_share_qq);
		this.closeButton = (ImageView) this.popupView.findViewById(R.id.share_close);
		this.wechatButton.setOnClickListener(this);
		this.wechatMomentsButton.setOnClickListener(this);
		this.sinaButton.setOnClickListener(this);
		this.qqButton.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		TextView t1 = (TextView) this.popupView.findViewById(R.id.share_title);
		TextView t2 = (TextView) this.popupView.findViewById(R.id.share_teacher_name);
		RoundImageView avatar = (RoundImageView) this.popupView.findViewById(R.id.share_teacher_avatar);
		ImageView cover = (ImageView) this.popupView.findViewById(R.id.share_course_cover);
		TextView t3 = (TextView) this.popupView.findViewById(R.id.share_course_name);
		t1.setText(title);
		try {
			// A failing fetch is only printed, so the names below are still filled in.
			ImageFetcher3.getInstance().fetchImage(avatar, BitmapUtils.addImageWidthParam(report.currentCourseTeacherAvator, avatarSize), avatarSize,R.drawable.avatar_default,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ImageFetcher3.getInstance().fetchImage(cover, BitmapUtils.addImageWidthParam(report.currentCourseCover, coverSize), coverSize,R.drawable.album_default_icon,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		t3.setText(report.currentCourseName);
		t2.setText(report.currentCourseTeacherName);
	}

	public void show() {
		try {
			// The popup is anchored to its own content view. A failure to show is printed instead
			// of reaching the caller.
			this.popupWindow.showAtLocation(this.popupView, Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoading(){
		loadingDialog.showLoadingMessage(activity.getString(R.string.loading));
		loadingDialog.show(Gravity.CENTER);
	}
	@Override
	public void onClick(View v) {
		// Weibo and QQ close the popup before sharing. The WeChat entries leave it open until
		// sendWebpageToWechat has confirmed the client, so it stays up if WeChat is missing.
		switch (v.getId()) {
		case R.id.share_close:
			this.popupWindow.dismiss();
			break;
		case R.id.image_share_wechat:
			shareWebpageToWechat(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.image_share_wechat_comment:
			shareWebpageToWechat(SendMessageToWX.Req.WXSceneTimeline);
			break;
		case R.id.image_share_sina:
			this.popupWindow.dismiss();
			shareToWeibo();
			break;
		case R.id.image_share_qq:
			this.popupWindow.dismiss();
			shareToQq();
			break;
		}
	}
	/**
	 * Shows the loading dialog, then sends at once when the thumbnail is cached, or fetches it in
	 * the background first. Either way the send ends in sendWebpageToWechat with the same scene.
	 */
	private void shareWebpageToWechat(final int scene) {
		showLoading();
		File file = ReportSharePopup.getCacheFile(toThumbUrl(report.currentCourseCover));
		if (file.exists()) {
			// The cached file is decoded to at most 100x100 and encoded as PNG on the calling
			// thread.
			Bitmap thumb = BitmapUtils.decodeThumbnail(file.getAbsolutePath(), 100, 100, false);
			byte[] thumbData = BitmapUtils.bitmapToPngBytes(thumb, true);
			sendWebpageToWechat(scene,thumbData);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The message is taken before the try block, so it is sent even when the
					// download or decode fails. It then has a null obj, and the send falls back to
					// the bundled icon.
					Message message = thumbHandler.obtainMessage();
					message.arg1 = scene;
					try {
						URL url = new URL(ReportSharePopup.toThumbUrl(report.currentCourseCover));
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setConnectTimeout(5 * 1000);
						connection.setReadTimeout(5 * 1000);
						connection.setRequestMethod("GET");
						InputStream inStream = null;
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						try {
							inStream = connection.getInputStream();
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = inStream.read(buffer)) != -1) {
								outStream.write(buffer, 0, len);
							}
							outStream.close();
						} finally {
							if (inStream != null) {
								inStream.close();
							}
							connection.disconnect();
						}
						byte[] data = outStream.toByteArray();
						// Read the bounds first, then decode a downsampled copy that fits into 100x100.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length, options);
						int w2 = options.outWidth;
						int h2 = options.outHeight;
						double hRatio = h2 * 1.0 / 100.0;
						double wRatio = w2 * 1.0 / 100.0;
						// The larger of the two ratios sets the sample size. For a 400x200 image,
						// wRatio 4 beats hRatio 2, so inSampleSize is 4. Images smaller than 100
						// pixels on both sides end up at 1.
						options.inSampleSize = (int) (hRatio < wRatio ? wRatio : hRatio);
						if (options.inSampleSize <= 1) {
							options.inSampleSize = 1;
						}
						// The pixel count divided by the sample size must not exceed 80000. For
						// 2000x2000 the start is 20 (200000), and the loop climbs to 50, where
						// 4000000/50 is exactly 80000 and stops.
						while (options.outHeight * options.outWidth / options.inSampleSize > 80000) {
							options.inSampleSize++;
						}
						int w = 100;
						int h = 100;
						// The longer side becomes 100 and the other is scaled to keep the aspect
						// ratio. 400x200 gives 100x50; a square gives 100x100.
						if (hRatio < wRatio) {
							h = (int) (100 * 1.0 * h2 / w2);
						} else {
							w = (int) (100 * 1.0 * w2 / h2);
						}
						options.inJustDecodeBounds = false;
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						Bitmap bitmap = null;
						if (tempBitmap != null && (bitmap = Bitmap.createScaledBitmap(tempBitmap, w, h, true)) != null) {
							message.obj = BitmapUtils.bitmapToPngBytes(bitmap, false);
						}
						// The decoded bitmap is recycled only when scaling produced a separate
						// object, because createScaledBitmap can return its input when the size
						// already matches.
						if (tempBitmap != bitmap && tempBitmap != null) {
							tempBitmap.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					thumbHandler.sendMessage(message);
				}
			}).start();
		}
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the popup. Results
	 * from the download thread therefore reach sendWebpageToWechat on that thread.
	 */
	private Handler thumbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int scene = msg.arg1;
			byte[] thumbData = (byte[]) msg.obj;
			sendWebpageToWechat(scene,thumbData);
		}
	};
	private void sendWebpageToWechat(int scene,byte[] thumbData) {
		if (!wxRegistered) {
			wxApi.getWXAppSupportAPI();
		}
		// WeChat must be installed and must support at least the SDK's API level. Otherwise a
		// toast is shown and the loading dialog closes, while the popup stays open.
		boolean isOnlineInstalled = wxApi.isWXAppInstalled() && (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
		if (!isOnlineInstalled) {
			ToastHelper.showToast(activity, "微信客户端未安装");
			loadingDialog.dismiss();
			return;
		}
		this.popupWindow.dismiss();
		String url = AppConfig.shareReportUrl + "?courseId=" + report.currentCourseId + "&shareId=" + shareUserId;
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = report.currentCourseName;
		msg.description = "随时随地跟牛人学知识。";
		// With no thumbnail bytes, the bundled share_icon is encoded as PNG, where the quality
		// argument has no effect.
		if(thumbData!=null){
			msg.thumbData = thumbData;
		}else{
			Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			msg.thumbData = byteArrayOutputStream.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction ids are "webpage" followed by the current milliseconds.
		req.transaction = ReportSharePopup.createTransactionId("webpage");
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
		loadingDialog.dismiss();
		wxApi.handleIntent(activity.getIntent(), new WXEntryActivity());
	}

	/**
	 * The QQ share sends the same link and title, plus the thumbnail URL as the image, through the
	 * Tencent client built here on each call.
	 */
	private void shareToQq() {
		final Bundle params = new Bundle();
		String url = AppConfig.shareReportUrl + "?courseId=" + report.currentCourseId + "&shareId=" + shareUserId;
		params.putInt("req_type", 1);
		params.putString("title", report.currentCourseName);
		params.putString("summary", "随时随地跟牛人学知识。");
		params.putString("targetUrl", url);
		
		params.putString("imageUrl", toThumbUrl(report.currentCourseCover));
		
		params.putString("appName", "精雕细课");
		params.putInt("cflag", 0);
		com.tencent.tauth.c_2 mTencent = com.tencent.tauth.c_2.a("YOUR_QQ_APP_ID", this.activity.getApplicationContext());
		mTencent.a(this.activity, params, new QqShareListener());
	}

	/**
	 * Two of the callbacks close the loading dialog, if there is one. The error callback shows an
	 * install prompt when error.c is null, and otherwise a failure toast that includes error.c.
	 */
	private class QqShareListener implements com.tencent.tauth.b_2 {
		@Override
		public void a() {
			if(loadingDialog!=null){
				loadingDialog.dismiss();
			}
		}

		@Override
		public void a(Object response) {

		}

		@Override
		public void a(com.tencent.tauth.d error) {
			if (error.c == null) {
				ToastHelper.showToast(activity, "请安装QQ");
			} else {
				ToastHelper.showToast(activity, "分享失败:" + error.c);
			}
			if(loadingDialog!=null){
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Weibo sharing is handed to WBShareActivity with the link, the original cover URL rather than
	 * the thumbnail form, and the course name as extras.
	 */
	private void shareToWeibo() {
		String url = AppConfig.shareReportUrl + "?courseId=" + report.currentCourseId + "&shareId=" + shareUserId;
		Intent intent = new Intent(activity, WBShareActivity.class);
		intent.putExtra("action_url", url);
		intent.putExtra("img_url", report.currentCourseCover);
		intent.putExtra("title", report.currentCourseName);
		activity.startActivity(intent);
	}

	/**
	 * A null or empty type yields only the millisecond timestamp.
	 */
	public static String createTransactionId(String type) {
		if (TextUtils.isEmpty(type)) {
			return String.valueOf(System.currentTimeMillis());
		}
		return type + String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Cache files sit under files/cache in a subfolder chosen from the URL hash, named by the MD5
	 * of the URL. Directories are created on demand, but the file itself is not.
	 */
	public static File getCacheFile(String url) {
		File cache = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
		if (!cache.exists()) {
			cache.mkdir();
		}
		// This spreads URLs over the buckets "0" to "19".
		int mod = Math.abs(url.hashCode()) % 20;
		File file = new File(cache, String.valueOf(mod));
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(file, CommonUtils.md5(url));
		return file;
	}

	public static String toThumbUrl(String url) {
		String path = toHttpUrl(url);
		if (path == null) {
			path = "";
		} else {
			if (path.contains("?image") && path.contains("format/")) {

			} else if (path.contains("?image")) {
				path += "/format/webp";
			} else if (!path.contains("?image")) {
				path += (path.contains("?") ? "&" : "?") + "imageView2/1/w/" + 60 + "/h/" + 60;
			} else {
				Log.e("tag", path);
			}
		}

		return path;
	}

	/**
	 * Replaces everything before the first colon with "http". A null input or one without a colon
	 * throws inside the try block, and the input comes back unchanged.
	 */
	public static String toHttpUrl(String prefix) {
		String path = prefix;
		try {
			String[] strs = prefix.split(":", 2);
			path = "http:" + strs[1];
		} catch (Exception e) {

		}
		return path;
	}
}
