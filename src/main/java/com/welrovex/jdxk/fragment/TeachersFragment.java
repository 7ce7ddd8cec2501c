/*
 * Shows a paged, pull-to-refreshable list of teachers for the category given in the arguments.
 * loadTeachers either starts again from page 1 or continues from the orderId of the last loaded
 * teacher. Its response callback adds rows to the shared teachers list and posts MSG_END,
 * MSG_RESET or MSG_FAIL to the base class handler. Tapping a row opens TeacherActivity for that
 * teacher.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TeacherListAdapter;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoGetRecommendTeacherData;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeachersFragment extends BaseLoadListFragment {
    /**
     * Set in onCreate and cleared in onDestroy; onResume and onPageShown refresh the adapter only
     * while it is set.
     */
    private TeachersFragment instance;

    private DoGetRecommendTeacherData requestData;

    private TeacherListAdapter adapter;

    /**
     * 数据
     */
    private ArrayList<Teacher> teachers;
    /**
     * 当前分类ID
     */
    private long categoryId = 0;

    private BaseRequest<BaseResponseData> request;

    private String categoryName;
    /**
     * Records whether the latest loadTeachers call was a fresh load.
     */
    private boolean refreshing;

    public static TeachersFragment newInstance(Bundle bundle) {
        TeachersFragment fragment = new TeachersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryId = bundle.getLong("category", 0);
            categoryName = bundle.getString("categoryName");
        }
        // pageCount is the number of the next page to fetch; both counters start at page 1.
        pageCount = 1;
        pageIndex = 1;
        requestData = new DoGetRecommendTeacherData();
        requestData.pageSize = 10;
        requestData.orderId = 0;
        teachers = new ArrayList<>();
        // The adapter shares the teachers list, so the callback's clear and addAll change what it
        // shows.
        adapter = new TeacherListAdapter(getActivity(), teachers);
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.fragment_teachers, null);
        initView();
        addFooter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose id lies outside teachers are ignored, such as header or footer rows.
                if (id < 0 || id >= teachers.size()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), TeacherActivity.class);
                intent.putExtra("teacherId", teachers.get((int) id).id);
                startActivity(intent);
            }
        });
        View paddingBottom = new View(getActivity());
        // A 15 dp blank footer row at the end of the list.
        paddingBottom.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(15f)));
        listView.addFooterView(paddingBottom);
        loadTeachers(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (instance != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        if (instance != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        loadTeachers(true);
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    private void loadTeachers(boolean fresh) {
        refreshing = fresh;
        requestData.categoryId = categoryId;
        // A fresh load goes back to page 1 with orderId 0. A follow-on load uses the last
        // teacher's orderId as the cursor: after one page of 10, pageCount is 2, so pageIndex
        // becomes 2 and orderId is the tenth teacher's.
        if (fresh) {
            pageCount = 1;
            pageIndex = 1;
            requestData.orderId = 0;
        } else {
            pageIndex = pageCount;
            if (teachers != null && teachers.size() > 0) {
                requestData.orderId = teachers.get(teachers.size() - 1).orderId;
            } else {
                requestData.orderId = 0;
            }
        }

        // Any request still in flight is cancelled before a new one replaces it.
        if (request != null) {
            request.cancelRequest();
        }

        request = ApiService.getInstance().getTeacherList(requestData, new BaseRequest.BaseResponseListener<DoGetRecommendTeacherData.GetRecommendTeacherData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errmsg, BaseResponse<DoGetRecommendTeacherData.GetRecommendTeacherData> rsp) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    List<Teacher> data = Arrays.asList(rsp.data.teacherList);
                    if (data != null && data.size() > 0) {
                        // pageCount is still 1 only for the first page after a fresh load, so only
                        // that page replaces the list; each later page is appended.
                        if (pageCount == 1) {
                            teachers.clear();
                        }
                        teachers.addAll(data);
                        // Only a page that holds rows moves the page counter forward; an empty
                        // page sends MSG_RESET and leaves the counter as it was.
                        pageCount++;
                        handler.sendEmptyMessage(MSG_END);
                    } else {
                        handler.sendEmptyMessage(MSG_RESET);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_FAIL;
                    if (errmsg != null && errmsg.length() > 0) {
                        message.obj = errmsg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });

        addRequest(request);
    }

    @Override
    public String getPageName() {
        return "全部老师";
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base class step, this call loads the next page instead of refreshing.
        loadTeachers(false);
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // Hands the current teachers list to the adapter when the footer shows its loading state.
        adapter.setTeachers(teachers);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // After the base class step, the last request sent is retried.
        request.retry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
