/*
 * Base activity that puts a pull-to-refresh frame around a plain ListView and manages a footer
 * showing either a loading spinner or a load-failure text. Call initViews once the content view
 * holding R.id.ptr_frame and R.id.listview is set; addFooter then builds the footer views through
 * onPopupDismissed. Messages 101, 102 and 105 that reach handleMessage switch the footer between
 * loading, failed and hidden. Those handlers also set loadingMore, which together with hasMore,
 * loadedCount and totalCount gates the scroll-triggered onLoadMore.
 */
package com.welrovex.jdxk.activity.base;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class RefreshListPage extends BaseActivity implements MessageCallback {

	public ListView listView;
	public PtrClassicFrameLayout refreshLayout;
	public FrameLayout footerLayout;
	public ProgressBar loadingBar;
	public TextView failText;
	private int overScrollDistance;

	/**
	 * Paging gate read by the scroll listener. loadingMore becomes true only in showFooterFail, so
	 * after a failure, reaching the bottom loads nothing until message 101 or 105 clears it. No
	 * code in this class sets totalCount.
	 */
	public boolean hasMore = false;
	public boolean loadingMore = false;
	public int loadedCount = 0;
	public int totalCount = 0;

	/**
	 * Built with this page as its MessageCallback, so messages sent to it come back through
	 * handleMessage.
	 */
	public Handler handler = new WeakHandlers.WeakHandler(this);

	@Override
	public void handleMessage(Message message) {
		dispatchMessage(message);
	}

	/**
	 * Finds the refresh frame, restyles its header through onFinish, applies the overridable
	 * flags, routes pulls to onRefresh and installs the paging scroll listener. listView is
	 * assigned here, so this must run before addFooter.
	 */
	public void initViews() {
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		onFinish();
		refreshLayout.setEnabled(isRefreshEnabled());
		refreshLayout.setKeepHeaderWhenRefresh(isHeaderStatic());
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				RefreshListPage.this.onRefresh();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A refresh may start only when the list is already at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		listView = (ListView) findViewById(R.id.listview);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滑到底部且还有下一页、没有失败时加载更多
				if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !loadingMore && loadedCount == totalCount - 1) {

					// Example: rows 15 to 19 visible out of 20 gives 15 + 5 = 20, which is the
					// bottom. With totalCount 5 and loadedCount 4, onLoadMore runs and sets
					// loadedCount to 5, which blocks further calls until totalCount rises to 6.
					onLoadMore();

				}
			}
		});

	}

	/**
	 * Only styles the library's classic header: the spinner gets a new drawable, and the title
	 * area wraps its content.
	 */
	private void onFinish() {
		PtrClassicDefaultHeader header = refreshLayout.getHeader();

		ProgressBar progressBar = (ProgressBar) header.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
		LinearLayout headerText = (LinearLayout) header.findViewById(R.id.ptr_classic_header_rotate_view_header_text);

		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));

		// 标题文字区域宽度改为自适应内容
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		headerText.setLayoutParams(params);
	}

	protected boolean isHeaderStatic() {
		return true;
	}

	protected boolean isRefreshEnabled() {
		return true;
	}

	protected void onRefresh() {

	}

	/**
	 * Each call builds new footer views and adds another footer to the list.
	 */
	public void addFooter() {
		onPopupDismissed();
		listView.addFooterView(footerLayout);
	}

	public void showLoading() {
		failText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles code 101. It shows the footer with its spinner, re-enables paging through hasMore
	 * and clears loadingMore; zero bottom padding undoes hideFooter's negative padding.
	 */
	public void cancelTasks() {
		loadingMore = false;
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
		refreshLayout.refreshComplete();

		hasMore = true;
		footerLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		failText.setVisibility(View.GONE);
	}

	/**
	 * Handles code 102. Setting loadingMore stops the scroll listener from calling onLoadMore
	 * while the fail text is shown.
	 */
	public void showFooterFail() {
		loadingMore = true;
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
		refreshLayout.refreshComplete();
		failText.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
	}

	/**
	 * Handles code 105 by hiding the footer and stopping paging. getHeight is 0 before the
	 * footer's first layout, and in that case the padding stays at 0.
	 */
	public void hideFooter() {
		loadingMore = false;
		// 负的底部内边距把 footer 移出可见区域
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), -footerLayout.getHeight());
		refreshLayout.refreshComplete();

		footerLayout.setVisibility(View.GONE);
		hasMore = false;
	}

	/**
	 * Marks totalCount as loaded, so the scroll trigger stays off until totalCount changes, and
	 * shows the spinner.
	 */
	public void onLoadMore() {
		loadedCount = totalCount;
		loadingBar.setVisibility(View.VISIBLE);
		failText.setVisibility(View.GONE);
	}

	/**
	 * Other codes are ignored.
	 */
	public void dispatchMessage(Message message) {
		switch (message.what) {
			case 101:
				cancelTasks();
				break;
			case 102:
				showFooterFail();
				break;
			case 105:
				hideFooter();
				break;
		}
	}

	/**
	 * Builds the footer: a hidden failText and a loadingBar centred in a FrameLayout that is
	 * overScrollDistance pixels tall. These fields are null until this runs, so every footer
	 * method needs addFooter first.
	 */
	private void onPopupDismissed() {

		footerLayout = new FrameLayout(this);
		FrameLayout.LayoutParams failLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams pbLayoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_loading_width), getResources()
				.getDimensionPixelSize(R.dimen.chat_loading_width));

		overScrollDistance = getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);
		// footer layout
		failLayoutParams.gravity = Gravity.CENTER;
		pbLayoutParams.gravity = Gravity.CENTER;

		failText = new TextView(this);
		failText.setText(getResources().getString(R.string.load_fail));
		failText.setLayoutParams(failLayoutParams);
		failText.setTextColor(Color.BLACK);
		failText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_px_28));

		// A tap only swaps the fail text for the spinner; it does not clear loadingMore or start a
		// load.
		footerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
			}
		});
		// footer layout
		loadingBar = new ProgressBar(this);
		loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));
		loadingBar.setLayoutParams(pbLayoutParams);

		failText.setVisibility(View.GONE);

		footerLayout.addView(failText);
		footerLayout.addView(loadingBar);

		footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, overScrollDistance));
	}

}
