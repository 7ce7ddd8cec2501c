/*
 * Shows the user's favourites as two swipeable tabs: albums at index 0 and courses at index 1, in
 * a ViewPager with a sliding tab strip. onCreate binds the title bar and pager, builds the
 * fragment list, then registers a receiver for purchase broadcasts. The fragments list is shared
 * by the receiver, onActivityResult and the page callbacks, all of which rely on that index order.
 * Page changes, pause and resume tell the visible fragment it is shown or hidden, and onDestroy
 * unregisters the receiver.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CoursePagerAdapter;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.CollectAlbumsFragment;
import com.welrovex.jdxk.fragment.CollectCoursesFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;

public class CollectCoursesActivity extends BaseActivity implements OnPageChangeListener{
    private PagerSlidingTabStrip tabStrip;
    private CoursePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    /**
     * Titles follow the fragment order, so the first titles the album fragment and the second the
     * course fragment.
     */
    private String[] tabTitles = {"课单","课程"};
    /**
     * Index of the page last reported as visible; starts at 0 because the pager opens on its first
     * page.
     */
    private int currentPage = 0;
    private BuyNewReceiver buyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_courses);
        pageTitle = "收藏页";
        // bindViews must run before setupViewPager, which uses the viewPager and tabStrip fields
        // it assigns.
        bindViews();
        setupViewPager();
        registerBuyReceiver();
    }

    /**
     * An existing receiver instance is reused; each registration here is paired with the
     * unregister call in onDestroy.
     */
    private void registerBuyReceiver() {
        if (buyReceiver == null) {
            buyReceiver = new BuyNewReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.buynewcourse");
        filter.addAction("com.welrovex.jdxk.buynewalbum");
        this.registerReceiver(buyReceiver, filter);
    }

    private void unregisterBuyReceiver(){
        this.unregisterReceiver(buyReceiver);
    }

    private class BuyNewReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A course purchase refreshes the course fragment at index 1, and an album purchase
            // refreshes the album fragment at index 0; both branches require the list to hold both
            // entries before indexing.
            if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                if (fragments != null && fragments.size() >= 2) {
                    CollectCoursesFragment collectCoursesFragment = (CollectCoursesFragment) fragments.get(1);
                    collectCoursesFragment.refreshData();
                }
            } else if ("com.welrovex.jdxk.buynewalbum".equals(action)) {
                if (fragments != null && fragments.size() >= 2) {
                    CollectAlbumsFragment collectAlbumsFragment = (CollectAlbumsFragment) fragments.get(0);
                    collectAlbumsFragment.refreshData();
                }
            }
        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
        findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.title_text)).setText("收藏的课程");
    }

    private void setupViewPager(){
        fragments = new ArrayList<>();
        CollectAlbumsFragment albumsFragment = new CollectAlbumsFragment();
        fragments.add(albumsFragment);
        CollectCoursesFragment coursesFragment = new CollectCoursesFragment();
        fragments.add(coursesFragment);
        // The adapter is given the same list, so pager positions match the indexes used by the
        // receiver and onActivityResult.
        pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // Registering the activity as listener means the tab strip gets scroll events only through
        // the forwarding methods below.
        viewPager.addOnPageChangeListener(this);
        tabStrip.setViewPager(viewPager);
        styleTabStrip();
    }

    private void styleTabStrip(){
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 101 targets the album tab and 102 the course tab. An item is removed only when a
        // positive id comes back and "collect" is explicitly false; a missing flag defaults to
        // true, so nothing is removed. For example, result 102 with id 42 and collect false calls
        // removeById(42) on the course fragment.
        if(requestCode == 0 && resultCode == 101){
            if(data != null && data.getLongExtra("id",-1) > 0){
                if(data.getBooleanExtra("collect",true) == false){
                    if(fragments != null && fragments.size() >= 1){
                        if(fragments.get(0) instanceof CollectAlbumsFragment){
                            long id = data.getLongExtra("id",-1);
                             ((CollectAlbumsFragment)fragments.get(0)).removeById(id);
                        }
                    }
                }
            }
        }else if(requestCode == 0 && resultCode == 102){
            if(data != null && data.getLongExtra("id",-1) > 0){
                if(data.getBooleanExtra("collect",true) == false){
                    if(fragments != null && fragments.size() >= 2){
                        if(fragments.get(1) instanceof CollectCoursesFragment){
                            long id = data.getLongExtra("id",-1);
                            ((CollectCoursesFragment)fragments.get(1)).removeById(id);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        tabStrip.onPageScrollStateChanged(arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        tabStrip.onPageScrolled(arg0, arg1, arg2);
    }

    @Override
    public void onPageSelected(int arg0) {
        // Runs only on a real page change: swiping from 0 to 1 hides the album fragment, shows the
        // course fragment, then records 1 as currentPage. The tab strip is notified in every case.
        if(currentPage != arg0){
            if(fragments.get(currentPage) instanceof BaseFragment){
                ((BaseFragment)fragments.get(currentPage)).onPageHide();
            }
            if(fragments.get(arg0) instanceof BaseFragment){
                ((BaseFragment)fragments.get(arg0)).onPageShow();
            }
            currentPage = arg0;
        }
        tabStrip.onPageSelected(arg0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterBuyReceiver();
    }

    @Override
    protected void onPause() {
        // The cast here is unchecked, so every fragment in the list must extend BaseFragment; the
        // current page is taken from the pager rather than currentPage.
        super.onPause();
        ((BaseFragment)fragments.get(viewPager.getCurrentItem())).onPageHide();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause, showing whichever page the pager currently displays when the activity
        // returns.
        super.onResume();
        ((BaseFragment)fragments.get(viewPager.getCurrentItem())).onPageShow();
    }
}
