/*
 * Shows a group's punch records in a paged, refreshable list and lets the user like, unlike or
 * reject single records. onCreate reads the launch extras, builds the views and request data in
 * onPopupDismissed, then starts the first load. Later pages, refreshes and retries reuse the same
 * request, with the paging cursor kept in punchListData.orderId. Every network callback only posts
 * a message to handler, and dispatchMessage applies the result to the shared items list and hands
 * it back to the adapter. The type extra, 2 by default, chooses the title-bar action and whether
 * likes also set teacherLiked.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ClockHistoryAdapter2;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.listener.PairListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupPunchListData;
import com.welrovex.jdxk.net.data.PunchLikeData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;

public class PunchHistoryActivity extends RefreshListPage implements PairListener {
    /**
     * Backing list shared with the adapter: a first page clears it, later pages append to it, and
     * the like, unlike and reject results edit it in place.
     */
    private ArrayList<ClockHistoryItem> items;
    private ClockHistoryAdapter2 adapter;
    /**
     * Created once by loadPunchList; after that, refreshes and load-more call doGetMore on it
     * instead of building a new request.
     */
    private BaseRequest<BaseResponseData> request;
    /**
     * Query for the list: groupId, a page size of 10, and orderId as a paging cursor that is 0 for
     * the first page and otherwise the orderId of the last item received.
     */
    private GetGroupPunchListData punchListData;
    private LinearLayout loadingView;
    private ImageView iconView;
    private LinearLayout refreshView;
    /**
     * Launch extras: groupId and tid default to -1 and type to 2 when missing.
     */
    private long groupId;
    private String groupName;
    private long tid;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "打卡记录页";
        pendingState = 1;
        setContentView(R.layout.activity_punch_history);

        // onPopupDismissed must run first because it reads the extras and creates punchListData,
        // which loadPunchList sends and its callback compares against.
        onPopupDismissed();
        loadPunchList();
    }

    /**
     * Reads the intent extras, wires the title bar and refresh button, adds the list footers, and
     * creates the items list, adapter and request data.
     */
    private void onPopupDismissed() {
        type = getIntent().getIntExtra("type", 2);
        tid = getIntent().getLongExtra("tid", -1);
        groupId = getIntent().getLongExtra("groupId", -1);
        groupName = getIntent().getStringExtra("groupName");
        // Opens ClockContinousTopActivity for this group, passing groupId and groupName.
        findViewById(R.id.layout_continous_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PunchHistoryActivity.this, ClockContinousTopActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                startActivity(intent);
            }
        });
        // Types 0 and 1 get the statistics action in the title bar and every other type gets the
        // link to the user's own records; the click handler below uses the same test.
        if (type == 0 || type == 1) {
            ((TextView) findViewById(R.id.title_right)).setText("打卡统计");
        } else {
            ((TextView) findViewById(R.id.title_right)).setText("我的打卡记录");
        }
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0 || type == 1) {
                    // Only this branch forwards type and tid, which PunchStatisticsActivity copies
                    // into its gift messages as userType and as the team session id.
                    Intent intent = new Intent(PunchHistoryActivity.this, PunchStatisticsActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("type", type);
                    intent.putExtra("tid", tid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PunchHistoryActivity.this, MemberPunchHistoryActivity.class);
                    intent.putExtra("groupId", groupId);
                    startActivity(intent);
                }
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("打卡记录");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initViews();
        // A blank view as tall as index_list_padding is added after this footer, leaving space
        // below the last row.
        addFooter();

        View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(view);

        refreshView = (LinearLayout) findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Resets the cursor and both counters the same way onRefresh does, so the next
                // successful response counts as a first page and clears items.
                punchListData.orderId = 0;
                loadedCount = 0;
                totalCount = 0;
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.doGetMore(punchListData);
                } else {
                    loadPunchList();
                }
            }
        });
        // These views are looked up after the refresh listener is created; the listener reads them
        // only when clicked, and by then they are set.
        iconView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        items = new ArrayList<>();
        // This activity is passed as the adapter's PairListener, the interface behind onToggled
        // and onItemChanged below, and type is passed along too.
        adapter = new ClockHistoryAdapter2(this, items, this, type);
        punchListData = new GetGroupPunchListData();
        punchListData.groupId = groupId;
        // Ten records per request; orderId 0 asks for the first page.
        punchListData.pageSize = 10;
        punchListData.orderId = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id >= 0 && id < items.size()) {
                }
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadedCount = 0;
        totalCount = 0;
        punchListData.orderId = 0;
        if (request != null) {
            request.doGetMore(punchListData);
        } else {
            loadPunchList();
        }
    }

    /**
     * Builds the punch-list request and registers it with addRequest; synchronized on the
     * activity, so two callers cannot build requests at once. The listener turns each response
     * into a handler message: 101 when items arrived, 105 for an empty page, 102 with the error
     * text.
     */
    private synchronized void loadPunchList() {
        request = ApiService.getInstance().getGroupPunchList(punchListData, new BaseRequest.BaseResponseListener<GetGroupPunchListData.GetGroupPunchListResponse>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorCode, String errMsgToast, BaseResponse<GetGroupPunchListData.GetGroupPunchListResponse> respose) {
                // The response is dropped unless the orderId on the request data it carries still
                // equals the current cursor in punchListData.
                if (((GetGroupPunchListData) baseRequestData).orderId != punchListData.orderId) {
                    return;
                }
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // totalCount counts successful pages since the last reset, and loadedCount
                    // keeps its value from before this page, so loadedCount is 0 only on the first
                    // page. After a reset both are 0: the first response gives loadedCount 0 and
                    // totalCount 1, and the second gives 1 and 2.
                    loadedCount = totalCount;
                    totalCount++;
                    // The first page replaces the list; later pages append to it.
                    if (loadedCount == 0) {
                        items.clear();
                    }
                    if (respose.data.list != null && respose.data.list.length > 0) {
                        for (ClockHistoryItem item : respose.data.list) {
                            items.add(item);
                            // Moves the cursor to each item's orderId in turn, so it ends on the
                            // last item: a page whose items have orderId 50, 49 and 48 leaves the
                            // cursor at 48 for the next load.
                            punchListData.orderId = item.orderId;
                        }
                        handler.sendEmptyMessage(101);
                    } else {
                        // An empty or missing list still counts as a successful page above, but it
                        // adds nothing and reports 105.
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    // Errors carry the server's toast text in obj, and dispatchMessage case 102
                    // shows it.
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    message.obj = errMsgToast;
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        if (request != null) {
            request.doGetMore(punchListData);
        } else {
            loadPunchList();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (request != null) {
            request.retry();
        } else {
            loadPunchList();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        adapter.setItems(items);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void dispatchMessage(Message msg) {
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        long punchId;
        switch (msg.what) {
            case 102:
                String errMsg = (String) msg.obj;
                showToast(errMsg, false);
                break;
            case 201:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // obj holds the punch id, boxed from the long that the like callback captured.
                punchId = (Long) msg.obj;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == punchId) {
                        items.get(i).liked = 1;
                        items.get(i).likeCount = items.get(i).likeCount + 1;
                        // Types 0 and 1 also set teacherLiked, which matches the reset in case
                        // 203.
                        if (type == 0 || type == 1)
                            items.get(i).teacherLiked = 1;

                        adapter.setItems(items);
                        break;
                    }
                }
                break;
            // The failure cases 202, 204 and 206 dismiss the dialog and toast the text built in
            // the request callback. That text is never empty, because those callbacks fall back to
            // a fixed message.
            case 202:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            case 203:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                punchId = (Long) msg.obj;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == punchId) {
                        items.get(i).liked = 0;
                        // Teacher-side pages also clear the teacher's own like.
                        if (type == 0 || type == 1)
                            items.get(i).teacherLiked = 0;
                        items.get(i).likeCount = items.get(i).likeCount - 1;
                        // Keeps the count from going below zero: a record showing 0 likes goes to
                        // -1 and back to 0.
                        if (items.get(i).likeCount <= 0)
                            items.get(i).likeCount = 0;

                        adapter.setItems(items);
                        break;
                    }
                }
                break;
            case 204:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            case 205:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                punchId = (Long) msg.obj;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == punchId) {
                        // Removing by index and breaking at once keeps the loop from running on
                        // over the shifted list.
                        items.remove(i);
                        adapter.setItems(items);
                        break;
                    }
                }
                break;
            case 206:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
    }

    @Override
    public void onToggled(boolean toggleOn, long object) {
        if (toggleOn) {
            likePunch(object);
        } else {
            unlikePunch(object);
        }
    }

    @Override
    public void onItemChanged(int index, long object) {
        final long punchId = object;
        deletePunch(punchId);
    }

    /**
     * Shows the loading dialog, then calls rejectPunch with the id. The callback posts 205 with
     * the id, or 206 with the error text, using a fixed message when the server text is null or
     * empty.
     */
    private void deletePunch(final long punchId) {
        onFinish();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().rejectPunch(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData data, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                // Results go through handler, so items and the adapter change only inside
                // dispatchMessage and never in the network callback.
                Message message = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    message.what = 205;
                    message.obj = punchId;
                } else {
                    message.what = 206;
                    message.obj = (errorMessage == null || errorMessage.length() <= 0) ? "驳回打卡失败" : errorMessage;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Works like deletePunch but calls likePunch: 201 carries the id so dispatchMessage can mark
     * the record liked, and 202 carries the error text.
     */
    private void likePunch(final long punchId) {
        onFinish();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().likePunch(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData data, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                Message message = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    message.what = 201;
                    message.obj = punchId;
                } else {
                    message.what = 202;
                    message.obj = (errorMessage == null || errorMessage.length() <= 0) ? "点赞失败" : errorMessage;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Works like deletePunch but calls cancelPunchLike: 203 carries the id so the like is cleared
     * and the count lowered, and 204 carries the error text.
     */
    private void unlikePunch(final long punchId) {
        onFinish();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().cancelPunchLike(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData data, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                Message message = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    message.what = 203;
                    message.obj = punchId;
                } else {
                    message.what = 204;
                    message.obj = (errorMessage == null || errorMessage.length() <= 0) ? "取消点赞失败" : errorMessage;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Shows loadingDialog with the loading text, centred; each of the result cases 201 to 206
     * dismisses it.
     */
    public void onFinish() {
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }
}
