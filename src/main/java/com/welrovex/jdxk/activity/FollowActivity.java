/*
 * Shows the user's followed teachers as a paged list fetched with ApiService.getFollowedTeachers.
 * onCreate binds the list, then cancelRequests sets the adapter, the load-more and click
 * listeners, and the page size. cancelTasks then builds the single request object that later pages
 * reuse through doGetMore. Each response appends teachers, moves the lastId cursor and signals the
 * handler: 201 refreshes the list, 202 marks the data done, and 203 shows an error and schedules
 * 204, which closes the page a second later.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.TeacherAdapter;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetMyFollowedTeacherData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.list.SlideLoadingListView;
import com.welrovex.jdxk.widget.list.SlideOverscrollListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FollowActivity extends BaseActivity implements MessageCallback {
    private SlideLoadingListView listView;
    private TeacherAdapter adapter;
    private GetMyFollowedTeacherData requestData;
    private BaseRequest<BaseResponseData> request;
    /**
     * loadedPages rises after each successful response while the list holds any teacher;
     * currentPage is the page most recently asked for. onLoadMore compares the two so that only
     * one page request is outstanding at a time.
     */
    private int loadedPages = 0, currentPage = 0;
    private ArrayList<Teacher> teachers;

    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 201:
                // The adapter receives the same teachers list it was built with, which the
                // listener has already extended.
                adapter.replaceTeachers(teachers);
                adapter.notifyDataSetChanged();
                hideLoading();
                break;
            // Sent when a page comes back empty: the list is marked done, so no further loads are
            // offered.
            case 202:
                hideLoading();
                listView.setDataDone();
                adapter.notifyDataSetChanged();
                break;
            case 203:
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    String errorMsg = (String) msg.obj;
                    showToast(errorMsg, false);
                }
                listView.setLoadFail();
                Message message = handler.obtainMessage();
                message.what = 204;
                // After any load error, the page closes 1000 ms later through message 204.
                handler.sendMessageDelayed(message, 1000);
                break;
            case 204:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "关注的老师页";
        pendingState = 1;
        setContentView(R.layout.activity_my_followed);
        findViews();
        cancelRequests();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    private void cancelRequests() {
        CourseDownloader.getInstance().clearCoursePaths();

        listView.setSlideMode(SlideOverscrollListView.SlideMode.NONE);
        teachers = new ArrayList<>();
        adapter = new TeacherAdapter(this, teachers);
        listView.setAdapter(adapter);
        listView.setLoaderListener(new SlideLoadingListView.LoadingListener() {
            @Override
            public void onRetry() {
                // Retries the existing request object instead of building a new one.
                request.retry();
            }

            @Override
            public void onLoadMore() {
                // After the first page, loadedPages is 1 and currentPage is 0, so the load goes
                // ahead and currentPage becomes 1. Further calls are skipped until the response
                // raises loadedPages to 2.
                if (currentPage == loadedPages - 1) {
                    if (request != null) {
                        currentPage = loadedPages;
                        request.doGetMore(requestData);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only ids inside the loaded list open TeacherActivity; the teacher at position is
                // passed as a Serializable extra.
                if (id >= 0 && id < teachers.size()) {
                    Intent intent = new Intent(FollowActivity.this,TeacherActivity.class);
                    intent.putExtra("teacher", (Serializable) teachers.get(position));
                    startActivity(intent);
                }
            }
        });

        requestData = new GetMyFollowedTeacherData();
        // Pages ask for up to 10 teachers. lastId is written onto this same requestData after each
        // response, so doGetMore sends the latest cursor.
        requestData.limit = 10;
        cancelTasks();
    }

    private void cancelTasks() {
        request = ApiService.getInstance().getFollowedTeachers(requestData, new BaseRequest.BaseResponseListener<GetMyFollowedTeacherData.FollowedTeachersData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String obj, BaseResponse<GetMyFollowedTeacherData.FollowedTeachersData> response) {
                if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                    // The array is copied into a list whose size decides between message 202
                    // (empty page) and 201.
                    List<Teacher> list = new ArrayList<>(Arrays.asList(response.data.teachers));
                    teachers.addAll(list);
                    if (teachers.size() > 0) {
                        // The cursor is the orderId of the last teacher held in the whole list,
                        // not only in this page.
                        FollowActivity.this.requestData.lastId = teachers.get(teachers.size() - 1).orderId;
                        loadedPages++;
                    }
                    if (list.size() <= 0) {
                        handler.sendEmptyMessage(202);
                    } else {
                        handler.sendEmptyMessage(201);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 203;
                    if (obj != null && obj.length() > 0) {
                        msg.obj = obj;
                    } else {
                        // Falls back to a generic load-error string when the server sends no text.
                        msg.obj = getResources().getString(R.string.load_course_error);
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        // The request is registered with BaseActivity, and the field keeps it for retry and
        // doGetMore.
        addRequest(request);
    }

    private void findViews() {
        listView = (SlideLoadingListView) findViewById(R.id.listview);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
