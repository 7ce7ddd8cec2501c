/*
 * Shows the user's messages as a paged list that can be refreshed, opens the screen each row
 * points to when it is tapped, and deletes rows in an edit mode. onCreate builds the views and
 * starts the first load. loadMessages creates one list request, and refresh, load-more and retry
 * later reuse that same object. Its listener appends each page and posts codes 101, 102 and 105 to
 * the handler. listParams.orderId is the paging cursor: 0 asks for the first page, and any other
 * value is the id of the last loaded message. Deletes come back from the adapter through
 * onIndexChanged, and a row is removed only after the server returns success, through code 201.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.adapter.CommentListAdapter2;
import com.welrovex.jdxk.bean.KMessage;
import com.welrovex.jdxk.listener.IndexListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteMessageData;
import com.welrovex.jdxk.net.data.GetMessageListData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MessageActivity extends RefreshListPage implements IndexListener {
    /**
     * Backing list for the adapter, which receives this same reference; after each change it is
     * passed again through setMessages and the adapter is notified.
     */
    private ArrayList<KMessage> messages;
    /**
     * Paging parameters: pageSize is fixed at 10 and orderId is the cursor that the response
     * listener moves forward.
     */
    private GetMessageListData listParams;
    private CommentListAdapter2 adapter;
    private LinearLayout loadingView;
    private LinearLayout refreshView;
    private ImageView emptyIcon;

    /**
     * The current list request; once created it is reused through doGetMore or retry, and
     * loadMessages cancels it before replacing it.
     */
    private BaseRequest<BaseResponseData> request;
    /**
     * Read from the "jump" extra; when true, leaving this screen starts MainActivity before
     * finishing.
     */
    private boolean fromJump;
    private boolean editing = false;
    private TextView rightTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "消息列表";
        pendingState = 1;
        setContentView(R.layout.activity_message);
        // Must run before loadMessages, because it creates listParams, messages and adapter, which
        // the request and its listener use.
        onPopupDismissed();
        loadMessages();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Zeroing totalCount makes the next successful response clear the list, and orderId 0 asks
        // for the first page again.
        loadedCount = 0;
        totalCount = 0;
        listParams.orderId = 0;
        if (request != null) {
            request.doGetMore(listParams);
        } else {
            loadMessages();
        }
    }

    /**
     * Builds the title bar, the list with its footers, the retry panel and the paging state;
     * called once from onCreate.
     */
    private void onPopupDismissed() {
        fromJump = getIntent().getBooleanExtra("jump", false);
        ((TextView) findViewById(R.id.title_text)).setText("我的消息");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromJump) {
                    Intent intent = new Intent(MessageActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        rightTitleView = (TextView) findViewById(R.id.title_right);
        rightTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });
        initViews();
        addFooter();
        // Blank spacer whose height comes from index_list_padding; it is added after addFooter, so
        // it sits below the loading footer.
        View topPadding = new View(this);
        topPadding.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.index_list_padding))));
        listView.addFooterView(topPadding);
        refreshView = (LinearLayout) findViewById(R.id.refresh);
        // Hidden until showFooterFail finds the list empty after a failed load.
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The retry tap goes back to the first page and shows the loading view, which
                // dispatchMessage hides when the next result arrives.
                listParams.orderId = 0;
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.doGetMore(listParams);
                } else {
                    loadMessages();
                }
            }
        });
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        messages = new ArrayList<KMessage>();
        // Passing this as the IndexListener routes the adapter's delete taps to onIndexChanged.
        adapter = new CommentListAdapter2(this, messages, this);
        listParams = new GetMessageListData();
        listParams.pageSize = 10;
        listParams.orderId = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id is used as the index into messages; ids outside that range, such as
                // the -1 that footer rows report, are ignored.
                if (id >= 0 && id < messages.size()) {
                    KMessage message = messages.get((int) id);
                    AppLogger.log("????====" + message.type);
                    // messageType 1 logs a "comment" detail event and 2 logs a "push" one; other
                    // values log nothing.
                    if (message.messageType == 1) {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("type", "comment");
                        MobclickAgent.onEvent(MessageActivity.this, "MyInfo_message_detail", data);
                    } else if (message.messageType == 2) {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("type", "push");
                        MobclickAgent.onEvent(MessageActivity.this, "MyInfo_message_detail", data);
                    }
                    // type picks the target screen and target is parsed as a long id; for example
                    // type 2 with target "42" opens AlbumActivity with albumId 42. Type 3 and any
                    // type not listed open nothing, and target must hold a decimal number or
                    // parseLong throws.
                    if (message.type == 1) {
                        Intent intent = new Intent(MessageActivity.this, CourseActivity.class);
                        intent.putExtra("courseId", Long.parseLong(message.target));
                        startActivity(intent);
                    } else if (message.type == 2) {
                        Intent intent = new Intent(MessageActivity.this, AlbumActivity.class);
                        intent.putExtra("albumId", Long.parseLong(message.target));
                        startActivity(intent);
                    } else if (message.type == 3) {
                    } else if (message.type == 4) {
                        Intent intent = new Intent(MessageActivity.this, TeacherActivity.class);
                        intent.putExtra("teacherId", Long.parseLong(message.target));
                        startActivity(intent);
                    } else if (message.type == 5) {
                        Intent intent = new Intent(MessageActivity.this, TopicActivity.class);
                        intent.putExtra("topicId", Long.parseLong(message.target));
                        startActivity(intent);

                    } else if (message.type == 11) {
                        Intent intent = new Intent(MessageActivity.this, GroupActivity.class);
                        intent.putExtra("groupId", Long.parseLong(message.target));
                        startActivity(intent);
                    } else if (message.type == 13) {
                        Intent intent = new Intent(MessageActivity.this, LiveDetailActivity.class);
                        intent.putExtra("liveId", Long.parseLong(message.target));
                        startActivity(intent);
                    } else if (message.type == 14) {
                        Intent intent = new Intent(MessageActivity.this, TryStudyEntrenceActivity.class);
                        intent.putExtra("packageId", Long.parseLong(message.target));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Flips edit mode; the right title text and the adapter's delete mode always change together.
     */
    private void toggleEditMode() {
        if (editing) {
            editing = false;
            rightTitleView.setText("编辑");
            adapter.setDeleteMode(editing);
        } else {
            editing = true;
            rightTitleView.setText("完成");
            adapter.setDeleteMode(editing);
        }
    }

    /**
     * Cancels any earlier request before building a new one, so only the newest listener is
     * active.
     */
    private synchronized void loadMessages() {
        if (request != null) {
            request.cancelRequest();
        }

        request = ApiService.getInstance().getMessageList(listParams,
                new BaseRequest.BaseResponseListener<GetMessageListData.MessageListData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg,
                                           BaseResponse<GetMessageListData.MessageListData> response) {
                        // ignore responses that belong to an outdated request
                        if (((GetMessageListData) requestData).orderId != listParams.orderId) {
                            return;
                        }
                        if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                            // totalCount 0 marks the first page: the old rows are dropped and the
                            // unread count is reported as zero.
                            if (totalCount == 0) {
                                messages.clear();
                                HeartBeatManager.notifyUnreadMessageCount(0);
                            }
                            if (response.data != null && response.data.data != null) {
                                // The response carries an array, which is copied into a list
                                // before it is appended.
                                ArrayList<KMessage> newMessages = new ArrayList<KMessage>(Arrays.asList(response.data.data));
                                messages.addAll(newMessages);
                                if (messages != null && messages.size() > 0) {
                                    // The cursor becomes the id of the last row; if the rows
                                    // loaded so far end with id 81, the next doGetMore sends
                                    // orderId 81.
                                    listParams.orderId = messages.get(messages.size() - 1).id;
                                }
                                totalCount++;
                                Message msg = handler.obtainMessage();
                                // Code 105 is posted for an empty page, and also for a missing
                                // body, while 101 means rows were added.
                                if (newMessages.size() <= 0) {
                                    msg.what = 105;
                                } else {
                                    msg.what = 101;
                                }
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(105);
                            }
                        } else {
                            // On failure during a first load the stale rows are cleared; code 102
                            // carries errorMsg, which dispatchMessage shows as a toast.
                            if (totalCount == 0) {
                                messages.clear();
                            }
                            handler.sendMessage(handler.obtainMessage(102, errorMsg));
                        }
                    }
                });
        addRequest(request);
    }

    /**
     * The row position is captured so the success handler can remove it; the dialog shown by
     * onFinish is dismissed when code 201 or 202 is handled.
     */
    private void deleteMessage(long messageId, final int position) {
        onFinish();
        DeleteMessageData data = new DeleteMessageData();
        data.id = messageId;
        addRequest(ApiService.getInstance().deleteMessage(data,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg,
                                           BaseResponse<BaseResponseData> response) {
                        Message msg = handler.obtainMessage();
                        if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                            msg.what = 201;
                            msg.obj = position;
                        } else {
                            msg.what = 202;
                            // Falls back to a fixed text when the server gives no error message.
                            msg.obj = (errorMsg != null && errorMsg.length() > 0) ? errorMsg : "删除消息失败";
                        }
                        handler.sendMessage(msg);
                    }
                }
        ));
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        if (request != null) {
            request.doGetMore(listParams);
        } else {
            loadMessages();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (request != null) {
            request.retry();
        } else {
            loadMessages();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        emptyIcon.setVisibility(View.INVISIBLE);
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.GONE);
        if (messages == null || messages.size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        loadingView.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String) msg.obj, false);
                break;
            case 201: {
                loadingDialog.dismiss();
                int pos = (Integer) msg.obj;
                // pos is the index from the moment the delete was sent; it is checked again
                // because the list may have been reloaded since then.
                if (pos >= 0 && pos < messages.size()) {
                    messages.remove(pos);
                    adapter.setMessages(messages);
                }
            }
            break;
            case 202: {
                loadingDialog.dismiss();
                ToastHelper.showToast(this, (String) msg.obj);
            }
            break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        if (messages == null || messages.size() <= 0) {
            refreshView.setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onIndexChanged(int pos) {
        if (pos >= 0 && pos < messages.size()) {
            deleteMessage(messages.get(pos).id, pos);
        }
    }

    /**
     * Shows the centered loading dialog with the login_loading text; deleteMessage calls it before
     * sending its request.
     */
    public void onFinish() {
        loadingDialog.setMessage(getString(R.string.login_loading));
        loadingDialog.show(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        if (fromJump) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
