/*
 * Shows one member's punch history in a group as a paged list under a header of that member's
 * stats, and lets the viewer like, unlike or reject entries. Network callbacks don't touch views:
 * each posts a numbered Message to handler, and dispatchMessage applies the result. Paging is
 * cursor based: requestData.orderId holds the orderId of the last item received, and a refresh
 * resets it and the page counters to zero so the next reply replaces the list. When isSelf is set,
 * a separate one-item request fetches a hash that reveals the share button.
 */
package com.welrovex.jdxk.activity.punch;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ClockHistoryAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.listener.PairListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetMemberPunchListData;
import com.welrovex.jdxk.net.data.PunchLikeData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;

/**
 * 个人在群内全部打卡
 */
public class MemberPunchHistoryActivity extends RefreshListPage implements PairListener {

    /**
     * Backing list shared with adapter; like, unlike and delete results change it in place and
     * then hand it back through setItems.
     */
    private ArrayList<ClockHistoryItem> items;
    private ClockHistoryAdapter adapter;
    private BaseRequest<BaseResponseData> listRequest;
    private LinearLayout refreshView;
    private ImageView iconView;
    private LinearLayout loadingView;

    /**
     * Latest successful page reply; bindSelfInfo reads its selfInfo to fill the header.
     */
    private GetMemberPunchListData.GetMemberPunchListResponse response;

    private View headerView;

