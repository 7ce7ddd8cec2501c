/*
 * Ranking of continuous check-ins, shown in a list that supports pull-to-refresh and load-more.
 * onCreate builds the views and adapter and fires the first request. Refresh and load-more both
 * call loadRank again with the same rankData, so the page fetched depends on that object's values
 * at call time. Results go to RankCallback, and messages arrive through handleMessage.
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

public class ClockContinousTopActivity extends BaseListActivity {
    DoGetRecommendTeacherData rankData;

    ArrayList<ClockInfo> clockList;
    private ClockInfoAdapter clockAdapter;

    private BaseRequest<BaseResponseData> request;

    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText("");
        findViewById(R.id.title_left).setOnClickListener(new TopBackListener(this));
        initListView();
        initRefreshLayout();

        View footView = new View(this);
        // A blank footer of index_list_padding height leaves space below the last row.
        footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footView);


        refreshView = (LinearLayout) findViewById(R.id.refresh);
        // The retry view starts hidden; tapping refresh_layout goes to RefreshClickListener.
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new RefreshClickListener(this));
        iconView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        clockList = new ArrayList<ClockInfo>();
        clockAdapter = new ClockInfoAdapter(this, clockList);
        rankData = new DoGetRecommendTeacherData();
        // Ten items per page, starting from order id 0.
        rankData.pageSize = 10;
        rankData.orderId = 0L;

        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        listView.setAdapter(clockAdapter);
        listView.setOnItemClickListener(new RankItemClickListener(this));
    }

    LinearLayout loadingView;
    private LinearLayout refreshView;
    private ImageView iconView;


    /**
     * Synchronized so that calls from refresh and load-more do not interleave their writes to
     * request, which keeps only the latest call.
     */
    final synchronized void loadRank() {
        request = RequestManager.getInstance().getClockRank(rankData, new RankCallback(this));
    }

    @Override
    public void handleMessage(Message msg) {
        // The loading and icon views are hidden for every message before the base class handles
        // it; what 102 carries a text in msg.obj, which is shown as a message.
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.handleMessage(msg);
        switch (msg.what) {
            case 102:
                showMessage((String) msg.obj, false);
                break;
            default:
                break;
        }

    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        loadRank();
    }

    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
    }

    @Override
    public void onLoadMoreComplete() {
        super.onLoadMoreComplete();
    }

    @Override
    public void onLoadFailed() {
        super.onLoadFailed();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadRank();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "打卡排行榜页";
        // listType is set before the layout and views are built.
        listType = 1;
        setContentView(R.layout.activity_clock_continous_top);
        initViews();
        loadRank();
    }
}
