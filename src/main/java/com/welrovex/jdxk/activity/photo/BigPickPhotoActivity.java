/*
 * Full-screen pager over the photos held by PhotoLoader, where the user toggles which photo paths
 * are selected and then finishes, optionally uploading the selected files first. The caller passes
 * the current selection, a count already chosen elsewhere, a limit, a start position and an upload
 * flag through the Intent; onCreate reads them and builds one BigPickPhotoFragment page per photo.
 * The title-right icon shows and toggles whether the current page's path is in selectedPaths, and
 * the page listener keeps it in sync while swiping. Finishing either returns the selection
 * directly or runs UploadThread, whose outcome arrives in handleMessage as 0 or -1 and, on
 * success, returns the selection with the uploaded URLs.
 */
package com.welrovex.jdxk.activity.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.fragment.BigPickPhotoFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PhotoLoader;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.UploadUtils;
import com.welrovex.jdxk.widget.viewpager.ViewPagerFixed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择图片大图页
 */
public class BigPickPhotoActivity extends BaseActivity implements MessageCallback {

    /**
     * Photos chosen before this screen opened, counted against maxCount together with
     * selectedPaths.
     */
    private int selectedCount;

    private int maxCount;

    private boolean needUpload;//是否需要上传

    private ViewPagerFixed viewPager;

    private TabFragmentAdapter pagerAdapter;

    private ArrayList<Fragment> fragments;

    private ArrayList<Photo> photos;

    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Taken from the caller's Intent and passed to UploadThread; holds file paths of chosen photos
     * in the order they were added.
     */
    private ArrayList<String> selectedPaths;

    private ImageView selectIcon;

    /**
     * Refreshes the select icon for the page just shown, since one icon serves every page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (selectedPaths.contains(photos.get(position).getPath())) {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(BigPickPhotoActivity.this, R.drawable.photo_select_icon));
            } else {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(BigPickPhotoActivity.this, R.drawable.photo_disselect_bg));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Upload results in the same order as the paths uploaded; filled by UploadThread from
     * uploadedUrlMap.
     */
    private ArrayList<String> uploadedUrls = new ArrayList<String>();
    /**
     * Maps each local path to its uploaded URL; it is never cleared, so a path uploaded in an
     * earlier attempt keeps its URL on a retry.
     */
    private HashMap<String,String> uploadedUrlMap = new HashMap<String, String>();

