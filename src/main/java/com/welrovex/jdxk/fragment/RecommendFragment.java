/*
 * Hosts the discovery screen: a search box, a scan button, a message badge and a three-tab pager
 * of recommend, category and teacher pages. onCreateView wires the header views, builds the pager
 * with its child fragments, and registers a broadcast receiver that shows or hides the badge from
 * a message count. Page changes forward onPageHidden and onPageShown to the child pages. The same
 * calls on this fragment are passed to the current child, so each child learns when it becomes
 * visible. Camera permission is checked before the scan screen opens, and a dialog pointing to
 * settings appears when it is denied.
 */
package com.welrovex.jdxk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.activity.MessageActivity;
import com.welrovex.jdxk.activity.QCodeCaptureActivity;
import com.welrovex.jdxk.activity.SearchActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	private View rootView;
	private FrameLayout messageLayout;
	private PagerSlidingTabStrip tabStrip;
	private EditText searchInput;
	private ViewPager viewPager;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Fragment> fragments;
	private int currentPage = 0;
	private String[] tabTitles = new String[]{"推荐", "分类", "老师"};
	private MessageCountReceiver messageReceiver;
	private ImageView newMessageIcon;
	private AlertDialog permissionDialog;
	private String[] tabKeys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as currentPage across configuration changes,
		// while onCreateView still runs again and rebuilds the views and pages.
		setRetainInstance(true);
	}

	@Override
	public String getPageName() {
		return "发现页";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recommend, null);
		initViews();
		initPages();
		// Registers the message count receiver; it must follow initViews, since the receiver
		// writes to newMessageIcon.
		cancelTasks();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterMessageReceiver();
	}

	/**
	 * onDestroyView and onDestroy both unregister, and the null check in unregisterMessageReceiver
	 * turns the second call into a no-op.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterMessageReceiver();
	}

	private void cancelTasks() {
		// A receiver is registered with each created view; it is unregistered in onDestroyView.
		if (messageReceiver == null) {
			messageReceiver = new MessageCountReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrovex.jdxk.meeeagecountchange");
		getActivity().registerReceiver(messageReceiver, intentFilter);
	}

	private void unregisterMessageReceiver() {
		if (messageReceiver != null) {
			// Clearing the field after unregistering keeps a repeated call from unregistering the
			// same receiver twice.
			getActivity().unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
	}

	private void initViews() {
		newMessageIcon = (ImageView) rootView.findViewById(R.id.new_message);
		messageLayout = (FrameLayout) rootView.findViewById(R.id.message_layout);
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String,String> map_one = new HashMap<String, String>();
				map_one.put("tab","home");
				// The tap is logged before the login check, so both paths are counted: logged-in
				// users go to MessageActivity and others go to LoginFirstActivity.
				MobclickAgent.onEvent(getActivity(), "MyInfo_message",map_one);
				if (AppConfig.getInstance().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), MessageActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginFirstActivity.class);
					startActivity(intent);
				}
			}
		});
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.show_tabs);
		// The keys follow the order of tabTitles and of the pages in initPages, and
		// trackTabSelection indexes them by pager position.
		tabKeys = new String[]{ "featured", "category", "teacher" };

		rootView.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without camera permission, the request uses code 0, which
				// onRequestPermissionsResult matches so it can open the scanner once permission is
				// granted.
				if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// 先判断有没有权限
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
				} else {
					MobclickAgent.onEvent(getActivity(),"Home_scan");
					Intent intent = new Intent(getActivity(), QCodeCaptureActivity.class);
					startActivity(intent);
				}
			}
		});
		searchInput = (EditText) rootView.findViewById(R.id.search_content);
		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(),"Home_search");
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
	}

	/**
	 * 初始化推荐、分类、老师页面
	 */
	private void initPages() {
		fragments = new ArrayList<>();
		RecommendIndexFragment indexFragment = new RecommendIndexFragment();
		fragments.add(indexFragment);
		RecommendCategoryFragment categoryFragment = new RecommendCategoryFragment();
		fragments.add(categoryFragment);
		RecommendTeacherFragment teacherFragment = new RecommendTeacherFragment();
		fragments.add(teacherFragment);

		// Titles are matched to pages by index, so the three fragments must be added in the same
		// order as tabTitles.
		pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), fragments);
		pagerAdapter.setTitles(tabTitles);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		initTabStrip();
		viewPager.addOnPageChangeListener(this);
		// A limit of 2 with three pages keeps every page alive once it is created, so switching
		// tabs does not rebuild the other pages.
		viewPager.setOffscreenPageLimit(2);
	}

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
	public void onPageScrollStateChanged(int state) {
		tabStrip.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageSelected(int position) {
		tabStrip.onPageSelected(position);
		// Only a real change of page hides the old child and shows the new one. currentPage is
		// updated last, so onPageHidden still reaches the old index.
		if (currentPage != position) {
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onPageHidden();
			}
			if (fragments.get(position) instanceof BaseFragment) {
				((BaseFragment) fragments.get(position)).onPageShown();
			}
			currentPage = position;
		}

		// Tracking runs on every selection, including a reselection of the same page.
		trackTabSelection(position);
	}

	private void trackTabSelection(int position){
		HashMap<String,String> map_two = new HashMap<String, String>();
		// The strip's clicked flag tells a tab tap from a swipe and is reset here, so a later
		// swipe is not logged as a tap. For example, swiping to position 2 logs Swipe_home with
		// destination teacher.
		if(tabStrip.getClicked()){
			map_two.put("tab",tabKeys[position]);
			MobclickAgent.onEvent(getActivity(),"Home_tab",map_two);
			tabStrip.setClicked(false);
		}else {
			map_two.put("destination",tabKeys[position]);
			MobclickAgent.onEvent(getActivity(),"Swipe_home",map_two);
		}
	}

	@Override
	public void onPageShown() {
		// Exceptions are swallowed, so a call that arrives before initPages, while fragments is
		// still null, does nothing.
		try {
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onPageShown();
			}
		} catch (Exception e) {}
	}

	@Override
	public void onPageHidden() {
		try {
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onPageHidden();
			}
		} catch (Exception e) {}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			try {
				// A denial shows the permission dialog, reusing an earlier one and returning early
				// if it is already on screen. An empty grantResults array throws and lands in the
				// catch block.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					MobclickAgent.onEvent(getActivity(),"Home_scan");
					Intent intent = new Intent(getActivity(), QCodeCaptureActivity.class);
					startActivity(intent);
				} else {
					if (permissionDialog != null && permissionDialog.isShowing()) return;
					if (permissionDialog != null) {
						permissionDialog.show();
					} else {
						showPermissionDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showPermissionDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_permission_settings, null);
		permissionDialog = new AlertDialog.Builder(getActivity()).create();
		// The dialog is shown before setContentView because AlertDialog installs its own content
		// when it is first shown, which would replace a view set earlier.
		permissionDialog.show();
		view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
			}
		});
		view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					// Opens the system app list by explicit class name; if no such activity
					// exists, the exception is caught and nothing opens.
					intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		permissionDialog.setContentView(view);
		((TextView) view.findViewById(R.id.message)).setText("在设置－应用－精雕细课－权限中开启相机权限，以正常使用拍照功能");
		Window window = permissionDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Only the window width is changed, taken from the dialog_width dimension; the height
		// keeps its existing value.
		params.width = (int) getResources().getDimension(R.dimen.dialog_width);
		window.setAttributes(params);
	}

	private void updateMessageBadge(int count) {
		// Any count of zero or less hides the badge; for example, 0 hides it and 3 shows it.
		if (count <= 0) {
			newMessageIcon.setVisibility(View.GONE);
		} else {
			newMessageIcon.setVisibility(View.VISIBLE);
		}
	}

	private class MessageCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.welrovex.jdxk.meeeagecountchange".equals(intent.getAction())) {
				// A broadcast without a count extra reads 0 and hides the badge.
				int count = intent.getIntExtra("count", 0);
				updateMessageBadge(count);
			}
		}
	}
	
	public void cancelRequests(){
		// Reloads only the first page, and only when pages exist and that page is a
		// RecommendIndexFragment; before initPages this does nothing.
		if (fragments != null && fragments.size() > 0 && fragments.get(0) != null && fragments.get(0) instanceof RecommendIndexFragment) {
			((RecommendIndexFragment) fragments.get(0)).reloadIndex();
		}
	}
	
}
