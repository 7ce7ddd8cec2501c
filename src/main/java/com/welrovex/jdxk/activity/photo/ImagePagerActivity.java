/*
 * Full-screen pager over a list of image URLs that opens at a given index. start() records the
 * screen bounds of every ImageView under a root view and passes them with the URLs. onCreate gives
 * each URL a BigTransformImageFragment with its bounds when there are at least as many bounds as
 * URLs, and otherwise a plain BigImageFragment. onDestroy resets the shared firstTransform flag so
 * that the next opening animates again.
 */
package com.welrovex.jdxk.activity.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.widget.photo.CirclePagerIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity {
    private ArrayList<String> imageUrls;
    private TabFragmentAdapter pagerAdapter;
    private int position;
    private long courseId;
    private CirclePagerIndicator indicator;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<PhotoBean> photoBeans;
    private boolean hasPhotoBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepager);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Two pages on each side of the current one stay alive, and each of them creates its view
        // and starts loading its image.
        pager.setOffscreenPageLimit(2);
        indicator = (CirclePagerIndicator) findViewById(R.id.indicator);
        // start() puts no courseId, so pages it opens use the default -1 and the app-private
        // cache.
        courseId = getIntent().getLongExtra("courseId", -1);
        position = getIntent().getIntExtra("position", 0);
        imageUrls = getIntent().getStringArrayListExtra("imgurls");
        photoBeans = (ArrayList<PhotoBean>) getIntent().getSerializableExtra("photoBean");
        // Bounds are matched to URLs by index; with fewer bounds than URLs, every page falls back
        // to BigImageFragment.
        if (photoBeans == null || photoBeans.size() < imageUrls.size())
            hasPhotoBeans = false;
        else
            hasPhotoBeans = true;
        for (int i = 0; i < imageUrls.size(); i++) {
            String url = imageUrls.get(i);
            PhotoBean photoBean = hasPhotoBeans ? photoBeans.get(i) : null;
            BaseFragment fragment;
            if (hasPhotoBeans)
                fragment = BigTransformImageFragment.newInstance(url, courseId, photoBean, position, i);
            else
                fragment = BigImageFragment.newInstance(url, courseId);
            fragments.add(fragment);
        }
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        pager.setCurrentItem(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }

    /**
     * Screen rectangle of a thumbnail in pixels, with left and top taken from getLocationOnScreen.
     */
    public static class PhotoBean implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;

    }

    /**
     * context must be an Activity because it is cast here and in collectPhotoBounds. The bounds
     * are collected in depth-first view order, so the thumbnails under root must appear in the
     * same order as urls.
     */
    public static void start(Context context, List<String> urls, int position, ViewGroup root) {
        ArrayList<PhotoBean> photoBeans = new ArrayList<>();
        collectPhotoBounds(root, photoBeans, context);

        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putStringArrayListExtra("imgurls", new ArrayList<>(urls));
        intent.putExtra("position", position);
        intent.putExtra("photoBean", photoBeans);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Walks the tree depth first, so the ImageViews inside a nested group are added before those
     * of later siblings; views that are neither a ViewGroup nor an ImageView are skipped.
     */
    public static void collectPhotoBounds(ViewGroup vg, ArrayList<PhotoBean> viewLocations, Context context) {
        int childCount = vg.getChildCount();
        int statusBarHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectPhotoBounds((ViewGroup) child, viewLocations, context);
            } else if (child instanceof ImageView) {
                int[] location = new int[2];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    //获取状态栏高度
                    Rect frame = new Rect();
                    ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    // The top of the visible display frame is used as the status bar height.
                    statusBarHeight = frame.top;

                    child.getLocationOnScreen(location);
                    // On KitKat and later the y coordinate is shifted down by that height.
                    location[1] += statusBarHeight;

                } else
                    child.getLocationOnScreen(location);

                child.invalidate();
                int height = child.getHeight();
                int width = child.getWidth();
                PhotoBean photoBean = new PhotoBean();
                photoBean.left = location[0];
                photoBean.top = location[1];
                photoBean.width = width;
                photoBean.height = height;
                // One entry is appended per ImageView, in visiting order, to the caller's list.
                viewLocations.add(photoBean);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasPhotoBeans) {
            // Only the transforming pages clear the flag, so it is reset here for the next time
            // the pager opens.
            BigTransformImageFragment.firstTransform = true;
        }
    }
}
