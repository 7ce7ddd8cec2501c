/*
 * Shows the live chatrooms returned by getMineChatroomList in a refreshable list, with a header
 * that opens a web page about live profit and a button that opens MineLiveEditActivity. onCreate
 * builds the views, then one request object through onPopupDismissed. Later refreshes, retries and
 * load-more calls reuse that object, and rebuild it only when it is null. Each response updates
 * liveList and posts a code to the base class handler. The show and hide overrides below then
 * rebind the adapter and switch the empty, loading and retry views.
 */
package com.welrovex.jdxk.activity.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.LiveChatroomAdapter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetMineChatroomListData;

import java.util.ArrayList;
import java.util.Arrays;

public class MineLiveListActivity extends RefreshListPage {
    /**
     * One request object serves every reload; a new one is built by onPopupDismissed only while
     * this is null.
     */
    private BaseRequest<BaseResponseData> request;
    /**
     * Accumulated rows that are handed to the adapter on each view-state change; cleared when the
     * first response after a reset arrives.
     */
    private ArrayList<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> liveList;
    private LiveChatroomAdapter adapter;
    /**
     * Parameters sent with every fetch; created in onFinish, so they must exist before
     * onPopupDismissed runs.
     */
    private GetMineChatroomListData listRequestData;

    private LinearLayout refreshView;
    private ImageView emptyView;
    private LinearLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "我发起的直播";
        pendingState = 1;
        setContentView(R.layout.activity_mine_chatroom_list);
        // onFinish must run first because it creates listRequestData, which the request built by
        // onPopupDismissed sends.
        onFinish();
        onPopupDismissed();
    }

    private void onFinish() {
        ((TextView) findViewById(R.id.title_text)).setText("发起的直播");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initViews();

        View header = LayoutInflater.from(this).inflate(R.layout.header_mine_chatrooms, null);
        header.findViewById(R.id.text_profit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineLiveListActivity.this, WebActivity.class);
                intent.putExtra("title", "直播收益说明");
                intent.putExtra("url", AppConfig.profitWebUrl);
                startActivity(intent);
            }
        });
        // The header and footer are added before setAdapter is called below, which older Android
        // versions require.
        listView.addHeaderView(header);

        View footer = LayoutInflater.from(this).inflate(R.layout.footer_mine_chatrooms, null);
        listView.addFooterView(footer);
        addFooter();

        findViewById(R.id.text_new_chatroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1001 is matched in onActivityResult, which reloads the list when
                // the editor returns RESULT_OK.
                MineLiveEditActivity.start(MineLiveListActivity.this, null, 1001);
            }
        });

        refreshView = (LinearLayout) findViewById(R.id.refresh);
        // Stays hidden until showFooterFail finds no rows to show.
        refreshView.setVisibility(View.INVISIBLE);

        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner stays visible until the next handler message, because
                // dispatchMessage hides loadingView before anything else.
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.doGetMore(listRequestData);
                } else {
                    onPopupDismissed();
                }
            }
        });
        emptyView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        liveList = new ArrayList<>();
        adapter = new LiveChatroomAdapter(this);
        listRequestData = new GetMineChatroomListData();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Header and footer rows report id -1, and ids outside liveList's bounds are
                // ignored, so only real chatroom rows open a detail page.
                if (id < 0 || id >= liveList.size()) {
                    return;
                }
                GetLiveRecommedListData.LiveRecommedListData.LiveListBean bean = liveList.get((int) id);
                Intent intent = new Intent(MineLiveListActivity.this, LiveDetailActivity.class);
                intent.putExtra("liveId", bean.groupId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Resetting totalCount to 0 makes the next successful response clear the old rows
            // before appending new ones.
            loadedCount = 0;
            totalCount = 0;
            if (request != null) {
                request.doGetMore(listRequestData);
            } else {
                onPopupDismissed();
            }
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadedCount = 0;
        totalCount = 0;
        if (request != null) {
            request.doGetMore(listRequestData);
        } else {
            onPopupDismissed();
        }
    }

    private synchronized void onPopupDismissed() {
        request = ApiService.getInstance().getMineChatroomList(listRequestData, new BaseRequest.BaseResponseListener<GetMineChatroomListData.MineChatroomListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorNo, String errorManager, BaseResponse<GetMineChatroomListData.MineChatroomListData> response) {
                if (errorNo == BaseResponse.RESPONSE_CODE_OK) {
                    // totalCount counts successful pages since the last reset, so 0 marks the
                    // first page. For example, after onRefresh the first success clears liveList,
                    // appends rows and sets totalCount to 1; a later success appends and sets it
                    // to 2.
                    if (totalCount == 0) {
                        liveList.clear();
                    }
                    if (response.data != null && response.data.list != null) {
                        ArrayList<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> recommends = new ArrayList<>(Arrays.asList(response.data.list));
                        liveList.addAll(recommends);

                        if (liveList.size() > 0) {

                        }
                        totalCount++;
                        // Code 105 is posted whatever the page size, and also when data or list is
                        // null, so the base handler gets the same code in every success case.
                        Message message = handler.obtainMessage();
                        message.what = 105;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    if (totalCount == 0) {
                        liveList.clear();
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
            // Load-more and showLoading repeat the last request with retry, while refresh paths
            // call doGetMore with listRequestData.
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
        adapter.setItems(liveList);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.setItems(liveList);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.GONE);
        // The empty icon appears only when no rows remain after the list finishes loading.
        if (liveList == null || liveList.size() <= 0) {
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
        adapter.setItems(liveList);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.INVISIBLE);
        // The retry panel is offered only when nothing is listed; with rows present, a failed page
        // leaves them visible and hides the panel.
        if (liveList != null && liveList.size() > 0) {

            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }
}
