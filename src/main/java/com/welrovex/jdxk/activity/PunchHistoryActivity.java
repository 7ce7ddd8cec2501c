/*
 * Shows the user's clock-in history as a paged list; pull-to-refresh and load-more both call
 * loadPunchHistory. Requests go through RequestManager.getPunchHistory with a page size of 10, and
 * a reply arriving as message 102 has its string passed to handleResult. The title bar buttons,
 * the refresh area and the list items each get their own listener.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ClockInfoAdapter;
import com.welrovex.jdxk.bean.ClockInfo;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoGetRecommendTeacherData;

import java.util.ArrayList;

public class PunchHistoryActivity extends BaseListActivity {

	private BaseRequest<BaseResponseData> dataRequest;

	ArrayList<ClockInfo> clocks;
	private ClockInfoAdapter clockAdapter;
	LinearLayout loadingView;
	private ImageView iconView;
	private LinearLayout refreshView;
	DoGetRecommendTeacherData requestData;

	private void initViews() {
		findViewById(R.id.layout_continous_top).setOnClickListener(new ContinuousClickListener(this));

		((TextView) findViewById(R.id.title_right)).setText("打卡统计");
		findViewById(R.id.title_right).setVisibility(View.VISIBLE);
		findViewById(R.id.title_right).setOnClickListener(new StatisticsClickListener(this));
		((TextView) findViewById(R.id.title_text)).setText("");
		findViewById(R.id.title_left).setOnClickListener(new HistoryBackClickListener(this));

		initListView();
		initRefreshLayout();

		// A blank footer adds bottom padding equal to index_list_padding; it is added before
		// setAdapter, which older Android versions require.
		View footer = new View(this);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
		listView.addFooterView(footer);

		refreshView = (LinearLayout) findViewById(R.id.refresh);
		refreshView.setVisibility(View.INVISIBLE);
		findViewById(R.id.refresh_layout).setOnClickListener(new RefreshClickListener(this));
		iconView = (ImageView) findViewById(R.id.icon);
		loadingView = (LinearLayout) findViewById(R.id.loading);

		clocks = new ArrayList<ClockInfo>();
		clockAdapter = new ClockInfoAdapter(this, clocks);
		requestData = new DoGetRecommendTeacherData();
		// Page size 10 and orderId 0; this one object is sent by every load.
		requestData.pageSize = 10;
		requestData.orderId = 0L;
		refreshLayout.setOnRefreshListener(new HistoryRefreshListener(this));
		listView.setAdapter(clockAdapter);
		listView.setOnItemClickListener(new HistoryItemClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = "打卡历史页";
		// pageMode is set before the layout and views are built.
		pageMode = 1;
		setContentView(R.layout.activity_punch_history);
		initViews();
		loadPunchHistory();
	}

	final synchronized void loadPunchHistory() {
		// Keeps the request in dataRequest; replies go to PunchHistoryCallback.
		dataRequest = RequestManager.getInstance().getPunchHistory(requestData, new PunchHistoryCallback(this));
	}

	@Override
	public void handleMessage(Message msg) {
		// The loading and icon views are hidden for every message before the base class handles
		// it.
		loadingView.setVisibility(View.INVISIBLE);
		iconView.setVisibility(View.INVISIBLE);
		super.handleMessage(msg);
		switch (msg.what) {
		case 102:
			String result = (String) msg.obj;
			handleResult(result, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		loadPunchHistory();
	}

	@Override
	public void onLoadStart() {
		super.onLoadStart();
	}

	@Override
	public void onLoadEnd() {
		super.onLoadEnd();
	}

	@Override
	public void onEmpty() {
		super.onEmpty();
	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
		loadPunchHistory();
	}
}
