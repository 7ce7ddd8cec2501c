/*
 * Lets the user pick images from device folders, take a photo or open a text editor, and returns
 * local paths, or server URLs after upload, to the caller through setResult. onCreate looks up
 * views, wires listeners and reads the launch extras. Once read-storage permission is held, it
 * runs loadTask, which fills floderMap off the main thread and then builds the grid and folder
 * list. Picking and preview changes arrive through the grid adapter's listener and
 * onActivityResult. In upload mode, UploadThread fills urlMap and selectedUrls and posts what 0
 * (success) or -1 (failure) through handler to handleMessage.
 */
package com.welrovex.jdxk.activity.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.group.PPTTextEditActivity;
import com.welrovex.jdxk.adapter.PhotoFolderAdapter;
import com.welrovex.jdxk.adapter.PhotoGridAdapter;
import com.welrovex.jdxk.bean.PhotoFloder;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PhotoCacheManager;
import com.welrovex.jdxk.manager.PhotoLoader;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.UploadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片选择
 */
public class PhotoPickerActivity extends BaseActivity implements MessageCallback {

    private GridView gridView;
    private PhotoGridAdapter photoAdapter;
    private ListView floderListView;
    private TextView photoNumView;
    private RelativeLayout bottomTabBar;
    private TextView finishView;
    private LinearLayout floderLayout;
    private TextView floderNameView//文件夹名字
            ;
    /**
     * Flipped only by toggleFloderList and used there to choose whether the folder panel slides in
     * or out.
     */
    boolean isFloderVisible = false;
    private boolean isShowCamera = false, isShowText = false//是否显示文本项
            ;
    /**
     * Passed unchanged to PhotoGridAdapter.setSelectMode; its meaning lives in the adapter.
     */
    private int selectMode = 0//选择模式
            ;
    private int maxNum;//最大选择数量
    private boolean isUpload = false;//是否上传
    /**
     * Count of images the caller already holds, given to the adapter as its extra count and to the
     * preview screen, so the two counts together can be held to maxNum.
     */
    private int selectNum;//已经选择了的数量
    /**
     * Target of the last camera capture, kept so onActivityResult for request 2002 can return it
     * or delete it on cancel.
     */
    private File cameraFile;
    /**
     * Most recent upload, kept so the loading dialog's dismiss listener can cancel it.
     */
    private UploadThread uploadThread;

    /**
     * Folder name to folder, written by loadTask in the background and read in setupPhotoGrid;
     * that method reads the "所有图片" entry directly, so the loaded map needs that key.
     */
    private Map<String, PhotoFloder> floderMap;

    /**
     * Receives the outcome of UploadThread; what 0 returns selectedUrls as "selects", what -1
     * dismisses the dialog and shows a toast but keeps the screen open so the user can try again.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0:{
                //上传成功
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selects", selectedUrls);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case -1:{
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(PhotoPickerActivity.this, "上传图片失败");
            }
            break;
        }
    }

    /**
     * Stores the options under the extra keys that initIntentData reads; the caller gets a
     * "selects" string list, or the text editor's intent with "text", in onActivityResult under
     * requestCode.
     */
    public static void launch(Activity activity, boolean isShowText, boolean isShowCamera, int maxNum, int selectMode, boolean isUpload, int requestCode, int selectNum){
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_show_camera", isShowCamera);
        intent.putExtra("is_show_text", isShowText);
        intent.putExtra("max_num", maxNum);
        intent.putExtra("select_mode", selectMode);
        intent.putExtra("upload", isUpload);
        intent.putExtra("select_num", selectNum);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        pendingTag = "图片选择页";
        // Views must be looked up before initListeners, which attaches a click listener to
        // finishView and would fail on a null field otherwise.
        cancelTasks();
        initListeners();
        initIntentData();
        // Without permission, loading waits for onRequestPermissionsResult, so loadTask runs from
        // at most one of the two places per creation.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }else {
            loadTask.execute();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared PhotoCacheManager singleton when this screen goes away.
        PhotoCacheManager.getInstance().release();
    }


    /**
     * Sets the right title text and binds the view fields used by the listeners and by
     * setupPhotoGrid.
     */
    private void cancelTasks(){
        TextView cancelView = (TextView)findViewById(R.id.title_right);
        cancelView.setText("取消");
        gridView = (GridView)findViewById(R.id.gridview);
        photoNumView = (TextView)findViewById(R.id.photo_num);
        floderNameView = (TextView)findViewById(R.id.floder_name);
        bottomTabBar = (RelativeLayout)findViewById(R.id.bottom_tab_bar);
        finishView = (TextView)findViewById(R.id.finish);
        floderLayout = (LinearLayout) findViewById(R.id.layout);
    }

