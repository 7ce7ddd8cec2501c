/*
 * Shows one image full screen with zoom, loading it from a local file or downloading it over HTTP.
 * With no "courseId" extra (-1) the local file is a hashed bucket under the app's files/cache
 * directory; otherwise FileUtils.getImageFile picks it. loadRunnable runs on a new thread, decodes
 * a sampled bitmap and posts a code to the handler, and handleMessage shows the result or closes.
 * A freshly downloaded non-GIF image is then written back to the local file as PNG. A single tap
 * closes the screen with no animation.
 */
package com.welrovex.jdxk.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;

import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.photo.PhotoGestures;
import com.welrovex.jdxk.widget.photo.PhotoView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class BigImageActivity extends BaseActivity implements MessageCallback {
	private String preUrl, url;
	private Bitmap bitmap;
	private File imageFile;
	/**
	 * -1 means no course was given, which selects the app cache location.
	 */
	private long courseId;
	private PhotoView photoView;
	private boolean needSave = false;
	private boolean isGif = false;
	/**
	 * Saves the sampled bitmap, so later loads read that reduced PNG rather than the original
	 * bytes.
	 */
	private Runnable saveRunnable = new Runnable() {
		public void run() {
			try {
				saveBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler handler = new WeakHandlers.WeakHandler(this);
	
	/**
	 * The first decode only reads bounds and MIME type; the second applies the sample size. A
	 * stored width of 0, or a missing one, counts as 800. GIFs skip the full decode and are shown
	 * from imageFile instead.
	 */
	private Runnable loadRunnable = new Runnable() {
		public void run() {
			int defaultWidth = 800;
			try {
				byte[] data = downloadBytes(url);
				if (data != null) {
					int screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", defaultWidth);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
					// 压缩成可允许显示的图片,并且赋值给bitmap
					opt.inSampleSize = BitmapUtils.calcSampleSizeCapped(opt.outWidth, opt.outHeight,screenWidth == 0? defaultWidth : screenWidth, -1);
					opt.inJustDecodeBounds = false;
					
					if (opt.outMimeType.equals("image/gif")) {
						opt.inJustDecodeBounds = false;
						isGif = true;
					} else {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
					}
					handler.sendEmptyMessage(0);
				} else {
					// Null data is success only after a GIF download filled imageFile.
					if (isGif) {
						//只有下载成功,才会是true,因为是在下载的方法中判断的gif
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * Reads 1 KB chunks until -1 and closes the input as well; 2500 bytes arrive as 1024 + 1024 +
	 * 452.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image);
		pendingTag = "浏览大图页";
		pendingState = 1;
		Intent intent = getIntent();
		preUrl = intent.getStringExtra("preUrl");
		url = intent.getStringExtra("url");
		courseId = intent.getLongExtra("courseId", -1L);
		photoView = (PhotoView) findViewById(R.id.photoview);
		
		photoView.setOnViewTapListener(new PhotoGestures.OnTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
				overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
			}
		});
		
		if (courseId == -1L) {
			File dir = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
			if(!dir.exists()){
				dir.mkdir();
			}
			if (!CommonUtils.isEmpty(url) && dir != null) {
				// Bucket 0..19, e.g. hashCode -47 gives cache/7. For Integer.MIN_VALUE, Math.abs
				// stays negative and the bucket name becomes "-8".
				int i = Math.abs(url.hashCode()) % 20;
				File mkdir = new File(dir, String.valueOf(i));
				if (!mkdir.exists()) {
					mkdir.mkdir();
				}
				imageFile = new File(mkdir, CommonUtils.md5(url));
			}
		} else {
			imageFile = FileUtils.getImageFile(courseId, url);
		}
		new Thread(loadRunnable).start();
	}
	/**
	 * Local file first, with needSave false. Otherwise it does a GET with a 5 s connect timeout: a
	 * 200 GIF is streamed to imageFile and null is returned, and other 200 bodies are returned as
	 * bytes. A 4xx/5xx status throws from getInputStream.
	 */
	public byte[] downloadBytes(String uriPath) throws Exception {
		byte[] data = null;
		if (imageFile.exists()) {
			// 本地已有缓存,不用保存到本地
			needSave = false;
			FileInputStream fileInputStream = new FileInputStream(imageFile);
			data = readStream(fileInputStream);
			return data;
		} else {
			URL url = new URL(uriPath);
			// 如果不是https 也不影响，用http的方式请求
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); // 打开URL的URLConnection
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			InputStream inputStream = conn.getInputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Map<String, List<String>> header = conn.getHeaderFields();
				// 判断文件是否为gif
				needSave = true;
				if (header.get("Content-Type") != null
						&& header.get("Content-Type").toString()
								.contains("image/gif")) {
					isGif = true;
					// The finally block closes the stream and disconnects even if saving fails;
					// the exception still reaches loadRunnable, which sends message 1.
					try {
						FileUtils.saveStream(inputStream, imageFile);
					} finally {
						inputStream.close();
						conn.disconnect();
					}
				} else {
					data = readStream(inputStream);
					return data;
				}
			}
		}
		return data;
	}
	/**
	 * Overwrites imageFile with PNG bytes whatever the original format was.
	 */
	public void saveBitmap(Bitmap bitmap) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isGif){
			photoView.stopGif();
		}
	}
	
	/**
	 * 0 shows the GIF file or the bitmap and, after a download, starts the save; 1 toasts and
	 * posts 2 after 200 ms; 2 finishes. The spinner is hidden for every code.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (isGif) {
				try {
					photoView.setZoomable(false);
					photoView.setFile(imageFile);
				} catch (Exception e) {
				}
			} else {
				if (bitmap != null) {
					photoView.setImageBitmap(bitmap);
					if (needSave) {
						new Thread(saveRunnable).start();
					}
				}
			}
			break;
		case 1:
			ToastHelper.showToast(this, getResources().getString(R.string.load_fail));
			handler.sendEmptyMessageDelayed(2, 200);
			break;
		case 2:
			finish();
			break;
		default:
			break;
		}
		findViewById(R.id.progress).setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
	}
}
