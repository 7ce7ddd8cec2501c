/*
 * Pages through the photo paths given in the "photos" extra, one inflated view per path in a
 * ViewPager, starting at the "position" extra. loadPages builds every page up front and hands the
 * array to SlidePagerAdapter. The page-change, back and select listeners are separate classes,
 * each built with this activity.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SlidePagerAdapter;
import com.welrovex.jdxk.manager.PhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 打卡图片大图浏览页
 */
public class BigClockImageActivity extends BaseActivity {
    ViewPager viewPager;
    private SlidePagerAdapter adapter;
    private View[] pageViews;
    ImageView selectButton;

    ArrayList<String> photoPaths; // 所有可选择图片
    /**
     * This map is keyed by photo path and starts empty on every launch.
     */
    HashMap<String, Boolean> checkedMap; // 图片选中状态

    private ViewPager.OnPageChangeListener pageChangeListener = new ClockPageChangeListener(BigClockImageActivity.this);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = "打卡图片大图页";
        setContentView(R.layout.activity_big_clock_image);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        findViewById(R.id.title_left).setOnClickListener(new ClockBackClickListener(this));
        selectButton = (ImageView) findViewById(R.id.title_right);
        selectButton.setVisibility(View.VISIBLE);
        selectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
        selectButton.setOnClickListener(new ClockSelectClickListener(this));

        checkedMap = new HashMap<>();
        // The extra is null when the intent has no "photos", and loadPages then keeps the empty
        // page array.
        photoPaths = (ArrayList<String>) getIntent().getSerializableExtra("photos");

        int position = getIntent().getIntExtra("position", 0);

        // An empty array gives the adapter non-null views before loadPages replaces them.
        pageViews = new View[0];
        adapter = new SlidePagerAdapter(pageViews);
        loadPages();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The adapter is set first so the starting position has pages to land on, and ViewPager
        // clamps an out-of-range index to the available pages.
        viewPager.setCurrentItem(position);
    }

    private void loadPages() {
        if (photoPaths != null) {
            pageViews = new View[photoPaths.size()];
            for (int i = 0; i < photoPaths.size(); i++) {
                String path = photoPaths.get(i);
                View mView = LayoutInflater.from(this).inflate(R.layout.layout_bit_ppt, null);
                ImageView bit_image_pic = (ImageView)mView.findViewById(R.id.image_pic);
                bit_image_pic.setVisibility(View.VISIBLE);
                // Both the image and its page carry the path as a tag, so each view can be matched
                // back to its photo.
                bit_image_pic.setTag(path);
                try {
                    // A failed load is swallowed, and the page is still added without an image.
                    PhotoLoader.getInstance().displayImage(path, bit_image_pic);
                } catch (Exception e) {

                }

                mView.setTag(path);
                pageViews[i] = mView;
            }
            adapter.setViews(pageViews);
        }
    }

}