    /**
     * Both ids default to -1 when the intent lacks them, and they are copied into every request
     * built here.
     */
    private long groupId;
    private long studentId;
    private boolean isSelf;
    /**
     * Paging request reused for every page; its orderId is the cursor that each reply advances and
     * that a refresh resets to 0.
     */
    private GetMemberPunchListData requestData;
    private ShareDialog shareDialog;
    /**
     * One-item request used only to obtain the share hash; any earlier one is cancelled before a
     * new one is sent.
     */
    private BaseRequest<BaseResponseData> hashRequest;
    /**
     * Read from the intent with default 2 and passed unchanged to the adapter.
     */
    private int type;
    private RoundedImageView avatarView;
    private TextView nameView;
    private TextView recentDayView;
    private TextView sumDayView;
    private ImageView medalView;
    private TextView rankView;
    private TextView rightTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "打卡记录页";
        pendingState = 1;
        setContentView(R.layout.activity_member_punch_history);
        // Must run before requestList, because requestData and the list views are built there.
        initViews8();
        requestList();
        // Only the member's own history asks for the share hash, so for others the share button
        // stays invisible.
        if (isSelf) {
            onPopupDismissed();
        }
    }

    private void onPopupDismissed() {
        if (hashRequest != null) {
            hashRequest.cancelRequest();
        }
        // A separate request object with pageSize 1 leaves the list cursor in the field
        // requestData untouched; only the hash in the reply is used.
        GetMemberPunchListData requestData = new GetMemberPunchListData();
        requestData.groupId = groupId;
        requestData.pageSize = 1;
        requestData.studentId = studentId;
        hashRequest = ApiService.getInstance().getMemberPunchList
                (//
                        requestData, //
                        new BaseRequest.BaseResponseListener<GetMemberPunchListData.GetMemberPunchListResponse>() {
                            @Override
                            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, //
                                                   BaseResponse<GetMemberPunchListData.GetMemberPunchListResponse> result) {
                                // Failures are ignored, which leaves the share button hidden.
                                if (errCode == 0) {
                                    String hash = result.data.hash;
                                    Message msg = handler.obtainMessage();
                                    msg.obj = hash;
                                    msg.what = 1011;
                                    handler.sendMessage(msg);
                                }
                            }
                        });
        addRequest(hashRequest);
    }

    private void initViews8() {
        type = getIntent().getIntExtra("type", 2);
        groupId = getIntent().getLongExtra("groupId", -1);
        studentId = getIntent().getLongExtra("studentId", -1);
        // isSelf defaults to true, so an intent without the extra behaves as the member's own
        // history.
        isSelf = getIntent().getBooleanExtra("isSelf", true);
        rightTitleView = (TextView) findViewById(R.id.title_right);
        rightTitleView.setText("晒今日打卡");
        // Invisible until message 1011 delivers a non-empty hash.
        rightTitleView.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText("");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // listView is used only after initViews and addFooter have run.
        initViews();
        addFooter();

        // An empty footer of index_list_padding height adds spacing below the last row.
        View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(view);

        refreshView = (LinearLayout) findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts from the first page the same way onRefresh does: cursor and counters go
                // to 0 so the next reply clears items, and the spinner stays visible until
                // dispatchMessage hides it.
                requestData.orderId = 0;
                loadedCount = 0;
                totalCount = 0;
                loadingView.setVisibility(View.VISIBLE);
                if (listRequest != null) {
                    listRequest.doGetMore(requestData);
                } else {
                    requestList();
                }

            }
        });

        iconView = (ImageView) findViewById(R.id.icon);

        loadingView = (LinearLayout) findViewById(R.id.loading);

        headerView = View.inflate(this, R.layout.member_punch_header, null);

        avatarView = (RoundedImageView) headerView.findViewById(R.id.mph_riv_avatar);
        nameView = (TextView) headerView.findViewById(R.id.mph_tv_name);
        recentDayView = (TextView) headerView.findViewById(R.id.mph_tv_recent_day);
        sumDayView = (TextView) headerView.findViewById(R.id.mph_tv_sum_day);
        medalView = (ImageView) headerView.findViewById(R.id.mph_iv_medal);
        rankView = (TextView) headerView.findViewById(R.id.mph_tv_rank);

        // The header is added before setAdapter, so it sits above every punch row.
        listView.addHeaderView(headerView);

        items = new ArrayList<>();
        // This activity is passed as the PairListener, so like toggles come back through onToggled
        // and deletions through onItemChanged.
        adapter = new ClockHistoryAdapter(this, items, this, type);
        requestData = new GetMemberPunchListData();
        requestData.groupId = groupId;
        // Ten items per page; orderId 0 asks for the first page.
        requestData.pageSize = 10;
        requestData.orderId = 0;
        requestData.studentId = studentId;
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
        // Zeroing both counters and the cursor makes the next reply count as the first page, so it
        // clears items and rebinds the header.
        loadedCount = 0;
        totalCount = 0;
        requestData.orderId = 0;
        // Reuses the registered request when one exists, otherwise creates and registers it.
        if (listRequest != null) {
            listRequest.doGetMore(requestData);
        } else {
            requestList();
        }
    }

    /**
     * Builds the list request, registers it with addRequest and keeps it in listRequest, so later
     * pages go through doGetMore instead of a new request.
     */
    private synchronized void requestList() {
        listRequest = ApiService.getInstance().getMemberPunchList
                (requestData, new BaseRequest.BaseResponseListener<GetMemberPunchListData.GetMemberPunchListResponse>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<GetMemberPunchListData.GetMemberPunchListResponse> response) {
                        // A reply is applied only if the orderId it was requested with still
                        // equals the current cursor; otherwise it is dropped without any message.
                        if (((GetMemberPunchListData) requestData).orderId == MemberPunchHistoryActivity.this.requestData.orderId) {
                            if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                                MemberPunchHistoryActivity.this.response = response.data;
                                // totalCount counts pages received and loadedCount is its value
                                // before this page. After a refresh both are 0: the first reply
                                // gives loadedCount 0, totalCount 1 and clears items; the second
                                // gives loadedCount 1, totalCount 2 and appends.
                                loadedCount = totalCount;
                                totalCount++;
                                if (loadedCount == 0) {
                                    items.clear();
                                }
                                if (response.data.list != null && response.data.list.length > 0) {
                                    for (ClockHistoryItem item : response.data.list) {
                                        items.add(item);
                                        // The cursor ends on the last item's orderId, which the
                                        // next doGetMore sends to fetch the page after it.
                                        MemberPunchHistoryActivity.this.requestData.orderId = item.orderId;
                                    }
                                    // 101 follows a page with items and 105 an empty or missing
                                    // list; neither code has a case in this class's switch, so
                                    // only super.dispatchMessage acts on them.
                                    handler.sendEmptyMessage(101); // 刷新数据
                                } else {
                                    handler.sendEmptyMessage(105);
                                }
                            } else {
                                // Errors go out as 102 with the server message, which
                                // dispatchMessage shows as a toast.
                                Message msg = handler.obtainMessage();
                                msg.what = 102;
                                msg.obj = errMsg;
                                handler.sendMessage(msg);
                            }
                        }
                    }


                });
        addRequest(listRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        if (listRequest != null) {
            listRequest.doGetMore(requestData);
        } else {
            requestList();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (listRequest != null) {
            // Repeats the existing request through retry, or creates the first one if none was
            // made yet.
            listRequest.retry();
        } else {
            requestList();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Rebinds the header first, then hands the current items to the adapter.
        bindSelfInfo();
        adapter.setItems(items);
    }

    /**
     * 显示自己的头像信息
     */
    private void bindSelfInfo() {
        // Runs only while loadedCount is 0, that is after the first page of a load, and only once
        // a reply with selfInfo exists, so later pages don't rewrite the header.
        if (loadedCount == 0 && response != null && response.selfInfo != null) {
            nameView.setText(response.selfInfo.nickname);
            ((TextView) findViewById(R.id.title_text)).setText(response.selfInfo.nickname);
            // Both counts are shown with a 天 suffix, e.g. 5 becomes 5天.
            recentDayView.setText(response.selfInfo.punchContinuousCount + "天");
            sumDayView.setText(response.selfInfo.punchTotalCount + "天");
            rankView.setText("第" + response.selfInfo.order + "名");
            // Ranks 1, 2 and 3 get gold, silver and bronze medals; any other rank, including 0 or
            // negative, gets the default medal.
            switch (response.selfInfo.order) {
                case 1:
                    medalView.setImageResource(R.drawable.icon_goal_medal);
                    break;
                case 2:
                    medalView.setImageResource(R.drawable.icon_silver_medal);
                    break;
                case 3:
                    medalView.setImageResource(R.drawable.icon_bronze_medal);
                    break;
                default:
                    medalView.setImageResource(R.drawable.icon_default_medal);
            }
            // The avatar is requested at 81dp width; any exception is printed and swallowed so the
            // text already set stays in place.
            try {
                ImageFetcher3.getInstance().fetchImage
                        (//
                                avatarView, //
                                BitmapUtils.addImageWidthParam
                                        (//
                                                response.selfInfo.avatar, //
                                                CommonUtils.dpToPx(81.0F)//
                                        ), //
                                CommonUtils.dpToPx(81.0F), //
                                -1, //
                                false//
                        );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void dispatchMessage(final Message msg) {
        // Every message first hides the loading spinner and icon, before the base class and the
        // cases below run.
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String) msg.obj, false);
                break;
            case 201:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //点赞成功
                long longExtra = (long) (msg.obj);
                // Only the first item with a matching id is updated; an id no longer in the list
                // changes nothing.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == longExtra) {
                        items.get(i).liked = 1;
                        items.get(i).likeCount++;
                        adapter.setItems(items);
                        break;
                    }
                }
                break;
            case 202:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //点赞失败
                ToastHelper.showToast(this, (String) (msg.obj));
                break;
            case 203:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //取消点赞成功
                long longExtra2 = (long) (msg.obj);
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == longExtra2) {
                        items.get(i).liked = 0;
                        items.get(i).likeCount--;
                        // Keeps the count from going negative, e.g. a count of 0 would drop to -1
                        // and is reset to 0.
                        if (items.get(i).likeCount <= 0) {
                            items.get(i).likeCount = 0;
                        }
                        adapter.setItems(items);
                        break;
                    }
                }
                break;
            case 204:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //取消点赞失败
                ToastHelper.showToast(this, (String) (msg.obj));
                break;
            case 205:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //删除打卡成功
                long longExtra3 = (long) (msg.obj);
                // The loop breaks right after remove, so the index shift caused by removal never
                // matters.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == longExtra3) {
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
                //删除打卡失败
                ToastHelper.showToast(this, (String) (msg.obj));
                break;
            case 1011:
                final String msg_obj = (String) msg.obj;
                // A null or empty hash leaves the share button hidden and without a listener.
                if (msg_obj != null && msg_obj.length() > 0) {
                    rightTitleView.setVisibility(View.VISIBLE);
                    rightTitleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareDialog = new ShareDialog(MemberPunchHistoryActivity.this, 11, "http://img3.example/lADOWkcaXcyWzJY_150_150.jpg", "我的今日打卡记录", groupId);
                            // The hash is captured as a final local, so each click shares the hash
                            // from the message that set up this listener.
                            shareDialog.setShareHash(msg_obj);
                            shareDialog.showShare();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
    }

    @Override
    public void onToggled(boolean checked, long resId) {
        // checked means the user turned the like on, so it calls the like API; unchecked calls the
        // cancel API.
        if (checked) {
            //点赞接口
            likePunch(resId);
        } else {
            //取消点赞接口
            unlikePunch(resId);
        }
    }

    /**
     * The position is ignored; the punch is found again by id when the 205 result arrives.
     */
    @Override
    public void onItemChanged(int position, long id) {
        //删除这个打卡
        deletePunch(id);
    }

    //点赞接口
    private void likePunch(final long punchId) {
        // Each action prepares the loading dialog, which every result case in dispatchMessage
        // dismisses.
        showLoadingDialog();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().likePunch
                (data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errCode, String errMsg,
                                           BaseResponse<BaseResponseData> result) {
                        Message message = handler.obtainMessage();
                        if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                            message.what = 201;
                            message.obj = punchId;
                        } else {
                            message.what = 202;
                            // A null or empty server message is replaced by a fixed failure text
                            // so the toast is never blank.
                            errMsg = (errMsg == null || errMsg.length() <= 0) ? "点赞失败" : errMsg;
                            message.obj = errMsg;
                        }
                        handler.sendMessage(message);
                    }
                });
    }

    //取消点赞接口
    private void unlikePunch(final long punchId) {
        showLoadingDialog();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().cancelPunchLike
                (data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errCode, String errMsg,
                                           BaseResponse<BaseResponseData> result) {
                        Message message = handler.obtainMessage();
                        if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                            message.what = 203;
                            message.obj = punchId;
                        } else {
                            message.what = 204;
                            // Same fallback as in likePunch, with the text for a failed unlike.
                            errMsg = (errMsg == null || errMsg.length() <= 0) ? "取消点赞失败" : errMsg;
                            message.obj = errMsg;
                        }
                        handler.sendMessage(message);
                    }
                });
    }

    //删除打卡接口
    private void deletePunch(final long punchId) {
        showLoadingDialog();
        PunchLikeData data = new PunchLikeData();
        data.punchId = punchId;
        ApiService.getInstance().rejectPunch
                (data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errCode, String errMsg,
                                           BaseResponse<BaseResponseData> result) {
                        Message message = handler.obtainMessage();
                        if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                            message.what = 205;
                            message.obj = punchId;
                        } else {
                            message.what = 206;
                            // The delete action calls rejectPunch, and its fallback text speaks of
                            // rejecting the punch.
                            errMsg = (errMsg == null || errMsg.length() <= 0) ? "驳回打卡失败" : errMsg;
                            message.obj = errMsg;
                        }
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Sets the shared loadingDialog's text from R.string.loading and centers it; loadingDialog
     * must already exist, as it is used without a null check.
     */
    public void showLoadingDialog() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
