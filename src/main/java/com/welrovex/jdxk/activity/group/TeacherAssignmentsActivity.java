/*
 * Shows one group's tasks in a paged, refreshable list and lets a teacher create or delete them.
 * initData reads the group id from the launching Intent, builds the shared query and starts
 * requestTasks. Later pages, refreshes and retries reuse that one request object through doGetMore
 * or retry, and totalCount doubles as the next page number. Reply callbacks only change the task
 * list and query and then post message codes to the inherited handler. dispatchMessage and the
 * overridden footer methods then update the adapter, the empty state and the refresh view.
 * Deleting goes through a confirmation dialog and a loading dialog, and the reply is handled as
 * code 1003 or 1004.
 */
package com.welrovex.jdxk.activity.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GroupTaskAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteGroupTaskData;
import com.welrovex.jdxk.net.data.GetGroupTasksData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class: TeacherAssignmentsActivity 任务管理
 */
public class TeacherAssignmentsActivity extends RefreshListPage {
    private GroupTaskAdapter taskAdapter;
    /**
     * Created once by requestTasks and reused for every later page, refresh and retry; it stays
     * null until then, which onLoadMore and showLoading check before using it.
     */
    private BaseRequest<BaseResponseData> listRequest;
    /**
     * Shared query whose pageNo is reset by refreshes and advanced by each successful page reply
     * before the next doGetMore sends it.
     */
    private GetGroupTasksData groupTasksQuery;
    private LinearLayout refreshView;
    /**
     * Is -1 when the launching Intent has no groupId extra; the same value goes to the adapter,
     * the query and NewTaskActivity.
     */
    private long groupId;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout loadingView;
    /**
     * Backing list handed to the adapter; page replies append to it, refreshes clear it, and
     * delete replies remove rows from it by task id.
     */
    private ArrayList<GroupTask> tasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "任务列表";
        pendingState = 1;
        setContentView(R.layout.activity_teacher_assignments);
        // Must run before initData, because initData sets the adapter on listView, which is
        // already used here after initViews.
        onPopupDismissed();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskAdapter != null) {
            // Redraws rows on return to this screen so that changes made meanwhile show up.
            taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onPopupDismissed() {
        TextView title = (TextView) this.findViewById(R.id.title_text);
        title.setText("任务");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView create = (TextView) findViewById(R.id.title_right);
        create.setText("新建任务");
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherAssignmentsActivity.this, NewTaskActivity.class);
                intent.putExtra("groupId", groupId);
                // Request code 1001 is matched in onActivityResult to refresh after a successful
                // create.
                startActivityForResult(intent, 1001);
            }
        });

        initViews();
        addFooter();
        View listFooter = new View(this);
        // Blank footer whose height comes from index_list_padding, adding spacing after the last
        // row.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding));
        listFooter.setLayoutParams(lp);
        listView.addFooterView(listFooter);

        refreshView = (LinearLayout) this.findViewById(R.id.refresh);
        // Stays hidden until showFooterFail finds the list empty after a failed load.
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the refresh view restarts at page 1 in the same way as onRefresh, so
                // with totalCount back at 1 the reply clears tasks before adding rows.
                if (listRequest != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadedCount = 1;
                    totalCount = 1;
                    groupTasksQuery.pageNo = 1;
                    listRequest.doGetMore(groupTasksQuery);
                }
            }
        });

        emptyIcon = (ImageView) findViewById(R.id.icon);
        emptyText = (TextView) findViewById(R.id.text);
        emptyText.setVisibility(View.INVISIBLE);
        emptyText.setText("点击右上角按钮新建一个任务试试吧");
        loadingView = (LinearLayout) findViewById(R.id.loading);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id >= 0 && id < tasks.size()) {
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows have positions past the end of tasks, so only real task rows open
                // the delete dialog; returning false leaves long clicks on footers unhandled.
                if (position >= 0 && position < tasks.size()) {
                    final GroupTask task = tasks.get(position);
                    showDeleteDialog(task, position);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds a confirmation dialog from a custom layout: confirming calls deleteTask and then
     * closes the dialog, while cancelling only closes it. The window width is set to the
     * dialog_width dimension through its layout attributes.
     */
    private void showDeleteDialog(final GroupTask task, final int position) {
        View deleteView = LayoutInflater.from(TeacherAssignmentsActivity.this)
                .inflate(R.layout.dialog_delete_group_task, null);
        final AlertDialog dialog = new AlertDialog.Builder(TeacherAssignmentsActivity.this)
                .create();
        dialog.show();
        deleteView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteTask(task, position);
                dialog.dismiss();
            }
        });

        deleteView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(deleteView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float dimension = getResources().getDimension(R.dimen.dialog_width);
        lp.width = (int) dimension;
        window.setAttributes(lp);
    }

    /**
     * Shows the loading dialog through onFinish and then sends the delete. The reply only posts a
     * message: 1003 carries the task and its old position, and 1004 carries the server text, or a
     * default text when msg is null or empty.
     */
    private void deleteTask(final GroupTask task, final int position) {
        TeacherAssignmentsActivity.this.onFinish();
        DeleteGroupTaskData deleteGroupTaskData = new DeleteGroupTaskData();
        deleteGroupTaskData.groupTaskId = task.groupTaskId;
        addRequest(ApiService.getInstance().deleteGroupTask(deleteGroupTaskData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int reason, String msg, BaseResponse<BaseResponseData> response) {
                if (reason == BaseResponse.RESPONSE_CODE_OK) {
                    Message message = handler.obtainMessage();
                    message.what = 1003;
                    message.arg1 = position;
                    message.obj = task;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 1004;
                    if (msg != null && msg.length() > 0) {
                        message.obj = msg;
                    } else {
                        message.obj = "删除任务失败";
                    }
                    handler.sendMessage(message);
                }
            }
        }));
    }

    @Override
    protected void onRefresh() {
        // Setting totalCount back to 1 makes the next successful reply clear tasks before it
        // appends page 1.
        super.onRefresh();
        loadedCount = 1;
        totalCount = 1;
        groupTasksQuery.pageNo = 1;
        listRequest.doGetMore(groupTasksQuery);
    }

    private void initData() {
        groupId = this.getIntent().getLongExtra("groupId", -1);
        tasks = new ArrayList<>();
        taskAdapter = new GroupTaskAdapter(this, tasks, groupId);
        listView.setAdapter(taskAdapter);
        groupTasksQuery = new GetGroupTasksData();
        // Pages hold up to 10 tasks and start at page 1.
        groupTasksQuery.pageSize = 10;
        groupTasksQuery.pageNo = 1;
        groupTasksQuery.groupId = groupId;
        requestTasks();
    }

    private void requestTasks() {
        listRequest = ApiService.getInstance().getGroupTasks(groupTasksQuery,
                new BaseRequest.BaseResponseListener<GetGroupTasksData.GetGroupTasksResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request, int reason, String msg,
                            BaseResponse<GetGroupTasksData.GetGroupTasksResponse> response) {
                        // On a good reply, totalCount 1 means the first page, so the list is
                        // cleared first. For example, a first reply with 10 tasks appends them and
                        // moves totalCount and pageNo to 2, so the next doGetMore asks for page 2.
                        if (reason == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                            if (totalCount == 1) {
                                tasks.clear();
                            }
                            if (response.data.count > 0 && response.data.data != null && response.data.data.length > 0) {
                                totalCount++;
                                groupTasksQuery.pageNo = totalCount;
                                List<GroupTask> rtasks = Arrays.asList(response.data.data);
                                tasks.addAll(rtasks);
                                handler.sendEmptyMessage(101);
                            } else {
                                handler.sendEmptyMessage(105);
                            }
                        } else {
                            // Any failure code or a reply without data posts 102.
                            handler.sendEmptyMessage(102);
                        }
                    }
                });
        addRequest(listRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Sends the current pageNo, which the last successful reply already advanced; if no
        // request exists yet, one is created instead.
        if (listRequest != null) {
            listRequest.doGetMore(groupTasksQuery);
        } else {
            requestTasks();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (listRequest != null) {
            // retry repeats the last request instead of moving on to a new page.
            listRequest.retry();
        } else {
            requestTasks();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Hides the empty state and the refresh view and pushes the current tasks into the
        // adapter.
        emptyIcon.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        taskAdapter.updateTasks(tasks);
        taskAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        taskAdapter.updateTasks(tasks);
        taskAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.GONE);
        // The empty-state icon and hint appear only when loading ends with no tasks at all.
        if (tasks == null || tasks.size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Loading view and empty state are hidden for every message code, including 101 and 105,
        // which this switch leaves to the base class dispatch.
        loadingView.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String) msg.obj, false);
                break;
            case 1003:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A refresh can clear and reload the list before this reply arrives, so the row
                // to remove is found again by the deleted task's id rather than by its old position.
                GroupTask deleted = (GroupTask) msg.obj;
                for (int i = 0; deleted != null && i < tasks.size(); i++) {
                    if (tasks.get(i).groupTaskId == deleted.groupTaskId) {
                        tasks.remove(i);
                        taskAdapter.updateTasks(tasks);
                        taskAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // The success toast appears even when no row matched, because the server has
                // already confirmed the delete.
                ToastHelper.showToast(TeacherAssignmentsActivity.this, "删除任务成功");
                break;
            case 1004:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(TeacherAssignmentsActivity.this, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        taskAdapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        // Rows already on screen stay visible after a failure; the refresh view replaces them only
        // when the list is empty.
        if (tasks != null && tasks.size() > 0) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the inherited loading dialog, centred, with the login_loading text; dispatchMessage
     * dismisses it on 1003 or 1004.
     */
    public void onFinish() {
        loadingDialog.show(getString(R.string.login_loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A create result refreshes only when NewTaskActivity returns success set to true; a 1002
        // result refreshes when a task extra comes back.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            boolean success = data.getBooleanExtra("success", false);
            if (success) {
                onRefresh();
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK
                && data.getSerializableExtra("task") != null) {
            onRefresh();
        }
    }
}