    private void initListeners(){
        // Both title buttons finish without calling setResult, so the caller gets RESULT_CANCELED.
        findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.title_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In upload mode the selected paths go to a new UploadThread; cancelRequests runs
                // first so that dismissing the loading dialog cancels this thread.
                if(isUpload){
                    //上传到服务器
                    cancelRequests();
                    // photoAdapter is still null if the button is pressed before loadTask
                    // finishes, and then an empty list is sent.
                    uploadThread = new UploadThread(photoAdapter != null ? photoAdapter.getSelectedPaths() : new ArrayList<String>());
                    uploadThread.start();
                }else {
                    Intent intent = new Intent();
                    if (photoAdapter != null) {
                        intent.putStringArrayListExtra("selects", photoAdapter.getSelectedPaths());
                    } else {
                        intent.putStringArrayListExtra("selects", new ArrayList<String>());
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });


    }

    /**
     * Defaults apply when an extra is absent: text item off, camera item on, mode 0, at most 9
     * images, no upload, nothing chosen before.
     */
    private void initIntentData() {
        isShowText = getIntent().getBooleanExtra("is_show_text", false);
        isShowCamera = getIntent().getBooleanExtra("is_show_camera", true);
        selectMode = getIntent().getIntExtra("select_mode", 0);
        maxNum = getIntent().getIntExtra("max_num", 9);
        isUpload = getIntent().getBooleanExtra("upload", false);
        selectNum = getIntent().getIntExtra("select_num", 0);
    }

