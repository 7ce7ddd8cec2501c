/*
 * Lists the user's gift-share records page by page and opens GiveShareDetailActivity for a tapped
 * record, passing its id as "shareId". requestList keeps the paging state in the inherited
 * totalCount and loadedCount, cancels any earlier request, and posts 101 for a non-empty page, 105
 * for an empty one and 102 with an error text on failure. The refresh, load-more and loading hooks
 * all go through requestList. cancelTasks merges the fetched page into the adapter, and hideFooter
 * chooses empty view state 5 or 2 depending on whether the adapter holds any rows.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GiveShareRecordAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.widget.EmptyView;

import java.util.Arrays;
import java.util.List;

public class GiveShareRecordActivity extends RefreshListPage implements View.OnClickListener {
    private LinearLayout titleLeftView;
    private EmptyView emptyView;
    private GiveShareRecordAdapter listAdapter;
    private BaseRequest<BaseResponseData> listRequest;
    private GetGiveShareRecordListData listData;
    private List<GetGiveShareRecordListData.GiveShareRecordListData.DataBean> shareRecords;
    /**
     * True when the pending request is a refresh, which tells cancelTasks to replace the rows
     * rather than append.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_share_record);
        // Paging starts at page 1.
        totalCount = 1;
        loadedCount = 1;
        titleLeftView = (LinearLayout)findViewById(R.id.title_left);
        initViews();
        addFooter();
        listAdapter = new GiveShareRecordAdapter();
        listView.setAdapter(listAdapter);
        listData = new GetGiveShareRecordListData();
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(R.id.agsr_ll_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    // 重新加载
                    case R.id.empty_ll_refresh_layout:
                    case R.id.empty_iv_no_data_icon:
                        emptyView.setState(3);
                        requestList(true);
                        break;

                    default:
                        break;
                }
            }
        });
        titleLeftView.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so those are subtracted; the range check
                // also drops taps on the footer added above.
                int tempPosition = position - listView.getHeaderViewsCount();
                if (tempPosition >= 0 && tempPosition < listAdapter.getCount()) {
                    GetGiveShareRecordListData.GiveShareRecordListData.DataBean item = listAdapter.getItem(tempPosition);
                    Intent intent = new Intent(GiveShareRecordActivity.this, GiveShareDetailActivity.class);
                    intent.putExtra("shareId", item.id);
                    startActivity(intent);
                }
            }
        });
        emptyView.setState(3);
        requestList(true);
    }
    /**
     * A refresh resets to page 1; otherwise the next page is totalCount, which grows by one after
     * each non-empty page. E.g. a refresh requests page 1 and sets totalCount to 2, the next
     * load-more requests page 2, and so on.
     */
    private void requestList(boolean isRefresh){
        refreshing = isRefresh;
        if (isRefresh){
            totalCount = 1;
            loadedCount = 1;
        }else {
            loadedCount = totalCount;
        }
        listData.pageNo = loadedCount;
        if (listRequest != null) {
            listRequest.cancelRequest();
        }
        listRequest = ApiService.getInstance().getGiveShareRecords(listData, new BaseRequest.BaseResponseListener<GetGiveShareRecordListData.GiveShareRecordListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String desc, BaseResponse<GetGiveShareRecordListData.GiveShareRecordListData> baseResponse) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Holds just this page; cancelTasks adds it to the adapter.
                    shareRecords = Arrays.asList(baseResponse.data.data);
                    if (shareRecords != null && shareRecords.size() > 0) {
                        // The count advances only on a non-empty page, so an empty page leaves the
                        // next request on the same page number.
                        totalCount++;
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(105);
                    }

                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (desc != null && desc.length() > 0) {
                        message.obj = desc;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(listRequest);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        if (refreshing) {
            // A refresh drops the old rows before the first page is added.
            listAdapter.clearItems();
        }
        listAdapter.addItems(shareRecords);
        emptyView.setState(2);
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        emptyView.setState(4);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        List<GetGiveShareRecordListData.GiveShareRecordListData.DataBean> data = listAdapter.getList();
        if (data == null || data.size() <= 0) {
            // State 5 when no rows are loaded, state 2 otherwise.
            emptyView.setState(5);
        }else{
            emptyView.setState(2);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestList(false);
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Here showLoading also fetches the next page, as onLoadMore does.
        requestList(false);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        requestList(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
        }
    }
}
