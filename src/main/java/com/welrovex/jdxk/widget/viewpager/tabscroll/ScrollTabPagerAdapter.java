/*
 * Serves a fixed array of ScrollTabHolderFragments as pages with titles from setTitles, and hands
 * each page the header's HeaderScrollListener whenever it is set or the page is created or
 * restored. instantiateItem records each page in listeners by position so the header side can
 * reach it.
 */
package com.welrovex.jdxk.widget.viewpager.tabscroll;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * Pages of ScrollTabHolderFragments under one header: each page gets the header's
 * HeaderScrollListener, and getListeners() gives the instantiated page listeners by position so that the
 * header can pass its offset to the page that shows.
 */
public class ScrollTabPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final ViewPager viewPager;
    private final ScrollTabHolderFragment[] fragments;
    /**
     * Entries are added by instantiateItem and are not removed here when a page is destroyed.
     */
    private final SparseArrayCompat<HeaderScrollListener> listeners = new SparseArrayCompat<HeaderScrollListener>();
    private HeaderScrollListener headerScrollListener;
    private String[] titles;

    public ScrollTabPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager, ScrollTabHolderFragment[] fragments) {
        super(fm);
        this.context = context;
        this.viewPager = viewPager;
        this.fragments = fragments;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setHeaderScrollListener(HeaderScrollListener headerScrollListener) {
        this.headerScrollListener = headerScrollListener;
        // Pages already built get the listener now; pages created later get it from getItem or
        // instantiateItem.
        for (ScrollTabHolderFragment fragment : fragments) {
            if (fragment != null) {
                fragment.setHeaderScrollListener(headerScrollListener);
            }
        }
    }

    public SparseArrayCompat<HeaderScrollListener> getListeners() {
        return listeners;
    }

    @Override
    public Fragment getItem(int position) {
        ScrollTabHolderFragment fragment = fragments[position];
        fragment.setHeaderScrollListener(headerScrollListener);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment the FragmentManager already holds (for example
        // after recreation) and then skips getItem, so the listener must be set here too, not just
        // in getItem.
        Object item = super.instantiateItem(container, position);
        if (item instanceof ScrollTabHolderFragment) {
            ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) item;
            fragment.setHeaderScrollListener(headerScrollListener);
            listeners.put(position, fragment);
        }
        return item;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing or short titles array gives empty titles rather than an index error.
        if (titles != null && position < titles.length) {
            return titles[position];
        }
        return "";
    }
}