    private void setupPhotoGrid() {
        // The adapter is built over PhotoLoader's shared photos list, so switching folders later
        // refills that same list in place instead of creating a new adapter.
        PhotoLoader.getInstance().photos.clear();
        PhotoLoader.getInstance().photos.addAll(floderMap.get("所有图片").getPhotoList());
        photoAdapter = new PhotoGridAdapter(this, PhotoLoader.getInstance().photos);
        photoAdapter.setExtraCount(selectNum);
        //设置是否展示图片和文本项
        photoAdapter.setShowCameraItem(isShowCamera);
        photoAdapter.setShowTextItem(isShowText);
        photoAdapter.setSelectMode(selectMode);
        photoAdapter.setMaxSelectCount(maxNum);
        gridView.setAdapter(photoAdapter);// 设置初始adapter
        // "所有图片" is inserted at index 0 and marked selected; every other folder follows in the
        // map's iteration order, and positon in the click handler indexes this same list.
        Set<String> keys = floderMap.keySet();
        final List<PhotoFloder> folders = new ArrayList<>();
        for (String key : keys) {
            if ("所有图片".equals(key)) {
                PhotoFloder pf = floderMap.get(key);
                pf.setIsSelected(true);// 默认选中
                folders.add(0, pf);
            } else {
                folders.add(floderMap.get(key));
            }
        }
        //图片文件夹列表
        floderListView = (ListView) findViewById(R.id.listview_floder);
        final PhotoFolderAdapter adapter = new PhotoFolderAdapter(this, folders);
        floderListView.setAdapter(adapter);
        floderListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
                if (folders.size() > 0) {
                    toggleFloderList();
                    for (PhotoFloder folder : folders) {
                        folder.setIsSelected(false);
                    }
                    PhotoFloder folder = folders.get(positon);
                    folder.setIsSelected(true);
                    adapter.notifyDataSetChanged();
                    PhotoLoader.getInstance().photos.clear();
                    PhotoLoader.getInstance().photos.addAll(folder.getPhotoList());
                    // Setting the same adapter again makes the grid redraw from the refilled
                    // photos list.
                    gridView.setAdapter(photoAdapter);
                    floderNameView.setText(folder.getName());
                }
            }
        });

        floderNameView.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View view) {
                toggleFloderList();
            }
        });

        // type 0 opens the text editor, 1 the camera, 2 updates the badge and opens the preview at
        // currentIndex, and 3 only updates the badge with the count in selects.
        photoAdapter.setOnPhotoSelectListener(new PhotoGridAdapter.OnPhotoSelectListener() {
            @Override
            public void onPhotoSelect(int selects, int type, int currentIndex) {
                if(type == 0){
                    openPptTextEdit();
                }else if(type == 1){
                    // Camera permission is requested with code 0, the same as storage;
                    // onRequestPermissionsResult starts loading only for READ_EXTERNAL_STORAGE, so
                    // after a grant the user must tap the camera item again.
                    if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PhotoPickerActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                    }else{
                        openCamera();
                    }
                }else if(type == 2){
                    if (selects <= 0) {
                        photoNumView.setVisibility(View.INVISIBLE);
                    } else {
                        photoNumView.setVisibility(View.VISIBLE);
                        photoNumView.setText(selects + "");
                    }
                    // The preview gets the current selection and limits and answers with request
                    // code 1, handled in onActivityResult.
                    Intent intent = new Intent(PhotoPickerActivity.this, BigPickPhotoActivity.class);
                    intent.putExtra("selects", photoAdapter.getSelectedPaths());
                    intent.putExtra("upload", isUpload);
                    intent.putExtra("position", currentIndex);
                    intent.putExtra("selectNum", selectNum);
                    intent.putExtra("maxNum", maxNum);
                    startActivityForResult(intent, 1);
                }else if(type == 3){
                    if (selects <= 0) {
                        photoNumView.setVisibility(View.INVISIBLE);
                    } else {
                        photoNumView.setVisibility(View.VISIBLE);
                        photoNumView.setText(selects + "");
                    }
                }

            }
        });
    }


    /**
     * 打开PPT文本编辑页面
     */
    private void openPptTextEdit() {
        // Result code 2003 is handled in onActivityResult, which passes a returned "text" straight
        // back to the caller.
        Intent intent = new Intent(this, PPTTextEditActivity.class);
        startActivityForResult(intent, 2003);
    }

    private void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no camera app can handle the intent; the toast is shown
        // then, and no file is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            cameraFile = CommonUtils.createImageFile(getApplicationContext());
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                fileUri = Uri.fromFile(cameraFile);
            }
            // With EXTRA_OUTPUT the camera app writes the full image into cameraFile, which is why
            // only the path is used on return.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(takePictureIntent, 2002);
        } else {
            Toast.makeText(getApplicationContext(), "打开相机出错", Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized void toggleFloderList() {
        int top = bottomTabBar.getHeight();
        // The cast binds to getDimension before doubling, so a 45dip of 135.5px gives 135 * 2 =
        // 270; on a 1920px screen h is 1650.
        int h = CommonUtils.getScreenSizeFromApp()[1] - (int) getResources().getDimension(R.dimen.size_45dip) * 2;
        if (isFloderVisible) {
            // The panel slides from the bar height down to h and is set to GONE at once, while the
            // animation is still running.
            TranslateAnimation animation = new TranslateAnimation(0, 0, top, h);
            animation.setDuration(300);
            floderLayout.startAnimation(animation);
            floderLayout.setVisibility(View.GONE);
            isFloderVisible = false;
        } else {
            // Slides the panel up from h to the bottom bar's height and makes it visible.
            TranslateAnimation animation = new TranslateAnimation(0, 0, h, top);
            animation.setDuration(300);
            floderLayout.startAnimation(animation);
            isFloderVisible = true;
            floderLayout.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A successful capture is handled like a one-image selection; on cancel the file made by
        // openCamera is deleted.
        if(requestCode == 2002){
            if(resultCode == RESULT_OK){
                if(cameraFile != null){
                    ArrayList<String> selects = new ArrayList<String>();
                    selects.add(cameraFile.getAbsolutePath());
                    if(isUpload){
                        cancelRequests();
                        uploadThread = new UploadThread(selects);
                        uploadThread.start();
                    }else {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("selects", selects);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }else {
                if (cameraFile != null && cameraFile.exists()) {
                    // 删除
                    cameraFile.delete();
                }
            }
        }else if(requestCode == 2003){
            if(resultCode == RESULT_OK){
                // The editor's intent is passed on whole, so the caller reads "text" from it.
                if(data != null && data.getStringExtra("text") != null){
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }else if(requestCode == 1){
            // The preview returns "selects" (the updated local selection), optional "urls" it
            // already uploaded, and a "finished" flag.
            if(resultCode == RESULT_OK && photoAdapter != null){
                ArrayList<String> selects = (ArrayList<String>)data.getSerializableExtra("selects");
                if(selects != null){
                    photoAdapter.setSelectedPaths(selects);
                    if (selects.size() <= 0) {
                        photoNumView.setVisibility(View.INVISIBLE);
                    } else {
                        photoNumView.setVisibility(View.VISIBLE);
                        photoNumView.setText(selects.size() + "");
                    }
                }

                ArrayList<String> urls = (ArrayList<String>)data.getSerializableExtra("urls");
                boolean isFinish = data.getBooleanExtra("finished", false);
                if(urls != null){
                    // Appended rather than replaced, so URLs from several preview rounds add up
                    // until an UploadThread run clears the list.
                    selectedUrls.addAll(urls);
                    if(isFinish){
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("selects", selectedUrls);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    // Without uploaded URLs, finishing returns the adapter's paths only when the
                    // selection is non-empty.
                    if(isFinish && selects.size() > 0){
                        //返回选择了的图片
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("selects", photoAdapter.getSelectedPaths());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * An AsyncTask instance can execute only once, so loading runs at most once per activity
     * instance; setupPhotoGrid runs on the main thread after floderMap is set.
     */
    private AsyncTask loadTask = new AsyncTask() {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            floderMap = PhotoLoader.getInstance().loadFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            setupPhotoGrid();
        }
    };

    /**
     * Built with this activity, which implements MessageCallback; UploadThread posts its outcome
     * through it.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * 显示上传对话框，关闭时取消上传
     */
    public void cancelRequests() {
        // Prepares the shared loadingDialog; on dismiss it calls keepLooperAlive on the handler's
        // looper and cancels the current uploadThread. The dismiss in handleMessage for -1
        // therefore also cancels a thread that has already ended.
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("正在上传");
        loadingDialog.setGravity(Gravity.CENTER);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.keepLooperAlive(handler.getLooper());
                if (uploadThread != null) {
                    uploadThread.cancel();
                }
            }
        });
    }

    private class UploadThread extends Thread {
        private ArrayList<String> urls;
        /**
         * Set from the main thread by the dialog; checked only after each file, so a file already
         * sending finishes first.
         */
        private boolean cancelled;

        public UploadThread(ArrayList<String> uploadUrls) {
            urls = uploadUrls;
        }

        @Override
        public void run() {
            super.run();
            // Starts at 1, so an empty list or one whose files are all missing counts as success.
            int result = 1;
            selectedUrls.clear();
            for (int i = 0; i < urls.size(); i++) {
                File file = new File(urls.get(i));
                String token = SharedPrefs.getInstance().getString("last_login", "token", "");
                // Paths whose file is missing are skipped and get no URL.
                if (file.exists()) {
                    String json = UploadUtils.uploadFile(file, ApiService.uploadImageUrl, token, null);
                    try {
                        JSONObject obj = new JSONObject(json);
                        int code = obj.getInt("code");
                        // Code 0 marks success; the returned "data" string is stored in urlMap
                        // under the local path. Any other code, or unparsable JSON, stops the loop
                        // with result 0.
                        if (code == 0) {
                            String url = obj.getString("data");
                            if (url != null) {
                                urlMap.put(urls.get(i), url);
                            }
                            result = 1;
                        } else {
                            //上传失败
                            result = 0;
                            break;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        result = 0;
                        break;
                    }
                }
                if(cancelled){
                    //被取消了，不再继续执行
                    result = 1;
                    break;
                }
            }
            //获得url
            for(int i = 0; i < urls.size(); i++){
                if (urlMap.get(urls.get(i)) != null) {
                    selectedUrls.add(urlMap.get(urls.get(i)));
                }
            }
            // handleMessage only ever gets 0 or -1, and only from a run that was not cancelled.
            if(!cancelled){
                if(result > 0){
                    handler.sendEmptyMessage(0);
                }else {
                    handler.sendEmptyMessage(-1);
                }
            }
        }

        public void cancel(){
            cancelled = true;
        }
    }

    /**
     * Server URLs sent back as "selects" in upload mode; written on the upload thread and read in
     * handleMessage after the message arrives.
     */
    private ArrayList<String> selectedUrls = new ArrayList<>();
    /**
     * Local path to uploaded URL, kept for the life of the activity across upload runs.
     */
    private HashMap<String, String> urlMap = new HashMap<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and result are checked; a denied storage request leaves the
        // grid empty.
        if(requestCode == 0 && grantResults != null){
            try {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
                            loadTask.execute();
                        }
                    }
                    // Set whenever at least one result arrives, whether or not it was granted.
                    AppConfig.lastStatus = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 查询使用的游标列

    private static final String[] PROJECTION_COLUMNS = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
}
