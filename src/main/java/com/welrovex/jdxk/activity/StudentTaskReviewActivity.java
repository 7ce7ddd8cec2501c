/*
 * Lists, for the group and timestamp passed in, the student's own tasks and the excellent tasks,
 * each under its own title row. onFinish fetches everything in one ApiService request and cancels
 * any earlier one. Its callback stores the result in reviewResult and then posts 105 or an error
 * message to the handler. hideFooter turns reviewResult into rows for StudentTaskReviewAdapter.
 * There is no paging, so each load reads the whole result.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.StudentTaskReviewAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetStudentTaskReviewData;
import com.welrovex.jdxk.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的作业 - 作业榜
 */
public class StudentTaskReviewActivity extends RefreshListPage implements View.OnClickListener {

    private long groupId;
    private long timestamp;
    private StudentTaskReviewAdapter adapter;
    private LinearLayout titleLayout;//标题栏返回图标
    private EmptyView emptyView;
    /**
     * Latest successful response, read by hideFooter; it is null until one arrives.
     */
    private GetStudentTaskReviewData.GiveStudentTaskReviewData reviewResult;
    private GetStudentTaskReviewData reviewData;
    /**
     * In-flight request, cancelled when a new load starts.
     */
    private BaseRequest<BaseResponseData> request;

    public static void start(Context context, long groupId, long timestamp) {
        Intent intent = new Intent(context, StudentTaskReviewActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("timestamp", timestamp);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_task_review);

        titleLayout = (LinearLayout) findViewById(R.id.title_left);

        Intent intent = getIntent();
        // Both extras fall back to -1 when absent and are sent as they are in reviewData.
        groupId = intent.getLongExtra("groupId", -1);
        timestamp = intent.getLongExtra("timestamp", -1);

        initViews();
        addFooter();
        adapter = new StudentTaskReviewAdapter();
        listView.setAdapter(adapter);

        reviewData = new GetStudentTaskReviewData();
        reviewData.groupId = groupId;
        reviewData.timestamp = timestamp;

        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(R.id.astl_ll_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_ll_refresh_layout:
                    case R.id.empty_iv_no_data_icon:
                        // Retry repeats the whole request.
                        onFinish();
                        break;
                }
            }
        });

        titleLayout.setOnClickListener(this);
        // Initial load.
        onFinish();
    }

    /**
     * Every load first puts emptyView in state 3 and drops any previous request, so only the
     * newest response fills reviewResult.
     */
    private void onFinish() {
        emptyView.setState(3);
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getStudentTaskReview(reviewData, new BaseRequest.BaseResponseListener<GetStudentTaskReviewData.GiveStudentTaskReviewData>() {
            @Override
            public void onResponse(BaseRequestData baseData, int errorCode, String errorMsg, BaseResponse<GetStudentTaskReviewData.GiveStudentTaskReviewData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Only the result is stored here, and 105 is posted even when both arrays are
                    // empty; the rows are built later in hideFooter.
                    reviewResult = response.data;
                    handler.sendEmptyMessage(105);
                } else if (errorCode == -1000) {
                    finish();
                } else {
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

    @Override
    public void cancelTasks() {
        super.cancelTasks();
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
        if (reviewResult != null) {
            ArrayList<Object> newList = new ArrayList<>();
            if (reviewResult.myTask != null && reviewResult.myTask.length > 0) {
                GetStudentTaskReviewData.StudentReviewTitle title = new GetStudentTaskReviewData.StudentReviewTitle();
                title.dataString = "- 我的作业榜 -";
                newList.add(title);
                for (int i = 0; i < reviewResult.myTask.length; i++) {
                    newList.add(reviewResult.myTask[i]);
                }
            }
            if (reviewResult.excellentTask != null && reviewResult.excellentTask.length > 0) {
                GetStudentTaskReviewData.StudentReviewTitle title = new GetStudentTaskReviewData.StudentReviewTitle();
                title.dataString = "- 优秀作业榜 -";
                newList.add(title);
                for (int i = 0; i < reviewResult.excellentTask.length; i++) {
                    newList.add(reviewResult.excellentTask[i]);
                }
            }
            adapter.addItems(newList);
        }
        List<Object> list = adapter.getList();
        if (list != null && list.size() > 0) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaManager.getInstance().stop();
    }
}
