/*
 * Shows one album's note pages full screen in a pager. The pages come from a NotePageLoader that
 * NotePageLoaderCache keys by album id and type. Swipes on SwipeRelativeLayout move between pages,
 * and on the last page a swipe asks the loader for more. The loader's callbacks become codes 102,
 * 101 and 103, sent through weakHandler; on 102, handleMessage rebuilds every fragment and steps
 * forward one page. A pinch or back press returns the current position as the result.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.NoteDetailFragment;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.manager.ImageCache;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.manager.NotePageLoader;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.widget.CustomViewPager;
import com.welrovex.jdxk.widget.SwipeRelativeLayout;
import com.welrovex.jdxk.widget.video.JdxkVideoView;

import java.util.ArrayList;

public class NoteDetailActivity extends BaseActivity implements MessageCallback, StatusListener {
	private CustomViewPager viewPager;
	private NoteDetailPagerAdapter pagerAdapter;
	private ArrayList<Fragment> fragments;
	private int currentPage = 0;
	private SwipeRelativeLayout swipeLayout;
	private NotePageLoader noteLoader;
	private WeakHandlers.WeakHandler weakHandler = new WeakHandlers.WeakHandler(this);
	/**
	 * Set when the loader reports an error; after that, swiping past the last page requests
	 * nothing.
	 */
	private boolean hasNoMore = false;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 101: {
				showToast("没有更多了", false);
				hasNoMore = true;
			}
			break;
			// New pages arrived: the fragments are rebuilt from every loader page and the pager
			// steps one past its current item.
			case 102: {
				loadingDialog.dismiss();
				loadFragments();
				pagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			}
			break;
			case 103: {
				showToast((String) msg.obj, false);
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_detail);

		pendingTag = "笔记详情页";
		pendingState = 0;
		// onDestroy stops playback only if the mode is still HELP.
		MediaManager.getInstance().setMode(MediaManager.PlayMode.HELP);

		initView();
	}

	protected void onResume() {
		super.onResume();
		// Guards against an empty list or a current item beyond the loaded pages.
		if (fragments!=null&&fragments.size() > viewPager.getCurrentItem()&&viewPager.getCurrentItem()>=0) {
			((BaseFragment) fragments.get(viewPager.getCurrentItem())).onPageShown();
		}
	}

	protected void onPause() {
		super.onPause();
		if (fragments != null && fragments.size() > viewPager.getCurrentItem()) {
			((BaseFragment) fragments.get(viewPager.getCurrentItem())).onPageHidden();
		}
	}

	private void initView() {
		// The starting page, album id and album type come from the "position", "id" and "type"
		// extras.
		int initSelectedIndex = getIntent().getIntExtra("position", 0);
		long albumId = getIntent().getLongExtra("id", -1);
		int albumType = getIntent().getIntExtra("type", 0);
		noteLoader = NotePageLoaderCache.getInstance().getLoader(albumId, albumType);
		noteLoader.setListener(this);
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		swipeLayout = (SwipeRelativeLayout) findViewById(R.id.main_layout);
		swipeLayout.setPinchListener(new SwipeRelativeLayout.PinchListener() {
			@Override
			public void onPinch() {
				finishWithResult();
			}
		});
		swipeLayout.setSwipeListener(new SwipeRelativeLayout.SwipeListener() {
			@Override
			public void onNext() {
				int current = viewPager.getCurrentItem();
				if (current == fragments.size() - 1) {
					// on the last page, request the next batch unless there is nothing more
					if (!hasNoMore&&!noteLoader.isLoading()) {
						showLoadingDialog();
						noteLoader.requestPage();
					} else {
						return;
					}
				}
				// The playing video is released and the static reference cleared before the page
				// changes.
				JdxkVideoView.releaseCurrent();
				VideoCacheManager.currentVideoView = null;
				viewPager.setCurrentItem(current + 1);
			}

			@Override
			public void onPrevious() {
				int current = viewPager.getCurrentItem();
				if (current != 0) {
					JdxkVideoView.releaseCurrent();
					VideoCacheManager.currentVideoView = null;
					viewPager.setCurrentItem(current - 1);
				}
			}
		});

		// The list is shared with the adapter created below; it starts with whatever pages the
		// loader already holds.
		fragments = new ArrayList<Fragment>();
		loadFragments();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Same hide/show handoff as a tab change: only the old and new pages are told.
				if (currentPage != position) {
					if (fragments.get(currentPage) instanceof BaseFragment) {
						((BaseFragment) fragments.get(currentPage)).onPageHidden();
					}
					if (fragments.get(position) instanceof BaseFragment) {
						((BaseFragment) fragments.get(position)).onPageShown();
					}
					currentPage = position;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerAdapter = new NoteDetailPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		// Starts on the page from the "position" extra, 0 by default.
		viewPager.setCurrentItem(initSelectedIndex);
	}

	/**
	 * Rebuilds every fragment from scratch, one per loader page; the adapter reads the same list,
	 * so notifyDataSetChanged must follow.
	 */
	private void loadFragments() {
		fragments.clear();
		if (noteLoader.getPages() != null) {
			for (int i = 0; i < noteLoader.getPages().size(); i++) {
				NoteDetailFragment noteDetailFragment = NoteDetailFragment.newInstance(noteLoader.getPages().get(i));
				fragments.add(noteDetailFragment);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cleanup: stops the playback, releases the video, cancels loading and clears the image
		// memory cache.
		super.onDestroy();
		if (MediaManager.getInstance().getMode() == MediaManager.PlayMode.HELP) {
			MediaManager.getInstance().stop();
		}
		JdxkVideoView.releaseCurrent();
		VideoCacheManager.currentVideoView = null;
		noteLoader.cancel();
		ImageCache.getInstance().clearMemory();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The cast requires every page to be a NoteDetailFragment; when it reports that it
		// collapsed its bottom panel at this y, the event is not dispatched further.
		if (fragments != null && fragments.size() > viewPager.getCurrentItem()) {
			NoteDetailFragment noteDetailFragment = (NoteDetailFragment) fragments.get(viewPager.getCurrentItem());
			if (noteDetailFragment.collapseBottomIfScrolled(ev.getY())) {
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void showLoadingDialog() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show(Gravity.CENTER);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	/**
	 * Deleted pages are removed from the loader before the current position is returned with
	 * result code 0.
	 */
	public void finishWithResult() {
		noteLoader.removeDeletedPages();
		Intent intent = new Intent();
		intent.putExtra("position", viewPager.getCurrentItem());
		setResult(0, intent);
		finish();
	}

	/**
	 * Holds the activity's own fragments list, so rebuilding that list changes what this adapter
	 * shows.
	 */
	private class NoteDetailPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> fragments;
		private FragmentManager fragmentManager;

		public NoteDetailPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentManager = fm;
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragmentManager.beginTransaction().remove((Fragment) object);
			super.destroyItem(container, position, object);
		}
	}

	@Override
	public void onComplete() {
		weakHandler.sendEmptyMessage(102);
	}

	@Override
	public void showPermissionDialog(String msg) {
		Message message = weakHandler.obtainMessage();
		message.obj = msg;
		message.what = 103;
		weakHandler.sendMessage(message);
	}

	@Override
	public void onError() {
		weakHandler.sendEmptyMessage(101);
	}
}
