/*
 * Lists a group's past tasks page by page, with each day's tasks under an MM-dd date header, and
 * lets the student open a task's course. onFinish requests the page numbered by totalCount through
 * ApiService and cancels any earlier request. Its callback stores the items in taskList and posts
 * a message to the handler, and cancelTasks turns taskList into header and task rows for
 * StudentTaskAdapter. lastDate and pendingTitle carry over between calls, so a day split across
 * pages keeps a single date header. A static reference to the live page lets markFinished mark a
 * task finished in place without reloading.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.StudentTaskAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetStudentTaskListData;
import com.welrovex.jdxk.net.data.GetStudentTaskListHistoryData;
import com.welrovex.jdxk.net.data.JoinGroupTaskData;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.EmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的作业-历史任务列表页
 */
public class StudentTaskListHistoryActivity extends RefreshListPage implements View.OnClickListener {

    private long groupId;
    private StudentTaskAdapter adapter;
    /**
     * Items of the latest successful page, replaced on each response and read by cancelTasks; it
     * stays null until a page arrives.
     */
    private ArrayList<GroupTask> taskList;
    private LinearLayout titleLayout;//标题栏返回图标
    /**
     * MM-dd string of the last task placed. It is kept across pages, so a page that continues the
     * same day adds no second date header.
     */
    private String lastDate;
    private EmptyView emptyView;
    /**
     * Set once a task with isReviewed == 1 is placed in the current date group. The group then
     * gets a type-1 title row after its last task, added by cancelTasks when the date changes or
     * by hideFooter.
     */
    private boolean pendingTitle;
    /**
     * Request body reused for every page; onFinish rewrites pageNo before each call.
     */
    private GetStudentTaskListHistoryData historyData;
    /**
     * The in-flight history request, kept so that a new load can cancel it.
     */
    private BaseRequest<BaseResponseData> request;

    public static void start(Context context, long groupId) {
        Intent intent = new Intent(context, StudentTaskListHistoryActivity.class);
        intent.putExtra("groupId", groupId);
        context.startActivity(intent);
    }


    /**
     * Points at the live page from onCreate to onDestroy so that the static markFinished can reach
     * its adapter; it is null when no page is open.
     */
    private static StudentTaskListHistoryActivity currentInstance;

