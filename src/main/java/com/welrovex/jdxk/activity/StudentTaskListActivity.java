/*
 * Shows a student's tasks for one group as a list of day headers, tasks and review markers, with
 * today's tasks as their own section and paged history after them. onCreate sets up the adapter
 * and request objects and calls onFinish, which fetches today's tasks; when there are none it goes
 * straight to onPopupDismissed, which fetches the next history page, as showLoading and onLoadMore
 * also do. The cancelTasks and hideFooter overrides turn loaded data into adapter rows, carrying
 * lastDate, lastPubTime and hasReviewedTask across pages. A static instance lets markTaskFinished
 * update rows and counts from elsewhere while the page exists.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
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

public class StudentTaskListActivity extends RefreshListPage implements View.OnClickListener {
    private LinearLayout titleLeft;

    private long groupId;
    private EmptyView emptyView;
    private GetStudentTaskListData taskListData;
    private BaseRequest<BaseResponseData> taskRequest;
    private ArrayList<GroupTask> tasks, todayTasks;
    private StudentTaskAdapter adapter;
    private String lastDate;
    private long lastPubTime;
    /**
     * State carried between pages: lastDate is the MM-dd key of the last task placed and
     * lastPubTime its publish time. hasReviewedTask tells whether that day has a reviewed task
     * still owed a review title, and todaySectionAdded keeps the today section from being added
     * more than once.
     */
    private boolean hasReviewedTask, hasTodayTasks, todaySectionAdded;

    private GetStudentTaskListHistoryData historyData;
    private BaseRequest<BaseResponseData> historyRequest;

    /**
     * Opened for a result; this page sets RESULT_OK on back press and whenever a load returns code
     * -1000.
     */
    public static void start(Activity activity, long groupId, int requestCode) {
        Intent intent = new Intent(activity, StudentTaskListActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Set in onCreate and cleared in onDestroy, so markTaskFinished only touches the adapter of a
     * page that still exists.
     */
    private static StudentTaskListActivity instance;

    /**
     * Marks a task as finished wherever it appears in the list. The walk remembers the latest
     * title row seen, which is the header of the section the task sits under. It raises that
     * title's finish count only when the task's status was not already 1, so marking the same task
     * twice counts once. The history page is told as well, whether or not this page exists.
     */
    public static void markTaskFinished(long taskId) {
        if (instance != null) {
            List<Object> list = instance.adapter.getList();
            GetStudentTaskListData.StudentTaskTitle currentTitle = null;
            for (Object object : list) {
                if (object instanceof GroupTask) {
                    GroupTask task = (GroupTask) object;
                    if (task.itemId == taskId) {
                        if (task.status != 1 && currentTitle != null) {
                            currentTitle.taskFinishCount++;
                        }
                        task.status = 1;
                    }
                }
                if (object instanceof GetStudentTaskListData.StudentTaskTitle) {
                    currentTitle = (GetStudentTaskListData.StudentTaskTitle) object;
                }
            }
            instance.adapter.notifyDataSetChanged();
        }
        StudentTaskListHistoryActivity.markFinished(taskId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_student_task_list);

        // Both start at 1. onPopupDismissed copies totalCount into loadedCount and the page
        // number, and each non-empty history page raises totalCount, so the first request asks for
        // page 1 and the next for page 2.
        totalCount = loadedCount = 1;

        titleLeft = (LinearLayout) findViewById(R.id.title_left);

        // Falls back to -1 when no group id was passed.
        groupId = getIntent().getLongExtra("groupId", -1);

        initViews();
        addFooter();

        adapter = new StudentTaskAdapter();
        adapter.setStudentId(groupId);
        listView.setAdapter(adapter);

        taskListData = new GetStudentTaskListData();
        taskListData.groupId = groupId;
        // Both requests use the start of the current day as their reference point.
        taskListData.today = CalendarUtils.getTodayStartMillis();

        historyData = new GetStudentTaskListHistoryData();
        historyData.groupId = groupId;
        historyData.today = CalendarUtils.getTodayStartMillis();

        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(R.id.astl_ll_root));

        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_iv_no_data_icon:
                    case R.id.empty_ll_refresh_layout:
                        onFinish();
                        break;
                }
            }
        });

        titleLeft.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position counts header views, so these are subtracted before the adapter
                // lookup; positions outside the adapter are ignored.
                int index = i - listView.getHeaderViewsCount();
                if (index < 0 || index >= adapter.getCount()) {
                    return;
                }
                Object object = adapter.getItem(index);
                if (object == null || object instanceof GetStudentTaskListData.StudentTaskTitle) {
                    return;
                }
                GroupTask task = (GroupTask) object;
                String state = CalendarUtils.getTaskState(task.curTime, task.pubTime);
                // Title rows, the placeholder row with groupId -1 and tasks whose state is
                // task_unstart do not respond to clicks.
                if (task.groupId == -1 || "task_unstart".equalsIgnoreCase(state)) {
                    return;
                }
                int type = task.itemType;
                final long taskId = task.itemId, itemId = task.itemId;
                // Only item type 0 is handled: a finished task (status 1) opens
                // LoadingCourseActivity directly, and any other status joins the group task first
                // and opens it once the join succeeds.
                switch (type) {
                    case 0:
                        int finished = task.status;
                        long groupTaskId = task.groupTaskId;
                        if (finished == 1) {
                            LoadingCourseActivity.start(StudentTaskListActivity.this, taskId, false);
                        } else {
                            joinGroupTask(groupTaskId, itemId);
                        }
                        break;
                }
            }
        });
        onFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * The item id travels in the success message as a boxed long, which dispatchMessage unboxes
     * under what 1001. A failure carries the server text, or a fallback when that is null or
     * empty, under 1002.
     */
    private void joinGroupTask(long groupTaskId, final long itemId) {
        showToastMessage(getResources().getString(R.string.loading));
        JoinGroupTaskData joinTaskData = new JoinGroupTaskData();
        joinTaskData.groupTaskId = groupTaskId;
        ApiService.getInstance().joinGroupTask(joinTaskData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<BaseResponseData> baseResponse) {
                Message message = handler.obtainMessage();
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    message.obj = itemId;
                    message.what = 1001;
                } else {
                    message.obj = (errorMsg == null || errorMsg.length() <= 0) ? "参加任务失败" : errorMsg;
                    message.what = 1002;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Shows EmptyView state 3 and requests today's tasks, cancelling any earlier request. A
     * non-empty result sets hasTodayTasks and posts 105, which is left to the base class, while an
     * empty result moves straight on to the first history page. Code -1000 sets RESULT_OK and
     * closes the page; other failures post 102 with the error text.
     */
    private void onFinish() {
        emptyView.setState(3);
        if (taskRequest != null) {
            taskRequest.cancelRequest();
        }
        taskRequest = ApiService.getInstance().getStudentTodayTasks(taskListData, new BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<GetStudentTaskListData.GiveStudentTaskListData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    todayTasks = new ArrayList<>(Arrays.asList(response.data.data));
                    if (todayTasks == null || todayTasks.size() <= 0) {
                        hasTodayTasks = false;
                        onPopupDismissed();
                    } else {
                        hasTodayTasks = true;
                        handler.sendEmptyMessage(105);
                    }
                } else if (code == -1000) {
                    setResultOk();
                    finish();
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        message.obj = errorMsg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(taskRequest);
    }

    /**
     * Requests history page number totalCount. A non-empty page raises totalCount before posting
     * 101, so the next call asks for the following page. An empty page posts 105 and leaves the
     * count unchanged, so a repeat call asks for the same page again.
     */
    private void onPopupDismissed() {
        loadedCount = totalCount;
        historyData.pageNo = loadedCount;

        if (historyRequest != null) {
            historyRequest.cancelRequest();
        }
        historyRequest = ApiService.getInstance().getStudentTaskHistory(historyData, new BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<GetStudentTaskListData.GiveStudentTaskListData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    tasks = new ArrayList<>(Arrays.asList(response.data.data));
                    if (tasks == null || tasks.size() <= 0) {
                        handler.sendEmptyMessage(105);
                    } else {
                        totalCount++;
                        handler.sendEmptyMessage(101);
                    }
                } else if (code == -1000) {
                    setResultOk();
                    finish();
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        message.obj = errorMsg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(historyRequest);
    }

    /**
     * Turns the latest history page into rows. A date title opens each new MM-dd day, and when the
     * day before had a reviewed task, a review title (type 1, stamped with that day's last publish
     * time) is placed before the new date title. Because lastDate survives between pages, a day
     * that continues onto the next page gets no second title. Example: tasks on day A (reviewed),
     * day A and day B give title A, task, task, review title, title B, task.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();
        ArrayList<Object> studentTitleList = new ArrayList<>();
        for (int index = 0; index < tasks.size(); index++) {
            GroupTask task = tasks.get(index);
            String dateToString = CalendarUtils.formatTime(task.pubTime, "MM-dd");

            if (TextUtils.isEmpty(lastDate) || !lastDate.equalsIgnoreCase(dateToString)) {
                // close the previous day with a review title if it had reviewed tasks
                if (hasReviewedTask && !TextUtils.isEmpty(lastDate)) {
                    GetStudentTaskListData.StudentTaskTitle studentReviewTitle = new GetStudentTaskListData.StudentTaskTitle();
                    studentReviewTitle.type = 1;
                    studentReviewTitle.timestamp = lastPubTime;
                    studentTitleList.add(studentReviewTitle);
                    hasReviewedTask = false;
                }

                GetStudentTaskListData.StudentTaskTitle studentTitle = new GetStudentTaskListData.StudentTaskTitle();
                studentTitle.dataString = dateToString;
                studentTitleList.add(studentTitle);
            }
            studentTitleList.add(task);

            if (task.isReviewed == 1 && !hasReviewedTask) {
                hasReviewedTask = true;
            }
            lastDate = dateToString;
            lastPubTime = task.pubTime;
        }
        adapter.addItems(studentTitleList);
        emptyView.setState(2);
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        emptyView.setState(4);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        onPopupDismissed();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        onPopupDismissed();
    }

    /**
     * Adds the today section once, if today's tasks loaded, then closes the last history day with
     * a review title when it still owes one. An empty adapter shows EmptyView state 5; otherwise
     * state 2 is shown.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();
        if (hasTodayTasks && !todaySectionAdded) {
            ArrayList<Object> studentTitleList = new ArrayList<>();
            GetStudentTaskListData.StudentTaskTitle studentTitle = new GetStudentTaskListData.StudentTaskTitle();
            studentTitle.dataString = "今天";
            // Counted before the placeholder is appended, so the placeholder never counts toward
            // the total; finished tasks are those with status 1.
            studentTitle.taskCount = todayTasks.size();
            boolean reviewed = false;
            for (int i = 0; i < todayTasks.size(); i++) {
                GroupTask task = todayTasks.get(i);
                if (task.status == 1) {
                    studentTitle.taskFinishCount++;
                }
                if (task.isReviewed == 1 && !reviewed) {
                    reviewed = true;
                }
            }
            // placeholder entry closing today's list; clicks on it are ignored
            GroupTask task = new GroupTask();
            task.groupId = -1;
            todayTasks.add(task);
            studentTitleList.add(studentTitle);
            studentTitleList.addAll(todayTasks);
            if (reviewed) {
                GetStudentTaskListData.StudentTaskTitle studentReviewTitle = new GetStudentTaskListData.StudentTaskTitle();
                studentReviewTitle.type = 1;
                // With the placeholder now last, index size - 2 is the final real task, and
                // inserting at size - 1 puts the review title just before the placeholder.
                // Example: three tasks with one reviewed give title, task, task, task, review
                // title, placeholder.
                studentReviewTitle.timestamp = todayTasks.get(todayTasks.size() - 2).pubTime;
                studentTitleList.add(studentTitleList.size() - 1, studentReviewTitle);
            }
            adapter.addItems(studentTitleList);
            todaySectionAdded = true;
        }
        List<Object> list = adapter.getList();
        if (list != null && list.size() > 0) {
            // The title goes after the final task, and the flag is cleared so it is not added
            // twice.
            if (hasReviewedTask) {
                Object object = list.get(list.size() - 1);
                // When the last row is a title rather than a task, nothing is added and
                // hasReviewedTask stays set.
                if (object instanceof GroupTask) {
                    GetStudentTaskListData.StudentTaskTitle studentReviewTitle = new GetStudentTaskListData.StudentTaskTitle();
                    studentReviewTitle.type = 1;
                    studentReviewTitle.timestamp = ((GroupTask) object).pubTime;
                    adapter.addItem(studentReviewTitle);
                    hasReviewedTask = false;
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
        }
    }

    /**
     * Handles the join results: both dismiss the loading dialog if present, then 1001 opens the
     * joined task and 1002 shows the error text. Other codes are left to the base handling.
     */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 1001:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                long taskId = (Long) msg.obj;
                LoadingCourseActivity.start(StudentTaskListActivity.this, taskId, false);
                break;
            case 1002:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(StudentTaskListActivity.this, (String) msg.obj);
                break;
        }
    }


    private void setResultOk() {
        setResult(Activity.RESULT_OK, new Intent());
    }

    /**
     * RESULT_OK is set before the base back handling, so the caller that used start receives it.
     */
    @Override
    public void onBackPressed() {
        setResultOk();
        super.onBackPressed();
    }

}
