/*
 * Abstract base for paged grid screens that have a pull-from-start refresh control and a footer
 * row showing either a spinner or a retry message. A subclass inflates rootView and then calls
 * initRefreshView, which builds the footer through createEmptyView and attaches the scroll and
 * retry listeners. Load results arrive as Messages on handler, and handleMessage routes codes 101,
 * 102 and 105 to showDataLoaded, showLoadFailed and showNoMoreData. Those three methods toggle the
 * footer's children, reset or shift the grid's bottom padding, and set isLoaded. curPage and
 * nextPage are zeroed in onCreate, and showLoadingMore copies nextPage into curPage.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * Fragment基类（加载更多）
 */
public abstract class BaseLoadFragment extends BaseFragment {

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
	public PullToRefreshGridView refreshGridView;
	/**
	 * 主要内容表格
	 */
	public GridViewWithHeaderAndFooter gridView;
	/**
	 * 列表Footer页
	 */
	public FrameLayout emptyLayout;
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
	public Handler handler = new LoadHandler(this);

	/**
	 * 创建Footer页内容
	 */
	private void createEmptyView() {
		// Needs an attached fragment because it uses getActivity() and getResources(). It also
		// stores footerHeight, which showNoMoreData needs later. The footer starts in its loading
		// look, with the text GONE and the spinner visible.
		emptyLayout = new FrameLayout(getActivity());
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
		// The listener sits on the whole frame, so a tap anywhere in the footer row triggers a
		// retry, not only a tap on the text.
		emptyLayout.setOnClickListener(new RetryClickListener(this));
		progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminateDrawable(getResources().getDrawable(2130837625));
		progressBar.setLayoutParams(srollParams);
		emptyText.setVisibility(View.GONE);
		emptyLayout.addView(emptyText);
		emptyLayout.addView(progressBar);
		// AbsListView.LayoutParams are needed because the frame becomes a grid footer row, and its
		// height is fixed at footerHeight.
		emptyLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
	}

	/**
	 * 初始化列表控件
	 */
	public void initRefreshView() {
		// rootView must already be inflated by the subclass, or findViewById fails with a
		// NullPointerException.
		refreshGridView = (PullToRefreshGridView) rootView.findViewById(2131492967);
		refreshGridView.setMode(com.handmark.pulltorefresh.library.o.PULL_FROM_START);
		refreshGridView.setScrollingWhileRefreshingEnabled(true);
		gridView = (GridViewWithHeaderAndFooter) refreshGridView.getRefreshableView();
		createEmptyView();
		// Runs after createEmptyView so that emptyLayout is non-null when it is handed over.
		gridView.b(emptyLayout);
		gridView.setOnScrollListener(new LoadScrollListener(this));
	}

	/**
	 * Handler 处理器
	 * 
	 * @param msg
	 */
	public void handleMessage(Message msg) {
		// Any other code is ignored. Subclasses call super first and then add their own handling.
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
		// Resetting bottom padding to 0 undoes the negative padding from showNoMoreData, so the
		// footer row can be reached again.
		gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), 0);
		refreshGridView.j();
		// true here means more pages may still be requested.
		isLoaded = true;
		emptyLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * 加载错误显示界面
	 */
	public void showLoadFailed() {
		emptyLayout.setVisibility(View.VISIBLE);
		gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), 0);
		refreshGridView.j();
		emptyText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * 没有更多数据显示界面
	 */
	public void showNoMoreData() {
		// The negative bottom padding hides the invisible footer plus half of one more dimension.
		// The cast applies before the division, so with footerHeight 60 and a dimension of 21.0
		// the padding is -(60 + 21 / 2) = -70.
		gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), -(footerHeight + (int) getResources().getDimension(2131165196) / 2));
		refreshGridView.j();
		// INVISIBLE keeps the footer's space in the layout, and the negative padding above covers
		// that space.
		emptyLayout.setVisibility(View.INVISIBLE);
		isLoaded = false;
	}

	/**
	 * 显示Loading页（加载更多）
	 */
	public void showLoadingMore() {
		// Advances the page counter before a subclass starts the request for it.
		curPage = nextPage;
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curPage = 0;
		nextPage = 0;
	}
}
