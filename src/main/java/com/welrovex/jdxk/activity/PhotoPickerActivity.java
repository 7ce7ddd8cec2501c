/*
 * Lets the user pick JPEG and PNG images from device media, browsing them by folder, and returns
 * the choice through setResult under the "selects" key. scanFolders builds a folder map (a
 * synthetic all-images folder plus one per directory), and setupAdapters fills the grid and the
 * folder list from the folders field. Choices also come back through onActivityResult from the
 * camera (request 2002), the text editor (2003) or the preview (1). When upload is on,
 * ImageUploadThread sends the files to the server, collects their URLs in selectedUrls and reports
 * 0 or -1 to the handler.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.FolderListAdapter;
import com.welrovex.jdxk.adapter.PhotoGridAdapter;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.bean.PhotoFloder;
import com.welrovex.jdxk.manager.PhotoLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.util.FileUploader;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.PriceFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPickerActivity extends BaseActivity {

	/**
	 * These defaults are overwritten by readIntentExtras, where showCamera defaults to true.
	 */
	private boolean showCamera = false;
	private boolean showText = false;
	private int selectMode = 0;

	private Handler handler = new PhotoPickerHandler(this);

	boolean folderOpen = false;
	// 图片 Gridview
	GridView gridView;
	TextView folderNameView;
	private RelativeLayout bottomBar;
	private TextView finishView;// 完成按钮
	TextView photoNumView;
	// 底部ListView
	private ListView folderListView;

	/**
	 * Executed once in onCreate; an AsyncTask instance can run only once.
	 */
	private AsyncTask scanTask = new ScanFoldersTask(this);

	/**
	 * Keyed by absolute directory path plus the all-images key; setupAdapters reads it, so it must
	 * be filled before that call.
	 */
	Map<String, PhotoFloder> folders;
	// 线性布局
	private LinearLayout folderLayout;

	ArrayList<Photo> photos = new ArrayList<Photo>();

	PhotoGridAdapter photoAdapter;

	/**
	 * Target file of the current camera capture; it is deleted if the capture does not return
	 * RESULT_OK.
	 */
	private File cameraFile;
	private int maxNum;

	private int selectNum;

	/**
	 * When true, the chosen files are uploaded and their server URLs are returned instead of local
	 * paths.
	 */
	boolean upload = false;
	ImageUploadThread uploadThread;
	/**
	 * Shared with ImageUploadThread, which clears and refills it off the UI thread.
	 */
	ArrayList<String> selectedUrls = new ArrayList<String>();
	/**
	 * Maps a local path to its uploaded URL; it is never cleared, so entries from earlier uploads
	 * remain.
	 */
	private HashMap<String, String> urlMap = new HashMap<String, String>();

	/**
	 * The extra keys here must match those read in readIntentExtras; the caller picks the request
	 * code and receives the result in its own onActivityResult.
	 */
	public static void start(Activity activity, boolean isShowText, boolean isShowCamera, int maxNum, int selectMode, boolean upload, int request, int currSelectedCount) {
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
		intent.putExtra("is_show_camera", isShowCamera);
		intent.putExtra("is_show_text", isShowText);
		intent.putExtra("max_num", maxNum);
		intent.putExtra("select_mode", selectMode);
		intent.putExtra("upload", upload);
		intent.putExtra("select_num", currSelectedCount);
		activity.startActivityForResult(intent, request);
	}

	private void initViews() {
		((TextView) findViewById(R.id.title_right)).setText("取消");
		// 图片GridView
		gridView = (GridView) findViewById(R.id.gridview);
		photoNumView = (TextView) findViewById(R.id.photo_num);
		folderNameView = (TextView) findViewById(R.id.floder_name);
		// 底部tab
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_tab_bar);
		finishView = (TextView) findViewById(R.id.finish);
		folderLayout = (LinearLayout) findViewById(R.id.layout);
	}

	private void initListeners() {
		findViewById(R.id.title_left).setOnClickListener(new TitleBackClickListener(this));
		findViewById(R.id.title_right).setOnClickListener(new TitleCancelClickListener(this));
		finishView.setOnClickListener(new FinishClickListener(this));
	}

	/**
	 * Defaults when an extra is missing: no text entry, camera shown, mode 0, at most 9 images, no
	 * upload, 0 already selected.
	 */
	private void readIntentExtras() {
		showText = getIntent().getBooleanExtra("is_show_text", false);
		showCamera = getIntent().getBooleanExtra("is_show_camera", true);
		selectMode = getIntent().getIntExtra("select_mode", 0);
		maxNum = getIntent().getIntExtra("max_num", 9);
		upload = getIntent().getBooleanExtra("upload", false);
		selectNum = getIntent().getIntExtra("select_num", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_picker);
		pageTitle = "图片选择页";
		initViews();
		initListeners();
		// The extras are read before the scan task starts.
		readIntentExtras();
		scanTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the PhotoLoader singleton when the picker is destroyed.
		PhotoLoader.getInstance().release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera: on success the single captured path is uploaded or returned directly; otherwise
		// the prepared file is removed.
		if (requestCode == 2002) {
			if (resultCode == RESULT_OK) {
				if (cameraFile != null) {
					ArrayList<String> selects = new ArrayList<String>();
					selects.add(cameraFile.getAbsolutePath());
					if (upload) {
						showUploadProgress();
						uploadThread = new ImageUploadThread(selects);
						uploadThread.start();
					} else {
						Intent intent = new Intent();
						intent.putStringArrayListExtra("selects", selects);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			} else {
				if (cameraFile != null && cameraFile.exists()) {
					cameraFile.delete();
				}
			}
		} else if (requestCode == 2003) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringExtra("text") != null) {
					setResult(RESULT_OK, data);
					finish();
				}
			}
		} else if (requestCode == 1) {
			// Preview: the returned selection replaces the adapter's and updates the counter. With
			// finished set, uploaded URLs are returned if present, otherwise the local selection
			// if it is non-empty. Example: urls [a] with finished → a is appended to selectedUrls,
			// which is returned.
			if (resultCode == RESULT_OK) {
				ArrayList<String> temp = (ArrayList<String>) data.getSerializableExtra("selects");
				if (temp != null) {
					photoAdapter.setSelects(temp);
					if (temp.size() <= 0) {
						photoNumView.setVisibility(View.INVISIBLE);
					} else {
						photoNumView.setVisibility(View.VISIBLE);
						photoNumView.setText("" + temp.size());
					}
				}
				ArrayList<String> urls = (ArrayList<String>) data.getSerializableExtra("urls");
				boolean preview = data.getBooleanExtra("finished", false);
				if (urls != null) {
					selectedUrls.addAll(urls);
					if (preview) {
						Intent intent = new Intent();
						intent.putStringArrayListExtra("selects", selectedUrls);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					if (preview && temp.size() > 0) {
						Intent intent = new Intent();
						intent.putStringArrayListExtra("selects", photoAdapter.getSelects());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}

	final void setupAdapters() {
		// The grid starts with every scanned photo in scan order, most recently modified first.
		photos.addAll(folders.get("所有图片").getPhotoList());
		photoAdapter = new PhotoGridAdapter(this, photos);
		photoAdapter.setSelectNum(selectNum);
		photoAdapter.setShowCamera(showCamera);
		photoAdapter.setShowText(showText);
		photoAdapter.setSelectMode(selectMode);
		photoAdapter.setMaxNum(maxNum);
		gridView.setAdapter(photoAdapter);

		// 获得带 ‘所有图片’ 的文件夹列表
		Set<String> keys = folders.keySet();
		List<PhotoFloder> list = new ArrayList<PhotoFloder>();
		// The all-images folder is inserted first and marked selected; other folders follow in
		// HashMap iteration order, which is unspecified.
		for (String key : keys) {
			if ("所有图片".equals(key)) {
				PhotoFloder photoFloder = folders.get(key);
				photoFloder.setIsSelected(true);
				list.add(0, photoFloder);
			} else {
				list.add(folders.get(key));
			}
		}

		folderListView = (ListView) findViewById(R.id.listview_floder);
		FolderListAdapter folderListAdapter = new FolderListAdapter(this, list);
		folderListView.setAdapter(folderListAdapter);
		folderListView.setOnItemClickListener(new FolderItemClickListener(this, list, folderListAdapter));
		folderNameView.setOnClickListener(new FolderNameClickListener(this));
		photoAdapter.setSelectListener(new PhotoSelectListener(this));
	}

	final void openTextEditor() {
		Intent intent = new Intent(this, PPTTextEditActivity.class);
		startActivityForResult(intent, 2003);
	}

	final void openCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Checks that some app can take the picture before the output file is created, so no file
		// is made when none can.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			cameraFile = PriceFormatter.createImageFile(getApplicationContext());
			// EXTRA_OUTPUT asks the camera app to write the image to cameraFile, which
			// onActivityResult then uses under code 2002.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(cameraIntent, 2002);
		} else {
			Toast.makeText(getApplicationContext(), "打开相机出错", Toast.LENGTH_SHORT).show();
		}
	}

	final synchronized void toggleFolderList() {
		// Example: a screen height of 1920 and a title of 135 px give height 1650; opening slides
		// the panel from offset 1650 to the bottom bar height, and closing slides it back down,
		// then hides it. Index 1 of getScreenSize is used as the height.
		int mBottomBarHeight = bottomBar.getHeight();
		int titleHeight = (int) getResources().getDimension(R.dimen.size_45dip);
		int heightScreen = PriceFormatter.getScreenSize()[1];
		int height = heightScreen - (titleHeight * 2);
		if (folderOpen) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, mBottomBarHeight, height);
			translateAnimation.setDuration(300);
			folderLayout.startAnimation(translateAnimation);
			folderLayout.setVisibility(View.GONE);
			folderOpen = false;
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, height, mBottomBarHeight);
			translateAnimation.setDuration(300);
			folderLayout.startAnimation(translateAnimation);
			folderOpen = true;
			folderLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Queries external media for JPEG and PNG images, most recently modified first, and groups
	 * them by parent directory. Each Photo object is shared between its own folder and the
	 * all-images folder.
	 */
	final Map<String, PhotoFloder> scanFolders() {
		Map<String, PhotoFloder> mFolders = new HashMap<String, PhotoFloder>();
		// 创建所有图片的floder
		PhotoFloder allImageFolder = new PhotoFloder();
		allImageFolder.setName("所有图片");
		allImageFolder.setDirPath("所有图片");
		allImageFolder.setPhotoList(new ArrayList<Photo>());
		mFolders.put("所有图片", allImageFolder);

		final String[] imagesColumn = new String[] { MediaStore.Images.Media.DATA };
		// 按修改时间倒序排列
		final String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
		Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = this.getContentResolver();
		String selection = MediaStore.Images.Media.MIME_TYPE + " in(?, ?)";
		String[] selectionArgs = { "image/jpeg", "image/png" };
		// A null projection returns all columns; imagesColumn is used only to find the DATA column
		// index.
		Cursor cursor = cr.query(imgUri, null, selection, selectionArgs, sortOrder);
		int imgIndex = cursor.getColumnIndex(imagesColumn[0]);
		while (cursor.moveToNext()) {
			String path = cursor.getString(imgIndex);
			File parentFile = new File(path).getParentFile();
			// Images whose path has no parent directory are skipped.
			if (parentFile == null) {
				continue;
			}
			// 如果此图片的文件夹在已存在的列表中
			String dirPath = parentFile.getAbsolutePath();
			if (mFolders.containsKey(dirPath)) {
				// 将此图片添加到该文件夹中
				Photo photo = new Photo(path);
				mFolders.get(dirPath).getPhotoList().add(photo);
				mFolders.get("所有图片").getPhotoList().add(photo);
			} else {
				// 创建新的文件夹记录
				PhotoFloder photoFloder = new PhotoFloder();
				List<Photo> photoList = new ArrayList<Photo>();
				Photo photo = new Photo(path);
				photoList.add(photo);
				photoFloder.setPhotoList(photoList);
				photoFloder.setDirPath(dirPath);
				// The folder name is the last path segment; for example, /sdcard/DCIM/Camera gives
				// Camera.
				photoFloder.setName(dirPath.substring(dirPath.lastIndexOf(File.separator) + 1, dirPath.length()));
				mFolders.put(dirPath, photoFloder);
				mFolders.get("所有图片").getPhotoList().add(photo);
			}
		}
		cursor.close();
		return mFolders;
	}

	/**
	 * Configures the inherited loadingDialog for uploading, with an UploadCallback bound to this
	 * activity.
	 */
	public void showUploadProgress() {
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("正在上传");
		loadingDialog.setGravity(Gravity.CENTER);
		loadingDialog.setCallback(new UploadCallback(this));
	}

	/**
	 * Uploads the given files one by one with the stored login token and records each URL in
	 * urlMap. It then rebuilds selectedUrls in the order of paths and reports the outcome to the
	 * handler.
	 */
	class ImageUploadThread extends Thread {
		private ArrayList<String> paths;
		private boolean cancelled;

		public ImageUploadThread(ArrayList<String> paths) {
			super();
			this.paths = paths;
		}

		/**
		 * Checked only after each file, so the upload in progress still completes.
		 */
		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			super.run();
			selectedUrls.clear();
			boolean uploadState = true;
			// A non-zero code, or a reply that fails to parse or lacks data, stops the loop as a
			// failure; missing files are skipped without error.
			for (int i = 0; i < paths.size(); ++i) {
				File file = new File(paths.get(i));
				String token = PreferenceHelper.getInstance().getString("last_login", "token", "");
				if (file.exists()) {
					String result = FileUploader.uploadFile(file, RequestManager.uploadUrl, token, null);
					try {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") != 0) {
							uploadState = false;
							break;
						}
						String url = json.getString("data");
						if (url != null) {
							urlMap.put(paths.get(i), url);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						uploadState = false;
						break;
					}
				}
				// A cancel counts as success but suppresses the final message below.
				if (cancelled) {
					uploadState = true;
					break;
				}
			}
			// Paths never uploaded map to null unless urlMap holds a URL from an earlier run, so
			// the list keeps one entry per path.
			for (int i = 0; i < paths.size(); ++i) {
				selectedUrls.add(urlMap.get(paths.get(i)));
			}
			// 0 reports success and -1 failure; nothing is sent after a cancel.
			if (!cancelled) {
				if (uploadState) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(-1);
				}
			}
		}

	};
}
