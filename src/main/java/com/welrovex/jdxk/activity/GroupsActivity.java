/*
 * Lists groups in pages of 10 with pull-to-refresh and load-more, and both send the same
 * GetAllGroupsData request through loadGroups. The groups list is created once in initData and
 * shared with the adapter, and GroupsCallback is given this activity. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, redraws the list when a broadcast names a
 * group already in it. onResume redraws the list too. Back navigation reopens MainActivity when
 * the screen was launched with the jump extra.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GroupListAdapter;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetAllGroupsData;

import java.util.ArrayList;

public class GroupsActivity extends BaseListActivity {

    private GroupListAdapter groupsAdapter;
    private LinearLayout refreshLayout;
    private ImageView emptyIcon;
    LinearLayout loadingLayout;
    boolean jump;
    GetAllGroupsData groupsRequest;
    ArrayList<Group> groups;
    private GroupReceiver receiver;

    /**
     * Matches the broadcast's groupId against the loaded groups and only redraws; it fetches
     * nothing. A missing extra gives -1, and the scan stops at the first match.
     */
    private class GroupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.welrovex.jdxk.buynewgroup")) {
                long groupId = intent.getLongExtra("groupId", -1);
                // 列表中有该群组时刷新列表
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).id == groupId) {
                        groupsAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the existing receiver object if there is one, and each call registers it again with a
     * filter for that single action.
     */
    private void registerGroupReceiver() {
        if (receiver == null) {
            receiver = new GroupReceiver();
        }

        //  建立IntentFilter，添加action
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.buynewgroup");
        //  将BroadcastReceiver注册给系统
        registerReceiver(receiver, filter);
    }

    /**
     * Must pair with registerGroupReceiver, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterGroupReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * The footer is a blank View whose height is the index_list_padding dimension, adding space
     * below the last row.
     */
    private void initViews() {
        jump = getIntent().getBooleanExtra("jump", false);
        ((TextView) findViewById(R.id.title_text)).setText("\u5168\u90e8\u7fa4\u7ec4");
        findViewById(R.id.title_left).setOnClickListener(new GroupsTitleBackListener(this));
        setupPullToRefresh();
        setupListView();

        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footerView);

        refreshLayout = (LinearLayout) findViewById(R.id.refresh);
        refreshLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new GroupsRefreshListener(this));
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);

        pullToRefresh.setOnRefreshListener(new GroupsRefreshListener2(this));
        listView.setOnItemClickListener(new GroupsItemClickListener(this));
    }

    /**
     * Must run after initViews because it sets the adapter on listView; the first page is
     * requested immediately.
     */
    private void initData() {
        groups = new ArrayList<>();
        groupsAdapter = new GroupListAdapter(this, groups);
        listView.setAdapter(groupsAdapter);
        groupsRequest = new GetAllGroupsData();
        // The same request object, set to page 1 with a size of 10, is sent by every loadGroups
        // call.
        groupsRequest.pageSize = 10;
        groupsRequest.pageNo = 1;

        loadGroups();
    }

    final void loadGroups() {
        RequestManager.getInstance().sendRequest(groupsRequest, new GroupsCallback(this));
    }

    /**
     * Both placeholders are hidden first. A message with what 102 carries a String in obj, which
     * is shown through showMessage.
     */
    @Override
    public void handleMessage(Message msg) {
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);

        super.handleMessage(msg);
        switch (msg.what) {
            case 102:
                showMessage((String)msg.obj, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDown() {
        super.onPullDown();
        loadGroups();
    }

    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();
        emptyIcon.setVisibility(View.INVISIBLE);
        groupsAdapter.setGroups(groups);
        groupsAdapter.notifyDataSetChanged();
        pullToRefresh.onRefreshComplete();
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The refresh prompt appears only when no groups are held, so an empty result keeps an already
     * filled list in view.
     */
    @Override
    public void onLoadEmpty() {
        super.onLoadEmpty();
        groupsAdapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        if (groups != null && groups.size() > 0) {
            refreshLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {
        super.onLoadFailed();
        groupsAdapter.setGroups(groups);
        groupsAdapter.notifyDataSetChanged();
        pullToRefresh.onRefreshComplete();
        refreshLayout.setVisibility(View.GONE);
        if (groups == null || groups.size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadGroups();
    }

    @Override
    public void onBackPressed() {
        if (jump) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = "\u5168\u90e8\u7fa4\u7ec4";
        pageMode = 1;

        setContentView(R.layout.activity_groups);
        initViews();
        initData();
        registerGroupReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterGroupReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (groupsAdapter != null) {
            groupsAdapter.notifyDataSetChanged();
        }

    }
}