    /**
     * Receives the outcome of UploadThread: -1 dismisses the loading dialog and reports failure, 0
     * returns selects, urls and finished=true to the caller.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(BigPickPhotoActivity.this,"上传图片失败");
                break;
            case 0:
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selects", selectedPaths);
                intent.putStringArrayListExtra("urls", uploadedUrls);
                intent.putExtra("finished", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "选择图片大图页";
        setContentView(R.layout.activity_big_clock_image);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        // Back from the title bar returns the current selection and any URLs without the finished
        // flag, unlike the finish button.
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("selects", selectedPaths);
                intent.putExtra("urls", uploadedUrls);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.bottom_tab_bar).setVisibility(View.VISIBLE);
        selectIcon = (ImageView) findViewById(R.id.title_right);
        selectIcon.setVisibility(View.VISIBLE);
        selectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
        selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths.contains(photos.get(viewPager.getCurrentItem()).getPath())) {
                    selectedPaths.remove(photos.get(viewPager.getCurrentItem()).getPath());
                    selectIcon.setImageDrawable(ContextCompat.getDrawable(BigPickPhotoActivity.this, R.drawable.photo_disselect_bg));
                } else {
                    // Counts earlier picks plus ones made here, e.g. with selectNum 3, maxNum 9
                    // and 6 paths selected, 3 + 6 = 9 reaches the limit and the tap is refused.
                    if (selectedCount + selectedPaths.size() >= maxCount) {
                        ToastHelper.showToast(BigPickPhotoActivity.this, "最多可选" + maxCount + "张照片");
                    } else {
                        selectedPaths.add(photos.get(viewPager.getCurrentItem()).getPath());
                        selectIcon.setImageDrawable(ContextCompat.getDrawable(BigPickPhotoActivity.this, R.drawable.photo_select_icon));
                    }
                }
            }
        });
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing with nothing selected picks the photo currently shown, if its index is
                // within the list.
                if (selectedPaths.size() <= 0) {
                    if(viewPager.getCurrentItem()<photos.size()){
                        selectedPaths.add(photos.get(viewPager.getCurrentItem()).getPath());
                    }
                }
                // Uploading only happens when requested and there is something to send; otherwise
                // the result is returned at once.
                if (selectedPaths.size() > 0 && needUpload) {
                    cancelRequests();
                    new UploadThread(selectedPaths).start();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("finished",true);
                    intent.putExtra("selects",selectedPaths);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // photos is the PhotoLoader's list itself, so it must already be filled before this
        // activity starts, and its order defines page positions.
        photos = PhotoLoader.getInstance().photos;
        selectedPaths = (ArrayList<String>) getIntent().getSerializableExtra("selects");
        needUpload = getIntent().getBooleanExtra("upload",false);
        selectedCount = getIntent().getIntExtra("selectNum",0);
        // Defaults: no earlier picks and a limit of 9 when the caller omits them.
        maxCount = getIntent().getIntExtra("maxNum",9);
        int position = getIntent().getIntExtra("position", 0);
        fragments = new ArrayList<Fragment>();
        if (position >= 0 && position <photos.size()) {
            if (selectedPaths.contains(photos.get(viewPager.getCurrentItem()).getPath())) {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
            } else {
                selectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_disselect_bg));
            }
        }
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        // Fills fragments with one page per photo and hands the list to pagerAdapter, so the
        // adapter must exist first.
        cancelTasks();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The start position is applied after the adapter and listener are set, so onPageSelected
        // updates the icon whenever this moves off the first page.
        viewPager.setCurrentItem(position);
        viewPager.setOffscreenPageLimit(0);
    }

    /**
     * Replaces fragments with a page per photo; does nothing when photos is null.
     */
    private void cancelTasks() {
        if (photos != null) {
            fragments = new ArrayList<Fragment>();
            for (int i = 0; i < photos.size(); i++) {
                fragments.add(BigPickPhotoFragment.createWithPhoto(photos.get(i)));
            }
            pagerAdapter.setFragments(fragments);
        }
    }

    /**
     * Shows the loading dialog centred with an upload message; message -1 dismisses it, while
     * message 0 finishes the activity.
     */
    public void cancelRequests() {
        loadingDialog.show("正在上传");
        loadingDialog.setGravity(Gravity.CENTER);
    }

    /**
     * System back returns the same data as the title-bar back button, without the finished flag.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("selects", selectedPaths);
        intent.putExtra("urls", uploadedUrls);
        setResult(RESULT_OK,intent);
        finish();
    }
    /**
     * Uploads the given paths one by one off the UI thread and reports through handler.
     */
    private class UploadThread extends Thread{
        private ArrayList<String> paths;
        public UploadThread(ArrayList<String> paths){
            this.paths = paths;
        }

        /**
         * Stops at the first non-zero code or unparsable response; paths whose file does not exist
         * are skipped without failing.
         */
        @Override
        public void run() {
            super.run();
            uploadedUrls.clear();
            boolean success = true;
            for(int i = 0;i < paths.size();i++){
                File in = new File(paths.get(i));
                SharedPrefs mPrefs = SharedPrefs.getInstance();
                // The login token is read for each file and sent with its upload.
                String token = mPrefs.getString("last_login","token","");
                if(in.exists()) {
                    String res = UploadUtils.uploadFile(in, ApiService.uploadImageUrl,token, null);
                    try {
                        JSONObject resJson = new JSONObject(res);
                        // A response with code 0 carries the uploaded URL in data.
                        if(resJson.getInt("code") == 0){
                            String url = resJson.getString("data");
                            if(url != null) {
                                uploadedUrlMap.put(paths.get(i),url);
                            }
                        }else{
                            success = false;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                        break;
                    }
                }
            }
            // Rebuilds the URL list in path order; a skipped or failed path yields a null entry
            // unless an earlier attempt mapped it.
            for(int i = 0;i<paths.size();i++){
                uploadedUrls.add(uploadedUrlMap.get(paths.get(i)));
            }
            // The message is sent only after uploadedUrls is filled, so case 0 reads the complete
            // list.
            if(success) {
                handler.sendEmptyMessage(0);
            }else{
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
