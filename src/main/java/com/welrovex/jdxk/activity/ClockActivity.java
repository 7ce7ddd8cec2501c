/*
 * Check-in page where a group member writes text, attaches photos and submits a punch. Launch
 * extras set the group, the end time and the participant count shown at the top; when an end time
 * is given, updateCountdown runs once and a daemon Timer then runs timerTask every second. Photos
 * chosen on other screens come back through onActivityResult into selectedPaths. PhotoLoadThread
 * uploads them in the background, records each returned URL in uploadedUrls and reports the
 * outcome only through handler. submitClock packs the text and those URLs, in selectedPaths order,
 * into one JSON string for the clock request.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ImageGridAdapter;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.ClockData;
import com.welrovex.jdxk.util.FileUploader;
import com.welrovex.jdxk.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//打卡主页
public class ClockActivity extends BaseActivity {
	private long groupId, endTime, startTime;
	private TextView countText, commitButton, lastTimeText;
	private EditText contentEdit;
	private Timer timer;
	/**
	 * Built with the activity itself, and this same task object is the one handed to the timer in
	 * loadIntentExtras.
	 */
	private TimerTask timerTask = new CountdownTask(this);
	private ImageGridAdapter photoAdapter;
	private GridView photoGrid;
	ArrayList<String> selectedPaths;
	/**
	 * Maps a local file path to the URL the upload server returned for it; PhotoLoadThread fills
	 * it and submitClock reads it.
	 */
	private HashMap<String, String> uploadedUrls;

	Handler handler = new CountdownHandler(this);

	private void initViews() {
		findViewById(R.id.title_left).setOnClickListener(new TitleBackListener(this));
		countText = (TextView) findViewById(R.id.text_clock_count);
		contentEdit = (EditText) findViewById(R.id.clock_content);
		commitButton = (TextView) findViewById(R.id.commit);
		selectedPaths = new ArrayList<String>();
		uploadedUrls = new HashMap<String, String>();
		photoAdapter = new ImageGridAdapter(this, selectedPaths);
		photoGrid = (GridView) findViewById(R.id.clock_gridview);
		photoGrid.setAdapter(photoAdapter);
		lastTimeText = (TextView) findViewById(R.id.text_last_time);
	}

	private void initListeners() {
		photoGrid.setOnItemClickListener(new PhotoItemClickListener(this));
		commitButton.setOnClickListener(new CommitClickListener(this));
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		groupId = intent.getLongExtra("groupId", -1);
		endTime = intent.getLongExtra("end", 0);
		startTime = intent.getLongExtra("start", 0);
		int count = intent.getIntExtra("count", 0);
		countText.setText("目前已有" + count + "个小伙伴完成打卡");
		if (endTime > 0) {
			updateCountdown();
			timer = new Timer(true);
			// Timer(true) runs on a daemon thread; the first tick comes one second after the
			// immediate updateCountdown call above, then every second until onDestroy cancels the
			// timer.
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	// Shows the remaining time until the end time as h:m:s
	final void updateCountdown() {
		// Milliseconds since midnight UTC, because the epoch count is taken modulo one day
		// (86,400,000 ms); endTime is compared against it as a time of day in seconds. With
		// endTime 72000 and the clock at 19:00 UTC (offset 68,400,000), the difference is
		// 3,600,000 ms, or 3600 s, shown as "1:0:0". Fields get no zero padding, and the text is
		// left unchanged once the end has passed.
		long offset = System.currentTimeMillis() % (1 * 24 * 3600 * 1000);
		long offsetEnd = new Date(endTime * 1000).getTime();
		if (offsetEnd > offset) {
			long count = (offsetEnd - offset) / 1000;
			int hour = (int) count / 3600;
			int min = (int) ((count % 3600) / 60);
			int se = (int) ((count % 3600) % 60);
			lastTimeText.setText(hour + ":" + min + ":" + se);
		}
	}

	final void startPhotoLoad() {
		showLoading();
		loadThread = new PhotoLoadThread(selectedPaths);
		loadThread.start();
	}

	final void submitClock() {
		hideKeyboard();
		ClockData data = new ClockData();
		data.groupId = groupId;
		JSONObject json = new JSONObject();
		try {
			// Text is added only when non-empty and pictures only when at least one upload stored
			// a URL, so with neither the content is "{}".
			if (contentEdit.getText() != null && contentEdit.getText().length() > 0) {
				json.put("text", contentEdit.getText().toString());
			}
			if (uploadedUrls.size() > 0) {
				JSONArray array = new JSONArray();
				// Walking selectedPaths rather than the map keeps the picture order the user sees;
				// paths with no URL or an empty one are left out.
				for (int i = 0; i < selectedPaths.size(); i++) {
					if (uploadedUrls.get(selectedPaths.get(i)) != null && uploadedUrls.get(selectedPaths.get(i)).length() > 0) {
						array.put(uploadedUrls.get(selectedPaths.get(i)));
					}
				}
				json.put("pictures", array);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		data.content = json.toString();
		RequestManager.getInstance().doClock(data, new SubmitCallback(this));
	}

	final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}

	public void showLoading() {
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setGravity(Gravity.CENTER);
		loadingDialog.setOnCancelListener(new LoadingCancelListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringArrayListExtra("selects") != null) {
					ArrayList<String> array = data.getStringArrayListExtra("selects");
					// Request 2001 appends the returned paths to the current selection.
					selectedPaths.addAll(array);
					photoAdapter.setData(selectedPaths);
				}
			}
		} else if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getSerializableExtra("photos") != null) {
					ArrayList<String> array = (ArrayList<String>) data.getSerializableExtra("photos");
					if (array != null) {
						// Request 1001 replaces the list object itself, so the adapter is handed
						// the new list; an upload thread already running keeps the list it was
						// started with.
						selectedPaths = array;
						photoAdapter.setData(selectedPaths);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock);
		pageName = "打卡页";
		initViews();
		initListeners();
		loadIntentExtras();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	PhotoLoadThread loadThread;

	class PhotoLoadThread extends Thread {
		private ArrayList<String> paths;
		/**
		 * Written from another thread through cancel(); volatile, so the loop sees the change at
		 * its next check.
		 */
		private volatile boolean cancelled;

		public PhotoLoadThread(ArrayList<String> paths) {
			this.paths = paths;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			super.run();
			boolean success = true;
			for (int i = 0; i < paths.size(); i++) {
				File file = new File(paths.get(i));
				// The token is read from preferences again for each file and sent with each
				// upload.
				String token = PreferenceHelper.getInstance().getString("last_login", "token", "");
				// A path whose file no longer exists is skipped without counting as a failure.
				if (file.exists()) {
					String result = FileUploader.uploadFile(file, RequestManager.uploadUrl, token, null);
					try {
						JSONObject json = new JSONObject(result);
						// A code other than 0, or a body that does not parse or lacks code, stops
						// the loop and marks the batch failed; URLs already stored stay in
						// uploadedUrls.
						if (json.getInt("code") == 0) {
							String url = json.getString("data");
							if (url != null) {
								uploadedUrls.put(paths.get(i), url);
							}
						} else {
							success = false;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						success = false;
						break;
					}
				}
				// Cancellation is checked only after each file, so an upload already under way
				// finishes first.
				if (cancelled) {
					success = true;
					break;
				}
			}
			// A cancelled run sends no message; otherwise what 0 reports success and -1 failure to
			// the handler.
			if (!cancelled) {
				if (success) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(-1);
				}
			}
		}
	}
}
