/*
 * Shows a teacher's profile page: a header with avatar, name, rating, directions and sign sits
 * above a tab strip and a ViewPager of list fragments. The teacher comes from the launching
 * intent, either as a full object or as an id only, and loadTeacherInfo fetches it again in both
 * cases. The response is posted through handler to handleMessage, which calls refreshTeacherInfo
 * to fill the header and pick two or three tabs depending on groupCount. Each page fragment
 * reports list scrolling back through onScroll or onScrollChanged, which slide the header and tab
 * strip up together, clamp them and fade in the title bar.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.TeacherAlbumFragment;
import com.welrovex.jdxk.fragment.TeacherDescriptionFragment;
import com.welrovex.jdxk.fragment.TeacherGroupsFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoGetTeacherMsgData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 老师详情页
 */
public class TeacherActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		MessageCallback, HeaderScrollListener {
	/**
	 * Listens for the user-change and group-purchase broadcasts; created and registered in
	 * cancelTasks, unregistered in onDestroy.
	 */
	private TeacherReceiver receiver;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * Replaced together with fragments and tabKeys, so index i in each of them refers to the same
	 * page.
	 */
	private String[] tabTitles = { "课程列表", "简介" };
	/**
	 * Index of the page last reported shown; onPageSelected uses it to pair onPageHidden with
	 * onPageShown, and onDestroy hides it.
	 */
	private int currentPage = 0;
	private ArrayList<Fragment> fragments;
	private Teacher teacher;
	/**
	 * Set from the intent's "jump" extra; when true, leaving the page starts MainActivity in a
	 * fresh task.
	 */
	private boolean jumpToMain = false;

	private RoundImageView avatarView;
	/**
	 * The 200 default is replaced in initViews by the size_75dip dimension before any avatar
	 * request.
	 */
	private int avatarSize = 200;

	private RelativeLayout headerLayout, titleLayout;
	private boolean tabClickPending = false;
	/**
	 * Analytics keys per tab position, in the same order as fragments, e.g. course, group,
	 * description with three tabs.
	 */
	private String[] tabKeys;

	private TextView nameText, titleText, backText;
	private TextView introduceText, watchedCountText, categoryNameText;

	private RatingBar ratingBar;
	private ImageView attestationImage, titleBackground, titleLine;
	private ImageView shareButton, backButton;

	private FrameLayout loadingLayout;

	/**
	 * Built with this activity, whose handleMessage handles the 101 and 102 codes sent from the
	 * request callback.
	 */
	private Handler handler = new WeakHandlers.WeakHandler(this);

	/**
	 * scrollOffset is the header's last upward shift as a positive number, compared with the new
	 * one to tell scroll direction; headerHeight is the scroll distance getListScrollY assumes
	 * once the first list row is off screen.
	 */
	private int scrollOffset = 0, listTopOffset = 0, headerHeight = 0;
	/**
	 * Set on every page switch so onScroll drops the first list event coming from the newly shown
	 * page.
	 */
	private boolean ignoreScrollEvent = false;

