/*
 * Same paged-footer scheme as the grid base class, applied to a PullToRefreshListView found by
 * R.id.course_reflist, with pulling switched off. initListView builds the footer frame, adds it
 * through ListView.addFooterView and installs a ListScrollListener. Messages posted to handler (a
 * ListLoadHandler) are routed by handleMessage to the show* methods. Those methods switch the
 * footer between spinner, retry text and hidden, adjust bottom padding and set isLoaded.
 * Subclasses must inflate rootView before calling initListView.
 */
package com.welrovex.jdxk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Fragment基类（加载更多）
 */
public abstract class BaseLoadListFragment extends BaseFragment {

	/**
	 * 已加载某一页数据
	 */
	public final int MSG_LOAD_DATA = 101;
	/**
	 * 加载某一页数据失败
	 */
	public final int MSG_LOAD_FAILED = 102;
	/**
	 * 没有更多的数据可以加载
	 */
	public final int MSG_NO_MORE = 105;
	/**
	 * 加载列表根View
	 */
	public View rootView;
	/**
	 * 下拉刷新控件
	 */
	public PullToRefreshListView listView;
	/**
	 * 主要内容列表
	 */
	public ListView listViewItems;
	/**
	 * 列表Footer页
	 */
	public FrameLayout footerLayout;
	/**
	 * Footer页进度条
	 */
	public ProgressBar progressBar;
	/**
	 * Footer页提示文字
	 */
	public TextView emptyText;
	/**
	 * Footer页高度
	 */
	private int footerHeight;
	/**
	 * 是否还有更多数据可加载
	 */
	public boolean isLoaded = false;
	public boolean isLoadingMore = false;
	/**
	 * 当前列表页
	 */
	public int curPage = 0;
	/**
	 * 下一列表页
	 */
	public int nextPage = 0;
	/**
	 * 使用Message更新显示内容
	 */
	public Handler handler = new ListLoadHandler(this);

	/**
	 * 创建Footer页内容
	 */
	private void createEmptyView() {
		// Uses getActivity() and getResources(), so it may run only while attached. The
		// footerHeight it stores feeds the padding in showNoMoreData.
		footerLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams srollParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(2131165192), getResources().getDimensionPixelSize(2131165192));
		footerHeight = getResources().getDimensionPixelSize(2131165191);
		textParams.gravity = Gravity.CENTER;
		srollParams.gravity = Gravity.CENTER;
		emptyText = new TextView(getActivity());
		emptyText.setText(getActivity().getResources().getString(2131099708));
		emptyText.setLayoutParams(textParams);
		emptyText.setTextColor(Color.BLACK);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165231));
		// A tap anywhere on the footer frame fires ListRetryClickListener.
		footerLayout.setOnClickListener(new ListRetryClickListener(this));
		progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminateDrawable(getResources().getDrawable(2130837625));
		progressBar.setLayoutParams(srollParams);
		emptyText.setVisibility(View.GONE);
		footerLayout.addView(emptyText);
		footerLayout.addView(progressBar);
		// Footer rows of an AbsListView need AbsListView.LayoutParams. The row is full width and
		// footerHeight tall.
		footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
	}

	/**
	 * 初始化列表控件
	 */
	public void initListView() {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.course_reflist);
		// DISABLED mode means the list never pulls to refresh. Paging relies only on the footer
		// and the scroll listener.
		listView.setMode(com.handmark.pulltorefresh.library.o.DISABLED);
		listViewItems = listView.getRefreshableView();
		createEmptyView();
		// The footer must exist before it is added, which is why createEmptyView runs first.
		listViewItems.addFooterView(footerLayout);
		listViewItems.setOnScrollListener(new ListScrollListener(this));
	}

	/**
	 * Handler 处理器
	 * 
	 * @param msg
	 */
	public void handleMessage(Message msg) {
		// Codes other than 101, 102 and 105 fall through with no effect.
		switch (msg.what) {
		case MSG_LOAD_DATA:
			// 已加载某页数据
			showDataLoaded();
			break;
		case MSG_LOAD_FAILED:
			// 加载某一页数据失败
			showLoadFailed();
			break;
		case MSG_NO_MORE:
			// 没有更多数据
			showNoMoreData();
			break;
		}
	}

	/**
	 * 显示Loading页（加载更多）
	 */
	public void showLoadingState() {
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载完毕
	 */
	public void showDataLoaded() {
		// Clearing bottom padding restores the footer's space after an earlier showNoMoreData
		// shifted it out of view.
		listViewItems.setPadding(listViewItems.getPaddingLeft(), listViewItems.getPaddingTop(), listViewItems.getPaddingRight(), 0);
		listView.j();
		// Marks that another page may be requested.
		isLoaded = true;
		footerLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * 加载错误显示界面
	 */
	public void showLoadFailed() {
		footerLayout.setVisibility(View.VISIBLE);
		listViewItems.setPadding(listViewItems.getPaddingLeft(), listViewItems.getPaddingTop(), listViewItems.getPaddingRight(), 0);
		listView.j();
		emptyText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * 没有更多数据显示界面
	 */
	public void showNoMoreData() {
		// Pulls the list end up by footerHeight plus half the extra dimension, with integer
		// division after the cast. For example, 60 and 21.0 give a padding of -70.
		listViewItems.setPadding(listViewItems.getPaddingLeft(), listViewItems.getPaddingTop(), listViewItems.getPaddingRight(), -(footerHeight + (int) getResources().getDimension(2131165196) / 2));
		listView.j();
		// INVISIBLE keeps the row's height, which the negative padding hides.
		footerLayout.setVisibility(View.INVISIBLE);
		isLoaded = false;
	}

	/**
	 * 显示Loading页（加载更多）
	 */
	public void showLoadingMore() {
		// curPage follows nextPage before a subclass issues the request for that page.
		curPage = nextPage;
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance starts paging from zero.
		curPage = 0;
		nextPage = 0;
	}
}
