/*
 * Runs a screen where the user submits a clock entry made of optional text and up to 9 picked
 * photos for the group passed in the launching intent. Commit either submits at once or first
 * starts an UploadThread, which downscales and uploads each photo and stores its returned url,
 * with a size suffix, in uploadedUrls. When uploads succeed, a handler message runs submitClock on
 * the handler, which builds the JSON content from the text and uploaded urls and sends it through
 * ApiService. Upload, network and countdown events all arrive as messages in handleMessage, and
 * every finish path returns RESULT_OK with a boolean "clocked" extra.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.photo.BigClockImageActivity;
import com.welrovex.jdxk.activity.photo.PhotoPickerActivity;
import com.welrovex.jdxk.adapter.AddImageAdapter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClockData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.UploadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockActivity extends BaseActivity implements MessageCallback {
    private GridView gridView;
    private AddImageAdapter adapter;
    private ArrayList<String> selectedPaths;
    // local path -> uploaded url with "?<width>x<height>" appended
    private HashMap<String, String> uploadedUrls;
    /**
     * Group id taken from the intent extra, -1 when absent; copied into every submitted ClockData.
     */
    private long groupId;

    /**
     * Message codes posted to handler by the upload thread, the request callback and the timer,
     * then dispatched in handleMessage.
     */
    private static final int MSG_NETWORK_ERROR = 101;
    private static final int MSG_CLOCK_SUCCEED = 102;
    private static final int MSG_UPDATE_COUNTDOWN = 103;
    private static final int MSG_CLOCK_OTHER = 104;
    private static final int MSG_SUBMIT_CLOCK = 0;
    private static final int MSG_UPLOAD_ERROR = -1;

    /**
     * Upload worker, network callback and timer thread post here instead of touching views
     * themselves.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private TextView countText, lastTimeText, descText, commitButton;
    private EditText contentEdit;
    private long startTime, endTime;
    private Timer timer;
    /**
     * Fires on the Timer's background thread, so it only posts a message and lets handleMessage
     * redraw the countdown.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(MSG_UPDATE_COUNTDOWN);
        }
    };
    private UploadThread uploadThread;

    private String desc;
    private LinearLayout descLayout;
    private LinearLayout rootView;
    /**
     * Height difference recorded at the first non-zero layout pass; later passes compare against
     * it to tell when the keyboard has opened.
     */
    private int keyboardHeight = 0;

    @Override
    public void handleMessage(Message message) {
        // MSG_SUBMIT_CLOCK leaves the loading dialog up, since the request it starts is still
        // pending; the other result codes dismiss it first.
        switch (message.what) {
            case MSG_UPLOAD_ERROR:
                if (loadingDialog!=null)
                loadingDialog.dismiss();
                ToastHelper.showToast(this, "上传图片失败");
                break;
            case MSG_NETWORK_ERROR:
                if (loadingDialog!=null)
                    loadingDialog.dismiss();
                ToastHelper.showToast(this, (String) message.obj);
                break;
            case MSG_SUBMIT_CLOCK:
                submitClock();
                break;
            case MSG_CLOCK_SUCCEED:
                if (loadingDialog!=null)
                    loadingDialog.dismiss();
                ToastHelper.showToast(this, "打卡成功");
                // The 500 ms delay lets the toast appear before the activity closes with clocked
                // set to true.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("clocked", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, 500);
                break;
            // Reached when the server answers with error code 3; like success, it reports clocked
            // as true to the caller.
            case MSG_CLOCK_OTHER:
                if (loadingDialog!=null)
                    loadingDialog.dismiss();
                String errorMsg = (String) message.obj;
                if (!TextUtils.isEmpty(errorMsg)){
                    ToastHelper.showToast(this, errorMsg);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("clocked", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, 500);
                break;
            case MSG_UPDATE_COUNTDOWN:
                updateCountdown();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
        // pendingTag is inherited from BaseActivity.
        pendingTag = "打卡页";
        initViews();
        initListeners();
        // initData must run after initViews, because it writes into countText, descText and
        // descLayout.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer is only created when an end time was passed, hence the null check; cancelling it
        // stops further countdown ticks.
        if (timer !=null) {
            timer.cancel();
        }
    }

    /**
     * Back in the title bar mirrors onBackPressed: it returns clocked=false and hides the keyboard
     * before finishing.
     */
    private void initViews() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("clocked", false);
                setResult(RESULT_OK, intent);
                hideKeyboard();
                finish();
            }
        });
        countText = (TextView) findViewById(R.id.text_clock_count);
        contentEdit = (EditText) findViewById(R.id.clock_content);
        commitButton = (TextView) findViewById(R.id.commit);
        selectedPaths = new ArrayList<String>();
        uploadedUrls = new HashMap<>();
        // The adapter receives selectedPaths; updateImages is called with the same list after each
        // change to it.
        adapter = new AddImageAdapter(this, selectedPaths);
        gridView = (GridView) findViewById(R.id.clock_gridview);
        gridView.setAdapter(adapter);
        lastTimeText = (TextView) findViewById(R.id.text_last_time);
        descLayout = (LinearLayout) findViewById(R.id.layout_clock_desc);
        descText = (TextView) findViewById(R.id.text_clock_desc);
        rootView = (LinearLayout) findViewById(R.id.root_view);
    }

    private void initListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click at position equal to the list size is handled as the add-photo cell; any
                // lower position is one of the selected photos.
                if (position == selectedPaths.size()) {
                    if (selectedPaths.size() >= 9) {
                        ToastHelper.showToast(ClockActivity.this, "最多可选9张照片");
                    } else {
                        // Request code 2001 is matched in onActivityResult, which appends the
                        // picked paths; the current count is passed along with the limit of 9.
                        PhotoPickerActivity.launch(ClockActivity.this, false, true, 9, 1, false, 2001, selectedPaths.size());
                    }
                } else {
                    Intent intent = new Intent(ClockActivity.this, BigClockImageActivity.class);
                    intent.putExtra("url", selectedPaths.get(position));
                    intent.putExtra("position", position);
                    // Request code 1001: the viewer returns the same position in its result, and
                    // onActivityResult removes that photo.
                    startActivityForResult(intent, 1001);
                }
            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // With photos, submission waits for UploadThread to post MSG_SUBMIT_CLOCK; without
                // them the request goes out straight away.
                if (selectedPaths.size() > 0) {
                    uploadPictures();
                } else {
                    submitClock();
                }
            }
        });
        // hide the description while the soft keyboard is shown
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Difference between the window's root height and this layout's height; it grows
                // when the soft keyboard shrinks the layout.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff!=0&&keyboardHeight==0) keyboardHeight = heightDiff;
                // Example: a baseline of 75 px and a keyboard pass giving 900 px yields 825 > 100,
                // so the description hides; back at 75 the difference is 0 and it is shown again
                // if desc is non-empty.
                if (heightDiff-keyboardHeight>100) {
                    descLayout.setVisibility(View.GONE);
                } else {
                    if (desc!=null&&desc.length()>0) {
                        descLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void initData() {
        groupId = getIntent().getLongExtra("groupId", -1);
        // start and end are read as seconds, matching the multiplication by 1000 in
        // updateCountdown.
        endTime = getIntent().getLongExtra("end", 0);
        startTime = getIntent().getLongExtra("start", 0);
        int count = getIntent().getIntExtra("count", 0);
        countText.setText("目前已有" + count + "个小伙伴完成打卡");
        desc = getIntent().getStringExtra("desc");
        if (endTime > 0) {
            // Called once directly so the label is filled before the first timer tick, which comes
            // one second later and then every second.
            updateCountdown();
            timer = new Timer(true);
            timer.schedule(timerTask, 1000, 1000);
        }
        if (desc!=null&&desc.length()>0) {
            descLayout.setVisibility(View.VISIBLE);
            descText.setText(desc);
        } else {
            descLayout.setVisibility(View.GONE);
        }
    }

    private void updateCountdown() {
        // Milliseconds elapsed since UTC midnight, so endTime is compared as a time of day in
        // seconds.
        long time = System.currentTimeMillis() % (24 * 60 * 60 * 1000);
        long endTimeMillis = new Date(endTime * 1000).getTime();
        // Example: endTime 64800 and time 36000000 give last = 28800 seconds, shown as "8:0:0";
        // fields are not zero-padded. Once the end has passed the label keeps its last value.
        if (endTimeMillis > time) {
            long last = (endTimeMillis - time) / 1000;
            int hour = (int) last / 3600;
            int minute = (int) (last % 3600) / 60;
            int second = (int) (last % 3600) % 60;
            lastTimeText.setText(hour + ":" + minute + ":" + second);
        }
    }

    private void uploadPictures() {
        showLoading();
        // The thread gets the live selectedPaths list and writes into the shared uploadedUrls map,
        // which submitClock reads after MSG_SUBMIT_CLOCK arrives.
        uploadThread = new UploadThread(selectedPaths);
        uploadThread.start();
    }

    private void submitClock() {
        hideKeyboard();
        ClockData clockData = new ClockData();
        clockData.groupId = groupId;
        JSONObject jsonObject = new JSONObject();
        try {
            if (contentEdit.getText() != null && contentEdit.getText().length() > 0) {
                jsonObject.put("text", contentEdit.getText().toString());
            }
            if (uploadedUrls.size() > 0) {
                JSONArray pictures = new JSONArray();
                JSONArray scales = new JSONArray();
                // Walks selectedPaths rather than the map so pictures keep the grid order; paths
                // with no uploaded url, such as files that were missing, are skipped.
                for (int i = 0; i < selectedPaths.size(); i++) {
                    if (uploadedUrls.get(selectedPaths.get(i)) != null
                            && uploadedUrls.get(selectedPaths.get(i)).length() > 0) {
                        String pictureStringUrl = uploadedUrls.get(selectedPaths.get(i));
                        String scaleStr = null;
                        // split off the "?<width>x<height>" suffix
                        int index = pictureStringUrl.lastIndexOf("?");
                        if (index>=0&&index<pictureStringUrl.length()-1) {
                            scaleStr = pictureStringUrl.substring(index + 1);
                            Log.e("test", pictureStringUrl);
                            pictureStringUrl = pictureStringUrl.substring(0, index);
                            String[] scale = scaleStr.split("x");
                            Log.e("test", pictureStringUrl + " " + scaleStr);
                            if (scale.length>=2) {
                                try {
                                    int width = Integer.parseInt(scale[0]);
                                    int height = Integer.parseInt(scale[1]);
                                    JSONObject jsonObject1 = new JSONObject();
                                    jsonObject1.put("width", width);
                                    jsonObject1.put("height", height);
                                    scales.put(jsonObject1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        pictures.put(pictureStringUrl);
                    }
                }
                jsonObject.put("pictures", pictures);
                jsonObject.put("imageSizes", scales);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("test", jsonObject.toString());
        // If building the JSON throws part way, whatever was already put is still sent.
        clockData.content = jsonObject.toString();
        addRequest(ApiService.getInstance().clock(clockData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorNo, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (errorNo==BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(MSG_CLOCK_SUCCEED);
                } else if (errorNo == 3) {
                    Message message1 = handler.obtainMessage();
                    message1.what = MSG_CLOCK_OTHER;
                    message1.obj = errorMsg;
                    handler.sendMessage(message1);
                }else  {
                    Message message1 = handler.obtainMessage();
                    message1.what = MSG_NETWORK_ERROR;
                    message1.obj = errorMsg!=null&&errorMsg.length()>0?errorMsg:"打卡失败";
                    handler.sendMessage(message1);
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            // Picked paths are appended, so the list accumulates across several picker visits.
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selects = data.getStringArrayListExtra("selects");
                selectedPaths.addAll(selects);
                adapter.updateImages(selectedPaths);
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // Index returned by the image viewer; it is range-checked before removal, so -1 or a
            // stale position changes nothing.
            int position = data.getIntExtra("position", -1);
            if (position >= 0 && position < selectedPaths.size()) {
                selectedPaths.remove(position);
                adapter.updateImages(selectedPaths);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("clocked", false);
        setResult(RESULT_OK, intent);
        hideKeyboard();
        finish();
    }

    /**
     * Only configures the inherited loadingDialog; dismissing it for any reason cancels a running
     * UploadThread.
     */
    public void showLoading() {
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including those in handleMessage after an upload has finished,
                // runs this listener; cancel then only sets a flag on the thread.
                CommonUtils.keepLooperAlive(handler.getLooper());
                if (uploadThread != null) {
                    uploadThread.cancel();
                }
            }
        });
    }

    private class UploadThread extends Thread {
        private ArrayList<String> picturePaths;
        /**
         * Written on the UI thread by cancel() and read by the worker, so volatile makes the
         * change visible between iterations.
         */
        private volatile boolean cancelled;

        public UploadThread(ArrayList<String> paths) {
            picturePaths = paths;
        }

        @Override
        public void run() {
            super.run();
            boolean result = true;
            for (int i = 0; i < picturePaths.size(); i++) {
                File f = new File(picturePaths.get(i));
                // Token read again for each file from the "last_login" preferences, empty when
                // none is stored.
                String token = SharedPrefs.getInstance().getString("last_login", "token", "");
                // Paths whose file no longer exists are skipped silently and leave no entry in
                // uploadedUrls.
                if(f.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(f);
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // scale the longer side down to at most 800px
                        if (bitmap.getWidth()>=bitmap.getHeight()) {
                            if (bitmap.getWidth()>800){
                                bitmap = BitmapUtils.scaleBitmap(bitmap, 800f/bitmap.getWidth(), true);
                            }
                        } else if (bitmap.getWidth()<bitmap.getHeight()) {
                            if (bitmap.getHeight()>800) {
                                bitmap = BitmapUtils.scaleBitmap(bitmap, 800f/bitmap.getHeight(), true);
                            }
                        }
                        String responseText = UploadUtils.uploadBitmap(bitmap, ApiService.uploadImageUrl, token);
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            if (jsonObject.getInt("code") == 0) {
                                String url = jsonObject.getString("data");
                                if (url != null) {
                                    // Size suffix uses the dimensions of the bitmap actually
                                    // uploaded, which submitClock later splits off into
                                    // imageSizes.
                                    uploadedUrls.put(picturePaths.get(i), url+"?"+bitmap.getWidth()+"x"+bitmap.getHeight());
                                }
                            } else {
                                // A non-zero code, bad JSON or any I/O or decode failure stops at
                                // that file, so later photos are not tried.
                                result = false;
                                break;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            result = false;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
                // Cancellation is checked after each file; a file already being uploaded runs to
                // completion first.
                if (cancelled) {
                    result = true;
                    break;
                }
            }
            // A cancelled thread posts nothing, so no submission or error toast follows a
            // dismissed dialog.
            if (!cancelled) {
                if (result) {
                    handler.sendEmptyMessage(MSG_SUBMIT_CLOCK);
                } else {
                    handler.sendEmptyMessage(MSG_UPLOAD_ERROR);
                }
            }
        }

        public void cancel(){
            this.cancelled = true;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit field's window token, so it works wherever focus is within this window.
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

}