    /**
     * Walks the adapter rows in order and remembers the latest date header, meaning a title with a
     * non-empty dataString. Each task whose itemId matches gets status 1 and adds one to that
     * header's taskFinishCount. A task before any header changes only its status, and nothing
     * happens when no page is open.
     */
    public static void markFinished(long itemId) {
        if (currentInstance != null) {
            GetStudentTaskListData.StudentTaskTitle dateTitle = null;
            for (Object obj : currentInstance.adapter.getList()) {
                if (obj instanceof GroupTask) {
                    GroupTask task = (GroupTask) obj;
                    if (task.itemId == itemId) {
                        task.status = 1;
                        if (dateTitle != null) {
                            dateTitle.taskFinishCount += 1;
                        }
                    }
                }
                if (obj instanceof GetStudentTaskListData.StudentTaskTitle
                        && !TextUtils.isEmpty(((GetStudentTaskListData.StudentTaskTitle) obj).dataString)) {
                    dateTitle = (GetStudentTaskListData.StudentTaskTitle) obj;
                }
            }
            // Redraws the rows so the new status and count appear.
            currentInstance.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base page sees every message first; only 1001 and 1002, posted by joinTask, are
        // handled here.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 1001:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // msg.obj holds the boxed itemId set in joinTask, so the cast unboxes it back to a
                // long.
                LoadingCourseActivity.start(this, (long) msg.obj, false);
                break;
            case 1002:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        setContentView(R.layout.activity_student_task_history_list);
        // Both page counters start at 1, so the first onFinish asks for page 1.
        totalCount = 1;
        loadedCount = 1;
        titleLayout = (LinearLayout) findViewById(R.id.title_left);
        groupId = getIntent().getLongExtra("groupId", -1);

        initViews();
        addFooter();
        adapter = new StudentTaskAdapter();
        adapter.setStudentId(groupId);
        listView.setAdapter(adapter);


        historyData = new GetStudentTaskListHistoryData();
        historyData.groupId = groupId;
        // today is set once at creation, so every page is requested against the same day start.
        historyData.today = CalendarUtils.getTodayStartMillis();
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(R.id.asthl_ll_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_ll_refresh_layout:
                    case R.id.empty_iv_no_data_icon:
                        // Retry repeats the request for the page numbered by totalCount, which is
                        // the page that failed or came back empty, because only a non-empty page
                        // advances it.
                        emptyView.setState(3);
                        onFinish();
                        break;
                }
            }
        });

        titleLayout.setOnClickListener(this);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Adapter positions exclude list headers, so that offset is removed, and taps
                // outside the adapter's range, such as on the footer, are ignored.
                int curPosition = position - listView.getHeaderViewsCount();
                if (curPosition <  0 || curPosition >= adapter.getCount()) return;
                Object obj = adapter.getItem(curPosition);
                if (obj == null) {
                    return;
                }
                // Title rows do nothing on tap; any other row is treated as a GroupTask.
                if (!(obj instanceof GetStudentTaskListData.StudentTaskTitle)) {
                    GroupTask groupTask = (GroupTask) obj;
                    String state = CalendarUtils.getTaskState(groupTask.curTime, groupTask.pubTime);
                    // Tasks with groupId -1, or tasks that have not started (judged from curTime
                    // against pubTime), do nothing.
                    if (groupTask.groupId == -1 || "task_unstart".equalsIgnoreCase(state)) {
                        return;
                    }
                    int itemType = groupTask.itemType;
                    final long itemId = groupTask.itemId;
                    // Only itemType 0 reacts. A finished task (status 1) opens its course at once;
                    // any other task is joined first, and the course opens only after the join
                    // succeeds.
                    if (itemType == 0) {
                        final long groupTaskId =  groupTask.groupTaskId;
                        if(groupTask.status == 1){
                            LoadingCourseActivity.start(StudentTaskListHistoryActivity.this, itemId,false);
                        } else {
                            joinTask(groupTaskId, itemId);
                        }
                    }
                }
            }
        });
        // Initial load of page 1.
        emptyView.setState(3);
        onFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    private void joinTask(long groupTaskId, final long itemId) {
        showToastMessage(getResources().getString(R.string.loading));
        JoinGroupTaskData data = new JoinGroupTaskData();
        data.groupTaskId = groupTaskId;
        ApiService.getInstance().joinGroupTask(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorMsg, BaseResponse<BaseResponseData> response) {
                // The result goes through handler rather than straight to the views. 1001 carries
                // itemId so the course can open, and 1002 carries the server text or a default
                // message.
                Message msg = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    msg.obj = itemId;
                    msg.what = 1001;
                } else {
                    msg.obj = errorMsg != null && errorMsg.length() > 0 ? errorMsg : "参加任务失败";
                    msg.what = 1002;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void onFinish() {
        // totalCount rises only after a non-empty page. For example, after pages 1 and 2 both
        // return items it is 3, so this call asks for page 3; an empty or failed page leaves it
        // unchanged.
        historyData.pageNo = totalCount;
        loadedCount = totalCount;
        // Cancelling the older request keeps a stale response from overwriting taskList.
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getStudentTaskHistory(historyData, new BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData>() {
            @Override
            public void onResponse(BaseRequestData baseData, int errorCode, String errorMsg, BaseResponse<GetStudentTaskListData.GiveStudentTaskListData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    taskList = new ArrayList<>(Arrays.asList(response.data.data));
                    // A non-empty page advances totalCount and posts 101; an empty one posts 105.
                    if (taskList != null && taskList.size() > 0) {
                        totalCount++;
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(105);
                    }
                } else if (errorCode == -1000) {
                    finish();
                } else {
                    // Other errors post 102 with the server text or a default.
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    /**
     * Both this hook and showLoading run their base handling and then fetch the page numbered by
     * totalCount.
     */
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        onFinish();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        onFinish();
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        ArrayList<Object> newList = new ArrayList<>();
        pendingTitle = false;
        for (int i = 0; i < taskList.size(); i++) {
            GroupTask data = taskList.get(i);
            String data_string = CalendarUtils.formatTime(data.pubTime, "MM-dd");
            if (TextUtils.isEmpty(lastDate) || !lastDate.equalsIgnoreCase(data_string)) {
                if (pendingTitle && !TextUtils.isEmpty(lastDate)) {
                    GetStudentTaskListData.StudentTaskTitle titleData = new GetStudentTaskListData.StudentTaskTitle();
                    titleData.type = 1;
                    // pendingTitle is true only after a task from this batch was placed, so i - 1
                    // is never negative here; the title takes the pubTime of the closing group's
                    // last task.
                    titleData.timestamp = taskList.get(i - 1).pubTime;
                    newList.add(titleData);
                    pendingTitle = false;
                }
                GetStudentTaskListData.StudentTaskTitle titleData = new GetStudentTaskListData.StudentTaskTitle();
                titleData.dataString = data_string;
                newList.add(titleData);
            }
            newList.add(data);

            if (data.isReviewed == 1 && !pendingTitle) {
                pendingTitle = true;
            }
            lastDate = data_string;
        }
        adapter.addItems(newList);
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
        List<Object> list = adapter.getList();
        if (list != null && list.size() > 0) {
            if (pendingTitle) {
                Object obj = list.get(list.size() - 1);
                if (obj instanceof GroupTask) {
                    GetStudentTaskListData.StudentTaskTitle titleData = new GetStudentTaskListData.StudentTaskTitle();
                    titleData.type = 1;
                    titleData.timestamp = ((GroupTask) obj).pubTime;
                    adapter.addItem(titleData);
                    pendingTitle = false;
                }
            }
            emptyView.setState(2);
        } else {
            emptyView.setState(5);
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
        }
    }
}
