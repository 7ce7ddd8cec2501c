/*
 * Shows the user's coupons in three tabs, one MyCouponsFragment per tab, built with indexes 0, 1
 * and 2 and titled by tabTitles in that order. The activity is the ViewPager's page-change
 * listener and forwards every event to the PagerSlidingTabStrip. It tells the pages when they
 * become shown or hidden, both when the page changes and on resume and pause. onActivityResult
 * removes an item only when the page at index 0 or 1 is of the expected collect fragment type.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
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
import com.welrovex.jdxk.fragment.MyCouponsFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;

public class MyCouponsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip tabStrip;
    private TabFragmentAdapter pagerAdapter;
    private ViewPager pager;

    private ArrayList<Fragment> fragments;
    /**
     * The order of these titles matches the fragment indexes created in initFragments.
     */
    private String[] tabTitles = {"未使用","已使用","已失效"};

    /**
     * The last selected page, so onPageSelected knows which page to hide.
     */
    private int currentPage = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_courses);
        pendingTag = "我的优惠券";
        // Must run first: it looks up pager and tabStrip, which initFragments uses.
        initTitleBar();
        initFragments();
    }

    @Override
    protected void onResume() {
        // The cast in the next line requires every page to be a BaseFragment.
        super.onResume();
        ((BaseFragment) fragments.get(pager.getCurrentItem())).onPageShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BaseFragment) fragments.get(pager.getCurrentItem())).onPageHidden();
    }
    private void initTitleBar() {
        pager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("我的优惠");
    }

    /**
     * Builds the three pages, attaches them to the pager and binds the tab strip.
     */
    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        MyCouponsFragment myCouponsFragment = MyCouponsFragment.newInstance(0);
        fragments.add(myCouponsFragment);
        myCouponsFragment = MyCouponsFragment.newInstance(1);
        fragments.add(myCouponsFragment);
        myCouponsFragment = MyCouponsFragment.newInstance(2);
        fragments.add(myCouponsFragment);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitles(tabTitles);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        tabStrip.setViewPager(pager);
        styleTabs();

    }

    /**
     * Stretches tabs to fill the width and applies the selected color, then binds the pager again
     * after styling.
     */
    private void styleTabs() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Acts only on a real change; going from page 0 to 2 hides page 0, shows page 2 and sets
        // currentPage to 2.
        if (currentPage != position) {
            if (fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if (fragments.get(position) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }
            currentPage = position;
        }
        tabStrip.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 101 removes an album from page 0 and 102 removes a course from page 1. Both
        // need an id above 0 and collect false; collect defaults to true, which keeps the item.
        if (requestCode == 0 && resultCode == 101) {
            if (data != null && data.getLongExtra("id", -1) > 0) {
                boolean collect = data.getBooleanExtra("collect", true);
                if (!collect) {
                    if (fragments != null && fragments.size() >= 1 && fragments.get(0) instanceof CollectAlbumsFragment) {
                        long id = data.getLongExtra("id", -1);
                        ((CollectAlbumsFragment) fragments.get(0)).removeAlbum(id);
                    }
                }
            }
        } else if (requestCode == 0 && resultCode == 102) {
            if (data != null && data.getLongExtra("id", -1) > 0) {
                boolean collect = data.getBooleanExtra("collect", true);
                if (!collect) {
                    if (fragments != null && fragments.size() >= 2 && fragments.get(1) instanceof CollectCoursesFragment) {
                        long id = data.getLongExtra("id", -1);
                        ((CollectCoursesFragment) fragments.get(1)).removeCourse(id);
                    }
                }
            }
        }
    }
}