	/**
	 * headerTopY caches the header's screen Y at first measurement, 0 meaning not measured yet;
	 * maxHeaderOffset is the negative translation limit, e.g. -300 for a 300px
	 * teacher_header_offset_dis.
	 */
	private int headerTopY = 0, maxHeaderOffset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments restored by the FragmentManager are not the ones held in the fragments list,
		// so the activity relaunches itself with the same intent and finishes instead of
		// rebuilding over them.
		if (savedInstanceState != null && getSupportFragmentManager().getFragments().size() > 0) {
			Intent restartIntent = getIntent();
			restartIntent.setClass(this, TeacherActivity.class);
			startActivity(restartIntent);
			finish();
			return;
		}
		setContentView(R.layout.activity_teacher);
		pendingTag = "教师详情页";
		pendingState = 0;
		initViews();
		initFragments();
		// Registers TeacherReceiver for the two actions it handles.
		cancelTasks();
		// Stored negative because the header moves upward; onScroll clamps its offsets to this
		// value.
		maxHeaderOffset = -(int) getResources().getDimension(R.dimen.teacher_header_offset_dis);
		headerHeight = (int) getResources().getDimension(R.dimen.teacher_header_height);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUserReceiver();
		if (fragments != null) {
			// Closes the shown/hidden pairing for the page that was visible when the activity
			// ended.
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onPageHidden();
			}
		}
	}

	private void cancelTasks() {
		if (receiver == null) {
			receiver = new TeacherReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welrovex.jdxk.changeuser");
		filter.addAction("com.welrovex.jdxk.buynewgroup");
		registerReceiver(receiver, filter);
	}

	private void unregisterUserReceiver() {
		if (receiver != null) {
			try {
				// Android throws when unregistering a receiver that is not registered; the
				// exception is ignored so destruction continues.
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}

	private class TeacherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a user change the teacher is fetched again and the groups page, if present,
			// has its requests cancelled.
			if (intent.getAction().equals("com.welrovex.jdxk.changeuser")) {
				loadTeacherInfo();
				// Index 1 is the groups fragment only in the three-tab layout; with two tabs it is
				// the description page and the instanceof check skips the call.
				Fragment findFragment = fragments.get(1);
				if (findFragment instanceof TeacherGroupsFragment) {
					((TeacherGroupsFragment) findFragment).cancelRequests();
				}
			} else if (intent.getAction().equals("com.welrovex.jdxk.buynewgroup")) {
				Fragment findFragment = fragments.get(1);
				if (findFragment instanceof TeacherGroupsFragment) {
					// -1 is passed on when the broadcast carries no groupId extra.
					long crouId = intent.getLongExtra("groupId", -1);
					((TeacherGroupsFragment) findFragment).refreshGroup(crouId);
				}
			}
		}
	}

	private void initFragments() {
		CourseDownloader.getInstance().clearCoursePaths();
		// initViews may already have built the pages through refreshTeacherInfo when the intent
		// carried a full teacher; then only the tab strip styling is applied.
		if (fragments != null) {
			initTabStrip();
			return;
		}
		// With no teacher data yet, the two-tab layout is used; refreshTeacherInfo replaces it
		// with three tabs once groupCount > 0 is known.
		fragments = new ArrayList<Fragment>();
		Fragment findFragment;
		findFragment = TeacherAlbumFragment.newInstance(teacher.id);
		((TeacherAlbumFragment) findFragment).setScrollListener(this);
		fragments.add(findFragment);
		((BaseFragment) findFragment).onPageShown();
		findFragment = TeacherDescriptionFragment.newInstance(teacher.id);
		((TeacherDescriptionFragment) findFragment).setScrollListener(this);
		fragments.add(findFragment);
		// A limit of 5 exceeds the page count, so the pager keeps every page alive while swiping.
		viewPager.setOffscreenPageLimit(5);
		TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
		adapter.setTitles(tabTitles);
		viewPager.setAdapter(adapter);
		tabStrip.setViewPager(viewPager);
		initTabStrip();
	}

	public void cancelRequests() {
		// Puts the header and tab strip back at zero translation and the title bar in its
		// transparent state with white text and icons.
		ViewHelper.setTranslationY(headerLayout, 0);
		ViewHelper.setTranslationY(tabStrip, 0);
		titleText.setTextColor(getResources().getColor(R.color.white));
		shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white));
		backText.setTextColor(getResources().getColor(R.color.white));
		backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
		ViewHelper.setAlpha(titleBackground, 0);
		ViewHelper.setAlpha(titleLine, 0);
	}

	/**
	 * 初始化view
	 */
	private void initViews() {
		loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
		tabKeys = new String[] { "course", "description" };
		Intent parseIntent = getIntent();
		// A full teacher in the extras lets the header render at once; otherwise only the
		// "teacherId" extra (default 0) is used.
		teacher = (Teacher) parseIntent.getSerializableExtra("teacher");
		jumpToMain = parseIntent.getBooleanExtra("jump", false);
		avatarView = (RoundImageView) findViewById(R.id.avatar);
		introduceText = (TextView) findViewById(R.id.intrduce_text);
		watchedCountText = (TextView) findViewById(R.id.watched_count);
		categoryNameText = (TextView) findViewById(R.id.category_name);
		attestationImage = (ImageView) findViewById(R.id.attestation_image);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
		headerLayout = (RelativeLayout) findViewById(R.id.header);
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		titleLine = (ImageView) findViewById(R.id.title_line);
		titleText = (TextView) findViewById(R.id.title_text);
		backText = (TextView) findViewById(R.id.back_text);
		titleBackground = (ImageView) findViewById(R.id.title_bg);
		ViewHelper.setAlpha(titleBackground, 0);
		ViewHelper.setAlpha(titleLine, 0);
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backText.setOnClickListener(this);
		shareButton = (ImageView) findViewById(R.id.share);
		shareButton.setOnClickListener(this);
		nameText = (TextView) findViewById(R.id.name);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.addOnPageChangeListener(this);
		avatarSize = (int) getResources().getDimension(R.dimen.size_75dip);
		// Both branches fetch the teacher; only the second can draw the header before the response
		// arrives.
		if (teacher == null) {
			long id = parseIntent.getLongExtra("teacherId", 0);
			teacher = new Teacher();
			teacher.id = id;
			loadTeacherInfo();
		} else {
			loadTeacherInfo();
			refreshTeacherInfo();
		}
	}

	private void initTabStrip() {
		tabStrip.setShouldExpand(true);
		tabStrip.setIndicatorColorResource(R.color.selected);
		tabStrip.setUnderlineColorResource(R.color.selected);
		tabStrip.setCheckedTextColorResource(R.color.selected);
		// Binds the strip to the pager after the style setters so its tabs follow the current
		// adapter.
		tabStrip.setViewPager(viewPager);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 101: the fetch succeeded and teacher is already replaced; the isFinishing check
			// skips view updates on a closing activity.
			case 101: {
				loadingLayout.setVisibility(View.GONE);
				if (!isFinishing())
					refreshTeacherInfo();
			}
				break;
			// 102: the fetch failed and msg.obj holds the response's message text for the toast.
			case 102: {
				loadingLayout.setVisibility(View.GONE);
				showToast((String) msg.obj, false);
			}
				break;
		}
	}

	/**
	 * 刷新老师信息
	 */
	private void refreshTeacherInfo() {
		// Pages are rebuilt only when the needed count differs from the current one, three with
		// groups and two without, so later refreshes keep the existing fragments and their state.
		if (teacher.groupCount > 0) {
			if (fragments == null || fragments.size() != 3) {
				tabKeys = new String[] { "course", "group", "description" };
				fragments = new ArrayList<Fragment>();
				Fragment findFragment;
				findFragment = TeacherAlbumFragment.newInstance(teacher.id);
				((TeacherAlbumFragment) findFragment).setScrollListener(this);
				fragments.add(findFragment);
				((BaseFragment) findFragment).onPageShown();
				findFragment = TeacherGroupsFragment.newInstance(teacher.id);
				((TeacherGroupsFragment) findFragment).setScrollListener(this);
				fragments.add(findFragment);
				findFragment = TeacherDescriptionFragment.newInstance(teacher.id);
				((TeacherDescriptionFragment) findFragment).setScrollListener(this);
				fragments.add(findFragment);
				viewPager.setOffscreenPageLimit(5);
				TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
				tabTitles = new String[] { "课程列表", "学习群", "简介" };
				adapter.setTitles(tabTitles);
				viewPager.setAdapter(adapter);
				tabStrip.setViewPager(viewPager);
			}
		} else {
			if (fragments == null || fragments.size() != 2) {
				tabKeys = new String[] { "course", "description" };
				fragments = new ArrayList<Fragment>();
				// Reset because the old index could point past the end of a two-page list.
				currentPage = 0;
				Fragment findFragment;
				findFragment = TeacherAlbumFragment.newInstance(teacher.id);
				((TeacherAlbumFragment) findFragment).setScrollListener(this);
				fragments.add(findFragment);
				((BaseFragment) findFragment).onPageShown();
				findFragment = TeacherDescriptionFragment.newInstance(teacher.id);
				((TeacherDescriptionFragment) findFragment).setScrollListener(this);
				fragments.add(findFragment);
				viewPager.setOffscreenPageLimit(5);
				TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
				tabTitles = new String[] { "课程列表", "简介" };
				adapter.setTitles(tabTitles);
				viewPager.setAdapter(adapter);
				tabStrip.setViewPager(viewPager);
			}
		}

		// Avatar failures are only logged so the rest of the header still fills in.
		try {
			ImageFetcher3.getInstance().fetchImage(avatarView,
					BitmapUtils.addImageWidthParam(teacher.avatar, avatarSize), avatarSize, R.drawable.chat_avatar_bg, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		nameText.setText(teacher.title);
		titleText.setText(teacher.title);
		// The attestation badge is shown only when vip is exactly 1.
		if (teacher.vip == 1) {
			attestationImage.setVisibility(View.VISIBLE);
		} else {
			attestationImage.setVisibility(View.GONE);
		}
		watchedCountText.setText("(" + teacher.feedbackNum + ")");
		// 老师方向名称
		StringBuilder builder = new StringBuilder();
		// Joins at most two direction names and marks the rest with an ellipsis: ["A","B","C"]
		// gives "A | B | …", ["A","B"] gives "A | B".
		if (teacher.direction != null && teacher.direction.length > 0) {
			for (int i = 0; i < teacher.direction.length; i++) {
				builder.append(teacher.direction[i].name);
				if (i < teacher.direction.length - 1) {
					builder.append(" | ");
					if (i == 1) {
						builder.append("…");
						break;
					}
				}
			}
		}
		// 没有方向，则隐藏
		if (builder.length() > 0) {
			categoryNameText.setText(builder);
			categoryNameText.setVisibility(View.VISIBLE);
		} else {
			categoryNameText.setVisibility(View.INVISIBLE);
		}

		// star keeps one decimal as an int; the remainder after the whole stars picks rounding.
		// 3.9 gives 39-30=9 ≥ 8, so 4 stars; 3.5 gives 5 > 2, so 3 with the second argument true;
		// 3.1 gives 1, so 3 with false.
		int star = (int) (teacher.feedbackStar * 10.0);
		int starInt = (int) teacher.feedbackStar;
		// Ratings below one whole star hide both the bar and the feedback count.
		if (starInt < 1) {
			ratingBar.setVisibility(View.INVISIBLE);
			watchedCountText.setVisibility(View.INVISIBLE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			watchedCountText.setVisibility(View.VISIBLE);
			if (star - starInt * 10 >= 8) {
				ratingBar.setRating(starInt + 1, false);
			} else if (star - starInt * 10 > 2) {
				ratingBar.setRating(starInt, true);
			} else {
				ratingBar.setRating(starInt, false);
			}
		}
		// An empty or null sign leaves the line INVISIBLE so the header layout keeps its space.
		if (teacher.sign != null && teacher.sign.length() > 0) {
			introduceText.setText(teacher.sign);
			introduceText.setVisibility(View.VISIBLE);
		} else {
			introduceText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Requests the teacher by id and adds the request to the base class's list; on OK the whole
	 * teacher object is replaced by the response before 101 triggers a refresh, otherwise 102
	 * carries the error text.
	 */
	private void loadTeacherInfo() {
		DoGetTeacherMsgData teacherMsgData = new DoGetTeacherMsgData();
		teacherMsgData.teacherId = teacher.id;
		addRequest(ApiService.getInstance().getTeacherMessages(teacherMsgData,
				new BaseRequest.BaseResponseListener<DoGetTeacherMsgData.GetTeacherMsgData>() {

					@Override
					public void onResponse(BaseRequestData baseRequestData, int feedback, String message,
										   BaseResponse<DoGetTeacherMsgData.GetTeacherMsgData> response) {
						// The callback only posts messages, so all view updates happen in
						// handleMessage.
						if (feedback == BaseResponse.RESPONSE_CODE_OK) {
							teacher = response.data.teacher;
							handler.sendEmptyMessage(101);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 102;
							msg.obj = message;
							handler.sendMessage(msg);
						}
					}
				}));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back arrow, back text and the system back button all go through exitPage.
			case R.id.back:
			case R.id.back_text:
				exitPage();
				break;
			case R.id.share:
				MobclickAgent.onEvent(TeacherActivity.this, "Teacher_share");
				// The share dialog uses the teacher data currently held, which may still be the
				// intent's copy if the fetch has not returned.
				ShareDialog shareDialog = new ShareDialog(this, 0, teacher.avatar, teacher.title, teacher.id);
				shareDialog.show();

				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The tab strip is driven from these pager callbacks rather than listening to the pager
		// itself.
		tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		tabStrip.onPageSelected(position);
		// Hidden/shown notifications fire only on a real change, so reselecting the current page
		// does not repeat them.
		if (currentPage != position) {
			if (fragments.get(currentPage) instanceof BaseFragment) {
				((BaseFragment) fragments.get(currentPage)).onPageHidden();
			}
			if (fragments.get(position) instanceof BaseFragment) {
				((BaseFragment) fragments.get(position)).onPageShown();
			}
			currentPage = position;
		}
		// The next list event from the new page is dropped in onScroll, so the header position set
		// below is not overwritten by it.
		ignoreScrollEvent = true;
		reportTabEvent(position);
		// The new page is told the header's visible bottom, height plus its negative translation,
		// e.g. 400 + (-150) = 250, so its list can line up with where the previous page left the
		// header.
		if (fragments.size() > position) {
			if (fragments.get(position) instanceof TeacherAlbumFragment) {
				((TeacherAlbumFragment) fragments.get(position)).onScrollChanged((int) (headerLayout.getHeight() + ViewHelper.getTranslationY(headerLayout)), 8);
			} else if (fragments.get(position) instanceof TeacherDescriptionFragment) {
				((TeacherDescriptionFragment) fragments.get(position)).onScrollChanged((int) (headerLayout.getHeight() + ViewHelper.getTranslationY(headerLayout)), 8);
			} else if (fragments.get(position) instanceof TeacherGroupsFragment) {
				((TeacherGroupsFragment) fragments.get(position)).onScrollChanged((int) (headerLayout.getHeight() + ViewHelper.getTranslationY(headerLayout)), 8);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		tabStrip.onPageScrollStateChanged(state);
	}

	/**
	 * 退出此页，判断是否需要进入首页
	 */
	private void exitPage() {
		// Without the jump flag the page simply finishes back to whatever launched it.
		if (jumpToMain) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK clears the current task so MainActivity becomes its only
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		exitPage();
	}

	/**
	 * 切换标签时，上报统计事件
	 */
	private void reportTabEvent(int position) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A pending tab click is logged as "Teacher_tab" and the flag is cleared; any other
		// selection counts as a swipe under "destination".
		if (tabClickPending) {
			map.put("tab", tabKeys[position]);
			MobclickAgent.onEvent(TeacherActivity.this, "Teacher_tab", map);
			tabClickPending = false;
		} else {
			map.put("destination", tabKeys[position]);
			MobclickAgent.onEvent(TeacherActivity.this, "Swipe_teacher", map);
		}
	}

	@Override
	public void onScrollChanged(int offset, int state) {
		// Called by a page with a positive offset meaning the header moved up by that many pixels;
		// both views move together so the tab strip stays attached to the header.
		ignoreScrollEvent = false;
		ViewHelper.setTranslationY(headerLayout, -offset);
		ViewHelper.setTranslationY(tabStrip, -offset);
		int[] location = new int[2];
		tabStrip.getLocationOnScreen(location);

		if (offset > 0) {
			// Title fade follows the fraction of the full travel: offset 250 with maxHeaderOffset
			// -300 gives ratio 0.83.
			float ratio = (float) Math.abs(offset) / Math.abs(maxHeaderOffset);
			ViewHelper.setAlpha(titleBackground, ratio);
			ViewHelper.setAlpha(titleLine, ratio);
			// Colors switch to the dark set only while scrolling further up past 80% of the travel
			// and back to white only while scrolling down below it, so small moves near the
			// threshold keep the last colors.
			if (1 - ratio <= 0.2 && scrollOffset < offset) {
				titleText.setTextColor(getResources().getColor(R.color.black));
				shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share));
				backText.setTextColor(getResources().getColor(R.color.selected));
				backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
			} else if (1 - ratio > 0.2 && scrollOffset > offset) {
				titleText.setTextColor(getResources().getColor(R.color.white));
				shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white));
				backText.setTextColor(getResources().getColor(R.color.white));
				backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
			}
		} else {
			ViewHelper.setAlpha(titleBackground, 0);
			ViewHelper.setAlpha(titleLine, 0);
		}
		scrollOffset = offset;
		int tabStripX = location[0];
		// The scroll bar height is subtracted before comparing, so the strip counts as passed
		// slightly earlier than in onScroll.
		int tabStripY = location[1] - (int) getResources().getDimension(R.dimen.scroll_bar_height);
		if (headerTopY == 0) {
			int[] headerLocation = new int[2];
			headerLayout.getLocationOnScreen(headerLocation);
			headerTopY = headerLocation[1];
		}
		// When the strip would sit above the header's original top, both views are pinned at the
		// full offset distance.
		if (tabStripY < headerTopY) {
			ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.teacher_header_offset_dis));
			ViewHelper.setTranslationY(tabStrip, -getResources().getDimension(R.dimen.teacher_header_offset_dis));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int positionToCheck) {
		// Only the list of the page currently shown may move the header; the other pages' scrolls
		// are ignored.
		if (viewPager.getCurrentItem() == positionToCheck) {
			if (!(listTopOffset == 0 && ignoreScrollEvent)) {
				ignoreScrollEvent = false;
				int listScrollY = getListScrollY(view);
				int rawOffset = -listScrollY;
				// Clamps the header shift: scrollY 120 gives -120, scrollY 500 gives -300 when
				// maxHeaderOffset is -300.
				int offset = Math.max(rawOffset, maxHeaderOffset);
				// A call with firstVisibleItem -1 and a negative visibleItemCount shifts the
				// header down by that amount, e.g. -300 with -40 becomes -260.
				if (firstVisibleItem == -1 && visibleItemCount < 0) {
					offset -= visibleItemCount;
				}
				// Same fade and color rules as onScrollChanged, with the sign flipped because
				// offset here is negative when the header moves up.
				if (offset < 0) {
					float ratio = (float) Math.abs(offset) / Math.abs(maxHeaderOffset);
					ViewHelper.setAlpha(titleBackground, ratio);
					ViewHelper.setAlpha(titleLine, ratio);
					if (1 - ratio <= 0.2 && scrollOffset < -offset) {
						titleText.setTextColor(getResources().getColor(R.color.black));
						shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share));
						backText.setTextColor(getResources().getColor(R.color.selected));
						backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
					} else if (1 - ratio > 0.2 && scrollOffset > -offset) {
						titleText.setTextColor(getResources().getColor(R.color.white));
						shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white));
						backText.setTextColor(getResources().getColor(R.color.white));
						backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
					}
					scrollOffset = -offset;
				} else {
					ViewHelper.setAlpha(titleBackground, 0);
					ViewHelper.setAlpha(titleLine, 0);
					scrollOffset = offset;
				}
				// Both views take the same offset so the tab strip stays directly under the
				// header.
				ViewHelper.setTranslationY(headerLayout, offset);
				ViewHelper.setTranslationY(tabStrip, offset);
				int[] location = new int[2];
				tabStrip.getLocationOnScreen(location);
				int tabStripX = location[0];
				int tabStripY = location[1];
				if (headerTopY == 0) {
					int[] headerLocation = new int[2];
					headerLayout.getLocationOnScreen(headerLocation);
					headerTopY = headerLocation[1];
				}
				if (tabStripY < headerTopY) {
					ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.teacher_header_offset_dis));
					ViewHelper.setTranslationY(tabStrip, -getResources().getDimension(R.dimen.teacher_header_offset_dis));
				}
			} else {
				// the first scroll event after a page switch is skipped
				ignoreScrollEvent = false;
			}
		}
	}

	/**
	 * Estimates the list's scroll distance from its first child: first row 0 with top -50 gives 50
	 * + listTopOffset; a later first row with top -20 gives 20 + headerHeight, which onScroll then
	 * clamps; an empty list gives 0.
	 */
	public int getListScrollY(AbsListView view) {
		int top = 0;
		int first = -1;
		View c = view.getChildAt(0);
		if (c != null) {
			first = view.getFirstVisiblePosition();
			top = c.getTop();
			int height = headerHeight;
			if (first == 0) {
				height = listTopOffset;
			}

			return -top + height;
		}
		return 0;
	}
}
