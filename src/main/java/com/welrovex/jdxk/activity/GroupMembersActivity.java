/*
 * Lists a group's members in two sections, one of type 1 and one of type 2, with pull-to-refresh
 * and paging. initViews reads the launch extras, builds the two empty sections and a single
 * request for page 1 with a size of 10, and onCreate then loads the first page. Pull-down and
 * load-more both go through loadMembers. The onLoadSuccess, onLoadEmpty and onLoadFailed overrides
 * each rebind the sections with the current role and choose which placeholder to show. Back
 * navigation reopens MainActivity when the jump extra was set.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GroupMemberGroupAdapter;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;

import java.util.ArrayList;

public class GroupMembersActivity extends BaseRefreshListActivity {

    /**
     * A list section made of a title, a type (1 for the first section and 2 for the second, as set
     * in initViews) and its members, which start as an empty list.
     */
    public static class GroupMemberGroup {
        public String title;
        public int type;
        public ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    }
    /**
     * Not assigned in this class; each load outcome passes it to the adapter.
     */
    int memberRole;
    ArrayList<GroupMemberGroup> groupList;
    private GroupMemberGroupAdapter groupAdapter;
    private LinearLayout refreshLayout;
    private ImageView emptyIcon;
    /**
     * Hidden by handleMessage before the base class handles any message.
     */
    LinearLayout loadingLayout;
    // 判断是否为跳转过来的
    boolean loaded;

    private long groupId;

    GetGroupMembersData membersRequest;
    /**
     * loadMembers cancels it first whenever it is non-null.
     */
    private BaseRequest<BaseResponseData> pendingRequest;
    /**
     * Comes from the type extra, which defaults to 2.
     */
    int type;
    private TextView rightTitleText;
    private boolean jump = false;

    /**
     * Reads the extras, then adds a header inflated against listView and a footer spacer whose
     * height is the index_list_padding dimension. After that it creates the two sections and the
     * request, and finally attaches the adapter.
     */
    private void initViews(){
        loaded = getIntent().getBooleanExtra("jump", false);
        groupId = getIntent().getLongExtra("groupId", -1);
        type = getIntent().getIntExtra("type", 2);
        ((TextView) findViewById(R.id.title_text)).setText("\u7fa4\u7ec4\u6210\u5458");
        findViewById(R.id.title_left).setOnClickListener(new MembersTitleBackListener(this));
        rightTitleText = (TextView) findViewById(R.id.title_right);
        setupPullToRefresh();

        View headerView = LayoutInflater.from(this).inflate(R.layout.item_group_member_list_group, listView, false);
        listView.setHeaderView(headerView);

        setupListView();

        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footerView);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh);
        // INVISIBLE keeps the refresh prompt's layout space while hiding it, until a load outcome
        // decides whether to show it.
        refreshLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new MembersRefreshListener(this));
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);

        groupList = new ArrayList<>();

        GroupMemberGroup manager = new GroupMemberGroup();
        manager.type = 1;
        manager.title = "\u7ba1\u7406\u5458";

        GroupMemberGroup member = new GroupMemberGroup();
        member.type = 2;
        member.title = "\u7fa4\u7ec4\u6210\u5458";

        groupList.add(manager);
        groupList.add(member);

        groupAdapter = new GroupMemberGroupAdapter(this, groupList, listView);
        // The same request object is sent on every load, so any change made to it applies to all
        // later sends.
        membersRequest = new GetGroupMembersData();
        membersRequest.pageSize = 10;
        membersRequest.pageNo = 1;
        membersRequest.groupId = groupId;

        listView.setOnChildClickListener(new MembersChildClickListener(this));

        pullToRefresh.setOnRefreshListener(new MembersRefreshListener2(this));
        listView.setAdapter(groupAdapter);
    }

    /**
     * Synchronized on the activity, so concurrent callers enter one at a time, and any pending
     * request is cancelled before the new one is sent.
     */
    synchronized  final void loadMembers() {
        if (pendingRequest != null) {
            pendingRequest.cancelRequest();
        }

        RequestManager.getInstance().sendRequest(membersRequest, new MembersCallback(this));
    }

    /**
     * Both placeholders are hidden before the base class handles the message. A message with what
     * 102 carries a String in obj, which is shown through showMessage.
     */
    @Override
    public void handleMessage(Message msg) {
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);

        super.handleMessage(msg);

        switch (msg.what) {
            case 102:
                showMessage((String) msg.obj, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDown() {
        super.onPullDown();

        loadMembers();
    }

    /**
     * Rebinds both sections with the current role, ends the pull-to-refresh animation and hides
     * the refresh prompt.
     */
    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();
        emptyIcon.setVisibility(View.INVISIBLE);
        groupAdapter.setMemberRole(memberRole);
        groupAdapter.setGroups(groupList);
        groupAdapter.notifyDataSetChanged();
        pullToRefresh.onRefreshComplete();
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadEmpty() {
        super.onLoadEmpty();
        groupAdapter.setMemberRole(memberRole);
        groupAdapter.setGroups(groupList);
        groupAdapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        // The refresh prompt appears only when there are no members to show.
        if (hasMembers()) {
            refreshLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {
        super.onLoadFailed();
        groupAdapter.setMemberRole(memberRole);
        groupAdapter.setGroups(groupList);
        groupAdapter.notifyDataSetChanged();
        pullToRefresh.onRefreshComplete();
        refreshLayout.setVisibility(View.GONE);
        if (!hasMembers()) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as any section holds at least one member, and false for a null list or
     * when every section is empty. For example, 0 admins and 3 members gives true.
     */
    private boolean hasMembers() {
        if (groupList == null) {
            return false;
        }
        for (GroupMemberGroup group : groupList) {
            if (group.members != null && group.members.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadMembers();
    }

    /**
     * loaded comes from the jump extra; when it is set, MainActivity is started before this screen
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (loaded) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * pageTitle and pageMode are base-class fields set before the layout is inflated. The first
     * load starts as soon as initViews has built the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = "\u7fa4\u7ec4\u6210\u5458\u5217\u8868\u9875";
        pageMode = 1;

        setContentView(R.layout.activity_group_members);
        initViews();

        loadMembers();
    }
}
