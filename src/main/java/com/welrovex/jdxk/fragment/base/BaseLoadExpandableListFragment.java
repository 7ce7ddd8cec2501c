/*
 * Abstract fragment base that wraps an expandable list in a pull-to-refresh frame and adds a
 * footer showing either a spinner or a load-failure text for paged loading. A subclass sets
 * rootView, calls initView, and then calls addFooter before any footer message arrives, because
 * the footer methods use the footerLayout, loadingBar and failText views built there.
 * handleMessage passes messages to dispatchMessage, which maps 101, 102 and 105 to the spinner,
 * failure and hidden footer states. The scroll listener reads the paging fields hasMore,
 * isLoading, pageIndex and pageCount to decide when to call loadNextPage.
 */
package com.welrovex.jdxk.fragment.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.widget.HangExpandableListview;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class BaseLoadExpandableListFragment extends BaseFragment implements MessageCallback {

	public PtrClassicFrameLayout refreshLayout;
	public HangExpandableListview listView;

	/**
	 * These are the only message codes dispatchMessage acts on; any other what value is ignored.
	 */
	public final int MSG_END = 101;
	public final int MSG_FAIL = 102;
	public final int MSG_RESET = 105;
	/**
	 * Only showFooterLoading (true) and hideFooter (false) set hasMore; isLoading is never
	 * assigned in this class, so it blocks the scroll trigger only if a subclass sets it.
	 */
	public boolean hasMore = false;
	public boolean isLoading = false;
	public int pageIndex = 0;
	public int pageCount = 0;

	public FrameLayout footerLayout;
	public ProgressBar loadingBar;
	public TextView failText;
	/**
	 * Footer height in pixels, read in initFooter; it stays 0 until addFooter runs, so an earlier
	 * hideFooter offsets only by half the margin.
	 */
	private int overScrollHeight;
	public View rootView;

	/**
	 * Built around this fragment as its callback; handleMessage hands each message straight to
	 * dispatchMessage.
	 */
	public Handler handler = new WeakHandlers.WeakHandler(this);

	@Override
	public void handleMessage(Message msg) {
		dispatchMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With both counters at zero, the scroll check pageIndex == pageCount - 1 compares 0 with
		// -1 and fails until pageCount is raised.
		pageIndex = 0;
		pageCount = 0;
	}

	/**
	 * Context captured in onAttach; initFooter and hideFooter fall back to the application context
	 * while it is null.
	 */
	private Context attachedContext;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A null context leaves any value stored earlier in place.
		if (context != null) {
			this.attachedContext = context;
		}
	}

	/**
	 * rootView must be set first; this finds the refresh frame and list by id, applies the
	 * overridable refresh options, and installs the pull and scroll handlers.
	 */
	public void initView() {
		refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.ptr_frame);
		initHeader();
		refreshLayout.setEnabled(isRefreshEnabled());
		refreshLayout.setKeepHeaderWhenRefresh(isKeepHeaderWhenRefresh());
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Starting a pull refresh only runs the cancelRequests hook, which is empty here.
				cancelRequests();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling is allowed only when the library reports that the content is scrolled to
				// its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		listView = (HangExpandableListview) rootView.findViewById(R.id.listview);
		// Removes the default expand arrow from group rows.
		listView.setGroupIndicator(null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Every scroll event reaches the list's own onScroll before the paging check runs.
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Fires at the list end when hasMore is set, isLoading is clear and the current
				// page is the last requested; e.g. pageCount 1 and pageIndex 0 pass, loadNextPage
				// sets pageIndex to 1, and the check then fails until pageCount reaches 2, so
				// further scrolling does not re-trigger.
				if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isLoading && pageIndex == pageCount - 1) {
					loadNextPage();
				}
			}
		});
	}

	// Swaps the pull header's spinner drawable and lets its text block wrap its content
	private void initHeader() {
		PtrClassicDefaultHeader header1 = this.refreshLayout.getHeader();
		ProgressBar progressBar = (ProgressBar) header1.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
		LinearLayout ll_head_view_layout = (LinearLayout) header1.findViewById(R.id.ptr_classic_header_rotate_view_header_text);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ll_head_view_layout.getLayoutParams();
		p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		ll_head_view_layout.setLayoutParams(p);
	}

	/**
	 * Overridable defaults: keep the header shown while refreshing, and allow pulling.
	 */
	protected boolean isKeepHeaderWhenRefresh() {
		return true;
	}

	protected boolean isRefreshEnabled() {
		return true;
	}

	protected void cancelRequests() {
	}

	/**
	 * Must run before loadNextPage or any footer message, since those touch the footer views
	 * created here.
	 */
	public void addFooter() {
		initFooter();
		listView.addFooterView(footerLayout);
	}

	/**
	 * Target of the footer tap: it only swaps the failure text for the spinner and leaves the
	 * paging fields unchanged.
	 */
	public void showLoading3() {
		failText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
	}

	public void showFooterLoading() {
		// Zero bottom padding undoes hideFooter's negative offset so the footer is visible again;
		// refreshComplete also ends a pull refresh in progress.
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
		refreshLayout.refreshComplete();
		hasMore = true;
		footerLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		failText.setVisibility(View.GONE);
	}

	public void showFooterFailed() {
		footerLayout.setVisibility(View.VISIBLE);
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
		refreshLayout.refreshComplete();
		failText.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
	}

	public void hideFooter() {
		if (attachedContext == null) {
			attachedContext = MyApplication.getInstance().getApplication();
		}
		// Negative bottom padding pushes the hidden footer out of view
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), -(overScrollHeight + (int) attachedContext.getResources().getDimension(R.dimen.compoent_layout_margin) / 2));
		refreshLayout.refreshComplete();
		// INVISIBLE, unlike GONE, keeps the footer's height in the layout, so the padding does the
		// hiding; e.g. a height of 60 and a margin of 30.5 give 60 + 30/2 = 75, so the padding is
		// -75.
		footerLayout.setVisibility(View.INVISIBLE);
		hasMore = false;
	}

	/**
	 * Records the next page as requested by moving pageIndex up to pageCount and shows the
	 * spinner; no data request is sent in this class.
	 */
	public void loadNextPage() {
		pageIndex = pageCount;
		loadingBar.setVisibility(View.VISIBLE);
		failText.setVisibility(View.GONE);
	}

	public void dispatchMessage(Message msg) {
		switch (msg.what) {
			// MSG_END shows the spinner and sets hasMore, which lets the scroll trigger fire
			// again.
			case MSG_END:
				showFooterLoading();
				break;
			case MSG_FAIL:
				showFooterFailed();
				break;
			case MSG_RESET:
				hideFooter();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the footer in code: a frame overScrollHeight pixels tall holding centred failure
	 * text, initially GONE, and a square centred spinner sized by chat_loading_width.
	 */
	private void initFooter() {
		if (attachedContext == null) {
			attachedContext = MyApplication.getInstance().getApplication();
		}
		footerLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
				attachedContext.getResources().getDimensionPixelSize(R.dimen.chat_loading_width),
				attachedContext.getResources().getDimensionPixelSize(R.dimen.chat_loading_width));
		overScrollHeight = attachedContext.getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);
		p.gravity = Gravity.CENTER;
		p1.gravity = Gravity.CENTER;

		failText = new TextView(attachedContext);
		failText.setText(attachedContext.getResources().getString(R.string.load_fail));
		failText.setLayoutParams(p);
		failText.setTextColor(Color.BLACK);
		failText.setTextSize(TypedValue.COMPLEX_UNIT_PX, attachedContext.getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
		// A tap anywhere on the footer calls showLoading3.
		footerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading3();
			}
		});

		loadingBar = new ProgressBar(getActivity());
		loadingBar.setIndeterminateDrawable(attachedContext.getResources().getDrawable(R.drawable.list_loading));
		loadingBar.setLayoutParams(p1);
		failText.setVisibility(View.GONE);

		footerLayout.addView(failText);
		footerLayout.addView(loadingBar);
		// AbsListView params are required because the frame is added as a list footer row.
		footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, overScrollHeight));
	}

}
