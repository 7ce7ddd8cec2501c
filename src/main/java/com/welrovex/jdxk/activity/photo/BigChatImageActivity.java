/*
 * Shows one chat image full screen with zoom, reading it from a local file or downloading it, and
 * offers a long-press popup that copies it into the public Pictures folder. onCreate picks the
 * source. If the md5-named file under the SDK image directory exists, it goes straight to
 * ImageFetcher2. Otherwise loadRunnable runs on a new thread: it calls downloadBytes, decodes a
 * sampled bitmap and posts a code to the handler, and handleMessage shows the result or closes.
 * The worker thread writes bitmap, isGif and needSave, and handleMessage reads them. Touch
 * coordinates recorded in dispatchTouchEvent place the popup.
 */
package com.welrovex.jdxk.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ImageFetcher2;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;

import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.photo.PhotoGestures;
import com.welrovex.jdxk.widget.photo.PhotoView;
import com.netease.nimlib.sdk.NIMClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 查看大图
 */
public class BigChatImageActivity extends BaseActivity implements MessageCallback{

	/**
	 * cachePath is "<SDK storage dir>/image/<md5>" built from the "md5" extra; url is the remote
	 * address, used for downloading and for naming gallery copies.
	 */
	private String cachePath,url;
	private Bitmap bitmap;

	/**
	 * The local copy: downloadBytes reads it if present, a GIF download is streamed into it,
	 * saveBitmap overwrites it with PNG bytes, and the save action copies it.
	 */
	private File imageFile;
	
	private PhotoView photoView;

	/**
	 * Set true only after an HTTP 200 download, so a bitmap that was read from imageFile is not
	 * written back to it.
	 */
	private boolean needSave = false;
	/**
	 * Set from the GIF Content-Type header or from the decoded MIME type; it makes handleMessage
	 * show the file instead of a bitmap, and makes onDestroy stop playback.
	 */
	private boolean isGif = false;

