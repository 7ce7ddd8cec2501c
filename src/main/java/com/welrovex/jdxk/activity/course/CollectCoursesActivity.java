/*
 * Shows saved course lists and saved courses as two swipeable tabs: the album fragment is at index
 * 0 and the course fragment at index 1. onCreate builds the views, then the pages, then registers
 * a broadcast receiver, which onDestroy unregisters. Resume, pause and page changes tell the
 * visible fragment whether it is shown or hidden, and currentPage records which fragment was last
 * shown. Results from other screens and purchase broadcasts reach the fragments by their fixed
 * index in fragments.
 */
package com.welrovex.jdxk.activity.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.CollectAlbumsFragment;
import com.welrovex.jdxk.fragment.CollectCoursesFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * 收藏的视频课程和课单活动
 */
public class CollectCoursesActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private ArrayList<Fragment> fragments;
    /**
     * Starts at 0 to match the ViewPager's first item, so the first swipe hides the correct
     * fragment.
     */
    private int currentPage = 0;

    /**
     * Order must match the order of fragments added in initPages, because the adapter pairs titles
     * with pages by index.
     */
    private String[] titles = new String[]{"课单", "课程"};

    private TabFragmentAdapter adapter;

    private PurchaseReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_courses);
        pendingTag = "收藏页";

        // initViews must run first, because initPages uses the viewPager and tabStrip fields that
        // it looks up.
        initViews();
        initPages();
        registerPurchaseReceiver();
    }

    @Override
    protected void onResume() {
        // After the base call, tells the fragment on the current item that it is visible; this
        // depends on fragments having been built in onCreate.
        super.onResume();
        ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onPageShown();
    }

    @Override
    protected void onPause() {
        // Counterpart of onResume, so the visible fragment sees a hidden event whenever the
        // activity leaves the foreground.
        super.onPause();
        ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onPageHidden();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterPurchaseReceiver();
    }

    private void registerPurchaseReceiver() {
        // Reuses an existing receiver instance instead of creating a second one.
        if (null == receiver) {
            receiver = new PurchaseReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.buynewcourse");
        intentFilter.addAction("com.welrovex.jdxk.buynewalbum");
        registerReceiver(receiver, intentFilter);
    }

    private void unregisterPurchaseReceiver() {
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
    }


    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("收藏的课程");
    }

    private void initPages() {
        fragments = new ArrayList<>();
        CollectAlbumsFragment collectAlbumsFragment = new CollectAlbumsFragment();
        fragments.add(collectAlbumsFragment);
        CollectCoursesFragment collectCoursesFragment = new CollectCoursesFragment();
        fragments.add(collectCoursesFragment);
        adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        adapter.setTitles(titles);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        tabStrip.setViewPager(viewPager);
        initTabStrip();
    }

    //添加滑动条
    private void initTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // For example, swiping from 0 to 1 hides the album fragment, shows the course fragment and
        // sets currentPage to 1. Selecting the same page again only updates the tab strip.
        if (currentPage != position) {
            if (fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if (fragments.get(position) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }
            currentPage = position;
        }
        // This activity is the pager's listener, so the strip's indicator is driven only through
        // these forwarded calls.
        tabStrip.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with result 101 means a course list was uncollected; result 102 means a
        // course was. For example, an id of 42 with collect set to false calls removeAlbum(42). A
        // missing id reads as -1 and is ignored, and a missing collect flag defaults to true, so
        // nothing is removed.
        if (requestCode == 0 && resultCode == 101) {
            //取消对课单的收藏
            if (null != data && data.getLongExtra("id", -1) > 0 && !data.getBooleanExtra("collect", true)) {
                if (null != fragments && fragments.size() >= 1 && fragments.get(0) instanceof CollectAlbumsFragment) {
                    long id = data.getLongExtra("id", -1);
                    ((CollectAlbumsFragment) fragments.get(0)).removeAlbum(id);
                }
            }
        } else if (requestCode == 0 && resultCode == 102) {
            //取消对课程的收藏
            if (null != data && data.getLongExtra("id", -1) > 0 && !data.getBooleanExtra("collect", true)) {
                // Index 1 must hold the course fragment, mirroring the index-0 check used for
                // course lists above.
                if (null != fragments && fragments.size() >= 2 && fragments.get(1) instanceof CollectCoursesFragment) {
                    long id = data.getLongExtra("id", -1);
                    ((CollectCoursesFragment) fragments.get(1)).removeCourse(id);
                }
            }
        }
    }

    /**
     * Handles the two purchase actions registered in onCreate by having the matching fragment
     * rebuild its footer. Both branches require at least two fragments before casting by index.
     */
    private class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                if (null != fragments && fragments.size() >= 2) {
                    ((CollectCoursesFragment) fragments.get(1)).initFooter();
                }
            } else if ("com.welrovex.jdxk.buynewalbum".equals(action)) {
                if (null != fragments && fragments.size() >= 2) {
                    ((CollectAlbumsFragment) fragments.get(0)).initFooter();
                }
            }
        }
    }
}
