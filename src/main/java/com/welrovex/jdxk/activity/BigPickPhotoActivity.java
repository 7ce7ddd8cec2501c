/*
 * Full-screen pager over the images offered by a photo picker, where the user toggles which are
 * selected and then finishes, optionally uploading them. It reads Photo objects from "photos",
 * selected paths from "selects", and a flag from "upload". loadPages builds every page up front.
 * UploadThread uploads each existing file with the stored login token, fills urls in path order
 * and posts 0 or -1 to the handler. onBackPressed always returns the selected paths and urls with
 * RESULT_OK.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SlidePagerAdapter;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.utils.FileUploader;
import com.welrovex.jdxk.utils.PreferenceHelper;
import com.welrovex.jdxk.utils.PriceFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片选择界面的大图浏览页
 */
public class BigPickPhotoActivity extends BaseActivity {
    ViewPager viewPager;
    private SlidePagerAdapter adapter;
    private View[] pageViews;
    ImageView selectButton;
    /**
     * This flag comes from the "upload" extra and defaults to false.
     */
    boolean upload;

    ArrayList<Photo> photos; // 所有可选择图片
    /**
     * Membership in this list of path strings decides which select icon a page shows.
     */
    ArrayList<String> selectedPaths; // 已被选中的图片地址,用于判断选中状态

    private Handler handler = new PickPhotoHandler(BigPickPhotoActivity.this);
    private ViewPager.OnPageChangeListener pageChangeListener = new PickPageChangeListener(BigPickPhotoActivity.this);
    //被选中图片上传后的地址
    ArrayList<String> urls = new ArrayList<>();
    //存上传成功的图片
    private HashMap<String, String> uploadedUrls = new HashMap<String, String>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = "选择图片大图页";
        setContentView(R.layout.activity_big_clock_image);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        findViewById(R.id.title_left).setOnClickListener(new PickBackClickListener(this));

        selectButton = (ImageView) findViewById(R.id.title_right);
        selectButton.setVisibility(View.VISIBLE);
        selectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
        selectButton.setOnClickListener(new PickSelectClickListener(this));

        findViewById(R.id.finish).setOnClickListener(new PickFinishClickListener(this));

        photos = (ArrayList<Photo>) getIntent().getSerializableExtra("photos");
        //已经被选中的图像地址
        selectedPaths = (ArrayList<String>) getIntent().getSerializableExtra("selects");

        upload = getIntent().getBooleanExtra("upload", false);

        int position = getIntent().getIntExtra("position", 0);

        // From here on, photos must be non-null for the size check, and selectedPaths must be
        // non-null for contains. Otherwise onCreate throws a NullPointerException.
        pageViews = new View[0];

        // The icon is set here only for an in-range position.
        if (position >= 0 && position < photos.size()) {
            Photo photo = photos.get(position);
            if (selectedPaths.contains(photo.getPath())) {
                selectButton.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
            } else {
                selectButton.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.photo_disselect_bg));
            }
        }
        // The adapter starts with the empty array, and loadPages swaps in the real pages before
        // setAdapter.
        adapter = new SlidePagerAdapter(pageViews);
        loadPages();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(position);
        viewPager.setOffscreenPageLimit(0);
    }

    /** 加载所有的图片页面 */
    private void loadPages() {
        if (photos != null) {
            pageViews = new View[photos.size()];
            for (int i = 0; i < photos.size(); i++) {
                String path = photos.get(i).getPath();
                View view = LayoutInflater.from(this).inflate(R.layout.layout_bit_ppt, null);
                ImageView bit_image_pic = (ImageView)view.findViewById(R.id.image_pic);
                bit_image_pic.setVisibility(View.VISIBLE);
                try {
                    // Pages are decoded at half the screen width, unlike the single-image pages,
                    // which use the full width.
                    ImageLoader.getInstance().loadImage(bit_image_pic, path, PriceFormatter.getScreenSize()[0] / 2, 0, false);
                } catch (Exception e) {

                }
                // The path tag lets each page be mapped back to its photo.
                view.setTag(path);
                pageViews[i] = view;
            }
            adapter.setViews(pageViews);
        }
    }

    /**
     * 开始准备上传结果
     */
    public void startUpload() {
        // Only shows the loading dialog, and gravity 17 is Gravity.CENTER. The upload itself runs
        // in UploadThread.
        loadingDialog.show("正在上传");
        loadingDialog.setGravity(17);
    }

    /**
     * 回调到课程详情界面
     */
    @Override
    public void onBackPressed() {
        // super is not called, so this always finishes with RESULT_OK and returns the current
        // selection, even when nothing changed.
        Intent result = new Intent();
        ArrayList<String> temp = selectedPaths;
        result.putExtra("selects", temp);
        // urls stays empty unless an UploadThread has run.
        result.putExtra("urls", urls);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * 文件上传线程,上传完图片会以URL形式返回
     */
    class UploadThread extends Thread {
        /**
         * The list is held by reference, not copied.
         */
        private ArrayList<String> paths;

        public UploadThread(ArrayList<String> array) {
            this.paths = array;
        }

        @Override public void run() {
            super.run();
            boolean success = true;
            // urls is cleared at the start so each run rebuilds it from scratch.
            urls.clear();
            for (int j = 0; j < paths.size(); j++) {
                File file = new File(paths.get(j));
                // Paths whose file no longer exists are skipped without marking failure.
                if (file.exists()) {
                    // The token is read again for each file from the "last_login" preferences,
                    // with "" when none is stored.
                    String token =
                            PreferenceHelper.getInstance().getString("last_login", "token", "");
                    String result = FileUploader.upload(file, RequestManager.UPLOAD_URL, token, null);
                    try {
                        JSONObject obj = new JSONObject(result);
                        int code = obj.getInt("code");
                        // A non-zero code stops the loop at once, so later files are never
                        // uploaded.
                        if (code != 0) {
                            success = false;
                            break;
                        }
                        String url = obj.getString("data");
                        if (url == null) {
                            continue;
                        }
                        // uploadedUrls outlives a single run, so a path uploaded in an earlier run
                        // keeps its URL even when this run fails first.
                        uploadedUrls.put(paths.get(j), url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON, or that lacks "data", counts as a
                        // failure and also stops the loop.
                        success = false;
                        break;
                    }
                }
            }
            // One entry is added per path, so urls.size() always equals paths.size(). For example,
            // paths [a, b, c] with b missing give [urlA, null, urlC].
            for (int i = 0; i < paths.size(); i++) {
                String url = uploadedUrls.get(paths.get(i));
                urls.add(url);
            }

            if (success) {
                // 0 reports success and -1 reports failure to PickPhotoHandler.
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
