/*
 * Hosts three tabs in a ViewPager joined to a PagerSlidingTabStrip: MyCourseFragment,
 * CollectFragment and NotesFragment, in that order. tabLabels gives the display text and tabTitles
 * gives the analytics keys, both indexed by page position. onPageSelected forwards the change to
 * the strip, moves onUserInvisible and onUserVisible from the old page to the new one, and logs a
 * Umeng event. The event type depends on whether the strip reported a click or the user swiped.
 * This fragment's own onUserVisible and onUserInvisible are forwarded to the current child.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxk.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的Fragment
 */
public class MyFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private MyFragmentPagerAdapter pagerAdapter;
	/**
	 * 当前页面
	 */
	private int currentPage = 0;
	/**
	 * 选项卡名称
	 */
	private String[] tabLabels = { "已购", "收藏", "笔记" };
	/**
	 * 页面列表
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * 选项卡标记
	 */
	private String[] tabTitles;

	/**
	 * 设置选项卡
	 */
	private void setupTabStrip() {
		tabStrip.setShouldExpand(true);
		tabStrip.setIndicatorColorResource(2131427343);
		tabStrip.setUnderlineColorResource(2131427343);
		tabStrip.setCheckedTextColorResource(2131427343);
		// Applied after the colour setters, so the strip is bound to the pager with these styles.
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * 跟踪选项卡点击事件
	 * 
	 * @param position
	 */
	private void trackTabSelection(int position) {
		HashMap<String, String> params = new HashMap<String, String>();
		// getClicked tells a tab tap from a swipe. The flag is reset so the next swipe is logged
		// as "Swipe_mycourse" with a "destination" key rather than as "MyCourse_tab".
		if (tabStrip.getClicked()) {
			params.put("tab", tabTitles[position]);
			MobclickAgent.onEvent(getActivity(), "MyCourse_tab", params);
			tabStrip.setClicked(false);
		} else {
			params.put("destination", tabTitles[position]);
			MobclickAgent.onEvent(getActivity(), "Swipe_mycourse", params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "我的课程页";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(2130903089,
				null);
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		// Order matches the fragments list, so position 1 logs "liked" for the collect page.
		tabTitles = new String[]{"purchased", "liked", "note"};
		fragments = new ArrayList<Fragment>();
		MyCourseFragment courseFragment = new MyCourseFragment();
		fragments.add(courseFragment);
		// The first page is marked visible up front because onPageSelected does not fire for the
		// initial position 0.
		courseFragment.onUserVisible();
		CollectFragment collectFragment = new CollectFragment();
		fragments.add(collectFragment);
		NotesFragment notesFragment = new NotesFragment();
		fragments.add(notesFragment);

		pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(),
				fragments);
		pagerAdapter.setTitles(tabLabels);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		setupTabStrip();
		viewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps all three pages alive at once, so no child view is destroyed when
		// switching tabs.
		viewPager.setOffscreenPageLimit(2);
		return rootView;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		tabStrip.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		tabStrip.onPageSelected(position);
		// 通知前后页面的显示状态变化
		if (currentPage != position) {
			// Visibility is handed over only when the page actually changes. Tracking below still
			// runs on every call.
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onUserInvisible();
			}
			if (fragments.get(position) instanceof BaseFragment) {
				((BaseFragment) fragments.get(position)).onUserVisible();
			}
			currentPage = position;
		}
		trackTabSelection(position);
	}

	/**
	 * 在Fragment显示至用户时调用。与onResume对应。
	 */
	@Override
	public void onUserVisible() {
		// Before onCreateView, fragments is null, and the resulting exception is swallowed, so the
		// call does nothing.
		try {
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onUserVisible();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 在Fragment脱离用户时调用。与onPause对应。
	 */
	@Override
	public void onUserInvisible() {
		try {
			// Same guard as onUserVisible: a call before the page list exists is silently ignored.
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onUserInvisible();
			}
		} catch (Exception e) {
		}
	}

}
