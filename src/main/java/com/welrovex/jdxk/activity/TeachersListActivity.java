/*
 * Shows a paged list of recommended teachers. onCreate builds the views, then loadTeachers sends
 * one shared DoGetRecommendTeacherData (page size 10, order id 0) through RequestManager.
 * Pull-down and pull-up both reuse that same request object. The base-class load callbacks hand
 * the teachers list back to the adapter, end the pull animation and switch between the empty-state
 * icon and the refresh panel.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TeacherListAdapter;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoGetRecommendTeacherData;

import java.util.ArrayList;

public class TeachersListActivity extends com.welrovex.jdxk.activity.base.BaseListActivity {


    private TeacherListAdapter adapter;
    /**
     * The same list instance is given to the adapter at creation and passed again through setData
     * in every load callback.
     */
    ArrayList<Teacher> teachers;
    LinearLayout loadingView;
    private BaseRequest<BaseResponseData> request;
    private LinearLayout refreshView;
    private ImageView iconView;
    /**
     * One object is reused for every load; initViews fixes pageSize at 10 and orderId at 0.
     */
    DoGetRecommendTeacherData requestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "老师列表页";
        pageType = 1;
        setContentView(R.layout.activity_teacher_list);
        initViews();
        // Must come after initViews, because loadTeachers reads requestData, which initViews
        // creates; called earlier it would pass null.
        loadTeachers();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText("");
        this.findViewById(R.id.title_left).setOnClickListener(new TeachersBackClickListener(this));
        initList();
        initRefresh();
        // Spacer footer whose height is the index_list_padding dimension, leaving blank space
        // below the last row.
        View view = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding));
        view.setLayoutParams(params);
        listView.addFooterView(view);

        refreshView = (LinearLayout) findViewById(R.id.refresh);
        // The refresh panel starts hidden. Only onLoadFailed makes it visible, and only when there
        // is nothing to show.
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new TeachersRefreshClickListener(this));
        iconView = (ImageView) this.findViewById(R.id.icon);

        loadingView = (LinearLayout) findViewById(R.id.loading);
        teachers = new ArrayList<Teacher>();
        adapter = new TeacherListAdapter(this, teachers);

        requestData = new DoGetRecommendTeacherData();
        requestData.pageSize = 10;
        requestData.orderId = 0L;
        pullListView.setOnRefreshListener(new TeachersPullRefreshListener(this));
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new TeacherItemClickListener(this));
    }

    /**
     * Pull-down, pull-up and the first load all come here. Each call replaces the stored request
     * with the new one.
     */
    final synchronized void loadTeachers() {
        RequestManager requestManager = RequestManager.getInstance();
        request = requestManager.getRecommendTeachers(requestData, new TeachersRequestCallback(this));
    }

    @Override
    public void onPullDownRefresh() {
        super.onPullDownRefresh();
        loadTeachers();
    }

    @Override
    public void onPullUpRefresh() {
        super.onPullUpRefresh();
        loadTeachers();
    }

    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();
        // On success the empty icon and refresh panel are hidden whatever the row count.
        iconView.setVisibility(View.INVISIBLE);
        adapter.setData(teachers);
        adapter.notifyDataSetChanged();
        pullListView.onRefreshComplete();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        adapter.setData(teachers);
        adapter.notifyDataSetChanged();
        pullListView.onRefreshComplete();
        // Here the panel is removed from layout (GONE) rather than hidden, and the icon appears
        // only when the list is null or has no rows.
        refreshView.setVisibility(View.GONE);
        if (teachers == null || teachers.size() <= 0) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestMessage(Message msg) {
        // Every request message first clears the loading indicator and the empty icon. Only what
        // 102 is handled further, by showing msg.obj as a string.
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.onRequestMessage(msg);
        switch (msg.what) {
            case 102:
                String message = (String) msg.obj;
                showMessage(message, false);
                break;

        }
    }

    @Override
    public void onLoadFailed() {
        super.onLoadFailed();
        adapter.setData(teachers);
        adapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        // On failure, rows already loaded stay on screen without the panel; the tap-to-refresh
        // panel appears only when there is nothing to display.
        if (teachers != null && teachers.size() > 0) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }
}