	/**
	 * Writes the decoded bitmap, which may already be downsampled by inSampleSize, so later loads
	 * read that reduced PNG rather than the original bytes.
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

	// 读取输入流的全部字节
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// Reads 1 KB chunks until -1 and also closes the input, so callers must not reuse it; a
		// 2500-byte stream arrives as 1024 + 1024 + 452.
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

	/**
	 * Anchor view for the long-press popup.
	 */
	private FrameLayout rootView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image);
		pendingTag="聊天图片大图页";
		pendingState=1;
		Intent intent=getIntent();
		String md5=intent.getStringExtra("md5");
		cachePath=getCachePath(md5);
		url=intent.getStringExtra("url");
		rootView=(FrameLayout) findViewById(R.id.root_view);
		photoView = (PhotoView) findViewById(R.id.photoview);
		photoView.setOnViewTapListener(new PhotoGestures.OnTapListener(){
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
				overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
			}
			
		});
		// Returning true consumes the long press; the popup goes to the last touch point recorded
		// by dispatchTouchEvent.
		photoView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				showLongClickPanel(view, touchX, touchY);
				return true;
			}
		});
		
		
		if(!TextUtils.isEmpty(cachePath)){
			imageFile=new File(cachePath);
			// A cached file is shown directly and the spinner is hidden even if ImageFetcher2
			// throws; a missing one is downloaded and later saved under cachePath.
			if(imageFile.exists()) {
				try {
					ImageFetcher2.getInstance().fetchImage(photoView, md5, cachePath, true, CommonUtils.getScreenSizeFromApp()[0], 0);
				} catch (Exception exception) {
					
				}
				findViewById(R.id.progress).setVisibility(View.GONE);
			}else{
				new Thread(loadRunnable).start();
			}
		}
		else{
			
			File cache= new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
			if(!CommonUtils.isEmpty(url) && cache != null){
				// Spreads files over buckets 0..19, e.g. hashCode -47 gives abs 47, 47 % 20 = 7,
				// so the file goes in cache/7.
				int i = Math.abs(url.hashCode())%20;
				File mkdir = new File(cache, String.valueOf(i));
				if(!mkdir.exists()){
					mkdir.mkdir();
				}
				imageFile = new File(mkdir, CommonUtils.md5(url));
			}
			new Thread(loadRunnable).start();
		}
		
	}

	/**
	 * Returns the bytes of imageFile when it exists, and otherwise GETs uriPath with a 5 s connect
	 * timeout. On 200 with a GIF type the body goes to disk and null is returned; other 200
	 * responses return the body bytes. A 4xx/5xx status makes getInputStream throw before the
	 * status check, and other non-200 codes return null; loadRunnable turns both into message 1
	 * unless isGif is already set.
	 */
	public byte[] downloadBytes(String uriPath) throws Exception {
		byte[] data = null;
		if (imageFile.exists()) {
			// 本地已有缓存,不用保存到本地
			needSave = false;
			FileInputStream fs = new FileInputStream(imageFile);
			data = readStream(fs);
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
				
				// The header value list is matched through its toString, e.g. "[image/gif]", by
				// substring.
				if (header.get("Content-Type") != null
						&& header.get("Content-Type").toString()
								.contains("image/gif")) {
					isGif = true;
					
					// data stays null here; handleMessage later hands this file to
					// PhotoView.setFile.
					FileUtils.saveStream(inputStream, imageFile);
				} else {
					data = readStream(inputStream);
					return data;
				}
			}
		}
		return data;
	}

	/**
	 * Overwrites imageFile with PNG bytes (the quality argument has no effect for PNG), whatever
	 * the original format was.
	 */
	public void saveBitmap(Bitmap bitmap) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(imageFile));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();

	}

	private Handler handler = new WeakHandlers.WeakHandler(this);

	/**
	 * The first decode has inJustDecodeBounds set, so it only fills outWidth, outHeight and
	 * outMimeType and leaves bitmap null. The second decode applies the sample size computed
	 * against the stored screen width, with both a missing value and 0 mapped to 800. A GIF read
	 * from the local file skips the full decode and is shown from imageFile.
	 */
	private Runnable loadRunnable = new Runnable() {
		public void run() {
			byte[] data = null;
			try {
				data = downloadBytes(url);
				if (data != null) {
					int screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
							opt);
					
					// 压缩成可允许显示的图片,并且赋值给bitmap

					opt.inSampleSize = BitmapUtils.calcSampleSizeCapped(
							opt.outWidth, opt.outHeight,screenWidth == 0? 800 : screenWidth, -1);
					opt.inJustDecodeBounds = false;

					if (opt.outMimeType.equals("image/gif")) {
						opt.inJustDecodeBounds = false;
						isGif = true;
					} else {
						bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length, opt);

					}
					handler.sendEmptyMessage(0);
				} else {
					// A null result is success only after a GIF download, which filled imageFile;
					// any other null, or any exception, sends message 1.
					if(isGif){
						//只有下载成功,才会是true,因为是在下载的方法中判断的gif
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
				
			}
		};
	};
	private float touchX=0;private float touchY=0;
	
	public boolean onTouchEvent(android.view.MotionEvent event) {
		touchX=event.getX();
		touchY=event.getY();
		return super.onTouchEvent(event);
	};
	/**
	 * Runs before child views see the event, so the coordinates stay current even when PhotoView
	 * consumes the touch.
	 */
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		touchX=event.getX();
		touchY=event.getY();
		return super.dispatchTouchEvent(event);
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isGif) {
			photoView.stopGif();
		}
	}
	
	/**
	 * Builds and shows the popup on the first call and reuses it afterwards; the click listener is
	 * reassigned on every call.
	 */
	private void showLongClickPanel(View view,float x,float y){
		
		if(panelWindow == null){
			initPanel(view,x,y);
		}else{
			int[] position = computePanelPosition(x, y);
			panelWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, position[0]-panelWidth/2, position[1]-panelHeight);
		}
		
		
		
		panelText.setText("保存图片");
		panelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				panelWindow.dismiss();
				if(null != cachePath || (imageFile!=null && imageFile.getAbsolutePath()!=null)){
					// The target in the public Pictures directory is named by the md5 of url, or
					// of cachePath when url is null, with no extension.
					File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),CommonUtils.md5(url==null?cachePath:url)+"");
					saveImageToGallery(cachePath==null?imageFile.getAbsolutePath():cachePath,file.getPath(),file.getName());
				}
			}
		});
		
	}
	/**
	 * Copies the source file byte for byte in 1444-byte chunks, printing the running total. It
	 * then registers the copy with MediaStore.insertImage and requests a media scan of the path. A
	 * missing source does nothing and shows no toast; any exception shows the failure toast.
	 */
	public void saveImageToGallery(String absolutePath,String path,String name) {
		try {
			if(new File(absolutePath).exists()){
				InputStream fosFrom = new FileInputStream(absolutePath);
				OutputStream fosTo = new FileOutputStream(path);
				byte bt[] = new byte[1444];
		        int c;
		        int i = 0;
		        while ((c = fosFrom.read(bt)) != -1) {
		        	System.out.println(i=i+c);
		            fosTo.write(bt, 0, c);
		        }
		        fosFrom.close();
		        fosTo.close();
		        try {
		        	MediaStore.Images.Media.insertImage(this.getContentResolver(),path,name,null);
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        }

		        // 最后通知图库更新
		        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
		        ToastHelper.showToast(BigChatImageActivity.this, "保存成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastHelper.showToast(BigChatImageActivity.this, "保存失败");
		}
	}
	
	private int panelWidth,panelHeight;
	private View panelView;
	private PopupWindow panelWindow;
	private TextView panelText;
	private ImageView imageTop,imageBottom;
	/**
	 * Width comes from a dimension and height wraps the content; panelHeight is only used for
	 * positioning. A background drawable combined with outside-touchable lets taps outside the
	 * popup dismiss it.
	 */
	private void initPanel(View view,float x,float y){
		panelWidth = (int) getResources().getDimension(R.dimen.chat_long_click_image_width);
		panelHeight = (int)getResources().getDimension(R.dimen.chat_long_click_panel_height);
		
		panelView = LayoutInflater.from(this).inflate(R.layout.popup_chat_longclick_panel, null);
		panelWindow = new PopupWindow(panelView,panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		panelText = (TextView) panelView.findViewById(R.id.text);
		imageTop = (ImageView) panelView.findViewById(R.id.image_top);
		imageBottom = (ImageView) panelView.findViewById(R.id.image_bottom);
		
		panelWindow.setOutsideTouchable(true);
		panelWindow.setBackgroundDrawable(new BitmapDrawable());
		imageTop.setVisibility(View.INVISIBLE);
		imageBottom.setVisibility(View.INVISIBLE);
		int[] location1 = computePanelPosition(x, y);
		panelWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location1[0]-panelWidth/2,location1[1]-panelHeight);
		panelWindow.update();
	}
	
	
	/**
	 * Clamps the anchor point so the popup, drawn at (x - width/2, y - height), stays in view.
	 * With height 100, tap y 60 and view top 0, y becomes 100 and the top edge lands at 0. With
	 * width 200 on a 1080-wide screen, tap x 1050 becomes 980 and the right edge lands at 1080.
	 */
	private int[] computePanelPosition(float x, float y){
		float x1 = x,y1= y;
		int[] location = new int[2];
		photoView.getLocationOnScreen(location);
		
		if(y-location[1]<panelHeight){
			y1 = panelHeight;
		}else if(y > CommonUtils.getScreenSizeFromApp()[1] - panelHeight){ //当点击的位置在屏幕下方
			y1 = (CommonUtils.getScreenSizeFromApp()[1]-panelHeight);
		}
		
		if(x-location[0]<panelWidth/2){
			x1 = panelWidth/2;
		}else if(x > CommonUtils.getScreenSizeFromApp()[0] - panelWidth/2){ //当点击的位置在屏幕右边
			x1 = CommonUtils.getScreenSizeFromApp()[0]-panelWidth/2;
		}
		
		return new int[]{(int) x1,(int) y1};
	}

	/**
	 * Codes: 0 shows the GIF file or the bitmap (starting the background save after a download), 1
	 * toasts and schedules 2 after 200 ms, 2 finishes. The spinner is hidden after every code.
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
	
	/**
	 * Creates the image directory if needed; the md5 itself is the file name.
	 */
	private String getCachePath(String md5) {

		String path = NIMClient.getSdkStorageDirPath() + "/" + "image";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(file, md5).getPath();
	}
}
