/*
 * Lists purchase orders in pages fetched by getStudentOrders. Each request carries a lastId cursor
 * taken from the last order received. onCreate builds the views, then one request through
 * onPopupDismissed, which refresh, retry and load-more reuse; each rebuilds it only when it is
 * null. Each response is checked against the current cursor, merged into orderList and reported to
 * the base class handler as 101, 102 or 105. The show and hide overrides below then rebind the
 * adapter and switch the empty, loading and retry views. A tap opens a detail screen chosen by the
 * order's type.
 */
package com.welrovex.jdxk.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.adapter.OrderAdapter;
import com.welrovex.jdxk.bean.Order;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetStudentOrder;

import java.util.ArrayList;
import java.util.Arrays;

public class OrderListActivity extends RefreshListPage {
    /**
     * One request object serves every reload; a new one is built only while this is null.
     */
    private BaseRequest<BaseResponseData> request;
    private ArrayList<Order> orderList;
    private OrderAdapter adapter;
    /**
     * Paging cursor and page size; lastId 0 asks for the first page, and each success moves it to
     * the last order's lastId.
     */
    private GetStudentOrder orderRequestData;

    private LinearLayout refreshView;
    private ImageView emptyView;
    private LinearLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "购买记录";
        pendingState = 1;
        setContentView(R.layout.activity_order_list);
        // onFinish creates orderRequestData, which the request built next sends, so the order of
        // these two calls matters.
        onFinish();
        onPopupDismissed();
    }

    private void onFinish() {
        ((TextView) findViewById(R.id.title_text)).setText("购买记录");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initViews();
        addFooter();
        View view = new View(this);
        // An empty spacer row with the height of index_list_padding, added after the loading
        // footer from addFooter.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(view);

        refreshView = (LinearLayout) findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);

        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the cursor makes the retry start again from the first page.
                orderRequestData.lastId = 0;
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.doGetMore(orderRequestData);
                } else {
                    onPopupDismissed();
                }
            }
        });
        emptyView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        orderList = new ArrayList<>();
        adapter = new OrderAdapter(orderList, this);
        orderRequestData = new GetStudentOrder();
        orderRequestData.pageSize = 10;
        orderRequestData.lastId = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Header and footer rows report id -1, and any id outside orderList is ignored.
                if (id < 0 || id >= orderList.size()) {
                    return;
                }
                Order course = orderList.get((int) id);
                // Types 0 and 4 both open CourseActivity, 1 and 2 open AlbumActivity, 3 opens
                // GroupActivity, 5 and 6 open LiveDetailActivity, and 8 opens
                // TryStudyEntrenceActivity with fromOrder set. Any other type, such as 7, does
                // nothing.
                if (course.type == 0) {
                    Intent intent = new Intent(OrderListActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", course.itemId);
                    startActivity(intent);
                } else if (course.type == 1 || course.type == 2) {
                    Intent intent = new Intent(OrderListActivity.this, AlbumActivity.class);
                    intent.putExtra("albumId", course.itemId);
                    startActivity(intent);
                } else if (course.type == 3) {
                    Intent intent = new Intent(OrderListActivity.this, GroupActivity.class);
                    intent.putExtra("groupId", course.itemId);
                    startActivity(intent);
                } else if (course.type == 4) {
                    Intent intent = new Intent(OrderListActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", course.itemId);
                    startActivity(intent);
                } else if (course.type == 5 || course.type == 6) {
                    Intent intent = new Intent(OrderListActivity.this, LiveDetailActivity.class);
                    intent.putExtra("liveId", course.itemId);
                    startActivity(intent);
                } else if (course.type == 8) {
                    Intent intent = new Intent(OrderListActivity.this, TryStudyEntrenceActivity.class);
                    intent.putExtra("packageId",course.itemId);
                    intent.putExtra("fromOrder",true);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Counters and cursor are reset together, so the next response is treated as a fresh first
        // page.
        loadedCount = 0;
        totalCount = 0;
        orderRequestData.lastId = 0;
        if (request != null) {
            request.doGetMore(orderRequestData);
        } else {
            onPopupDismissed();
        }
    }

    private synchronized void onPopupDismissed() {
        request = ApiService.getInstance().getStudentOrders(orderRequestData,
                new BaseRequest.BaseResponseListener<GetStudentOrder.GetStudentOrderData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorNo, String errorManager, BaseResponse<GetStudentOrder.GetStudentOrderData> response) {
                // A response is used only when the lastId it was requested with equals the current
                // cursor; otherwise it is dropped before touching orderList.
                if (((GetStudentOrder) requestData).lastId != orderRequestData.lastId) {
                    return;
                }
                if (errorNo == 0) {
                    // totalCount 0 marks the first page since a reset, so the old orders are
                    // cleared before the new ones are added.
                    if (totalCount == 0) {
                        orderList.clear();
                    }
                    if (response.data != null && response.data.orderList != null) {
                        ArrayList<Order> orders = new ArrayList<>(Arrays.asList(response.data.orderList));
                        orderList.addAll(orders);

                        if (orderList.size() > 0) {
                            // The cursor advances to the lastId field of the last order held, not
                            // its item id. For example, after a first page of 10 orders, the next
                            // request sends the tenth order's lastId.
                            orderRequestData.lastId = orderList.get(orderList.size() - 1).lastId;
                        }
                        totalCount++;
                        Message message = handler.obtainMessage();
                        // An empty page posts 105 and a non-empty one posts 101, so the base
                        // handler can tell whether more data arrived.
                        if (orders.size() <= 0) {
                            message.what = 105;
                        } else {
                            message.what = 101;
                        }
                        handler.sendMessage(message);
                    } else {
                        // A response with no data or order array also posts 105.
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    if (totalCount == 0) {
                        orderList.clear();
                    }
                    // The error text travels in msg.obj and is shown as a toast by
                    // dispatchMessage.
                    handler.sendMessage(handler.obtainMessage(102, errorManager));
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        if (request != null) {
            // Load-more repeats the request with retry; the cursor was already advanced by the
            // last success, so the next page is asked for.
            request.retry();
        } else {
            onPopupDismissed();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (request != null) {
            request.retry();
        } else {
            onPopupDismissed();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        emptyView.setVisibility(View.INVISIBLE);
        adapter.setOrders(orderList);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.setOrders(orderList);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.GONE);
        // The empty icon appears only when the finished list holds no orders.
        if (orderList == null || orderList.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Both views are hidden before the base handler runs, so each message starts from a
        // cleared loading and empty state.
        loadingView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String) msg.obj, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        adapter.setOrders(orderList);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.INVISIBLE);
        // The retry panel is shown only when there are no orders; with orders listed, a failure
        // keeps them visible and hides the panel.
        if (orderList != null && orderList.size() > 0) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }
}
