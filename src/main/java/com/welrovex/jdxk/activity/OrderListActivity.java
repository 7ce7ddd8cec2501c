/*
 * Lists the student's purchase records using the list and pull-to-refresh plumbing of
 * BaseListActivity. Every load reuses a single GetStudentOrder (page size 10, lastId 0) sent
 * through RequestManager, and both pull-to-refresh and load-more call loadOrders. The base class's
 * onLoadSuccess, onDataLoaded and onLoadFailed callbacks push the orders list into the adapter.
 * They also decide whether the empty layout or the failure icon is shown.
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
import com.welrovex.jdxk.adapter.OrderListAdapter;
import com.welrovex.jdxk.bean.Order;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetStudentOrder;

import java.util.ArrayList;

public class OrderListActivity extends BaseListActivity
{
    LinearLayout                loadingLayout;
    private LinearLayout        emptyLayout;
    private ImageView           emptyIcon;

    private BaseRequest<BaseResponseData>   request;
    private OrderListAdapter    orderAdapter;
    ArrayList<Order>            orders;
    GetStudentOrder             orderRequestData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pageTitle = "购买记录";
        pageType = 1;
        setContentView(R.layout.activity_category_course);
        initViews();
        // Relies on initViews having built orderRequestData first.
        loadOrders();
    }

    private void initViews()
    {
        ((TextView) findViewById(R.id.title_text)).setText("购买记录");
        View returnView = findViewById(R.id.title_left);
        returnView.setOnClickListener(new OrderListBackListener(this));
        setupListView();
        setupRefreshLayout();

        View footView = new View(this);
        // A blank full-width footer (-1 is MATCH_PARENT) of index_list_padding height keeps the
        // last row off the bottom edge.
        footView.setLayoutParams(new AbsListView.LayoutParams(-1,(int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footView);

        // The view with id refresh is the empty-state layout; it starts hidden so it does not show
        // before the first response.
        emptyLayout = (LinearLayout) findViewById(R.id.refresh);
        emptyLayout.setVisibility(View.INVISIBLE);
        View refreshView = findViewById(R.id.refresh_layout);
        refreshView.setOnClickListener(new OrderListRetryListener(this));
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);

        // The list, adapter and request object are created here, so loadOrders can run right after
        // initViews.
        orders = new ArrayList<Order>();
        orderAdapter = new OrderListAdapter(orders, this);
        orderRequestData = new GetStudentOrder();
        orderRequestData.pageSize = 10;
        orderRequestData.lastId = 0;

        refreshLayout.setOnRefreshListener(new OrderListRefreshListener(this));
        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(new OrderItemClickListener(this));
    }

    /**
     * Synchronized on the activity; request keeps only the most recently sent call.
     */
    final synchronized void loadOrders()
    {
        request = RequestManager.getInstance().sendRequest(orderRequestData, new StudentOrderCallback(this));
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Every message first hides the loading view and the failure icon; what 102 carries a
        // String in obj that is shown to the user.
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        super.handleMessage(msg);
        String message;
        switch (msg.what)
        {
            case 102:
                message = (String)msg.obj;
                showMessage(message,false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullRefresh()
    {
        super.onPullRefresh();
        loadOrders();
    }

    @Override
    public void onLoadSuccess()
    {
        super.onLoadSuccess();
        emptyIcon.setVisibility(View.INVISIBLE);
        orderAdapter.setData(orders);
        orderAdapter.notifyDataSetChanged();
        refreshLayout.finishRefresh();
        // After a successful load the empty layout is hidden regardless of how many orders
        // arrived.
        emptyLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDataLoaded()
    {
        super.onDataLoaded();
        orderAdapter.setData(orders);
        orderAdapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        // The empty layout is shown only when orders is null or has no items.
        if(orders != null && orders.size() > 0)
        {
            emptyLayout.setVisibility(View.GONE);
        }
        else
        {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed()
    {
        super.onLoadFailed();
        orderAdapter.setData(orders);
        orderAdapter.notifyDataSetChanged();
        refreshLayout.finishRefresh();
        // On failure the empty layout is hidden and the icon appears only if nothing was loaded
        // before, so earlier orders stay listed.
        emptyLayout.setVisibility(View.GONE);
        if(orders == null || orders.size() <= 0)
        {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();
        loadOrders();
    }
}
