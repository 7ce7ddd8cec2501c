/*
 * Shows a live group's members in a paged expandable list with two sections, administrators and
 * registered members. onCreate reads the extras and builds the sections, adapter and page request
 * data. It then creates one reusable request whose listener appends each page to the sections and
 * advances the page number. The refresh, load-more and retry hooks reissue that request, and the
 * footer-state hooks push the sections and total count into the adapter and toggle the empty icon
 * and refresh tip. Tapping a member opens LiveMemberDetailActivity with the extras it reads.
 */
package com.welrovex.jdxk.activity.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.RefreshExpandableListPage;
import com.welrovex.jdxk.adapter.GroupMemberAdapter;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;

import java.util.ArrayList;
import java.util.Arrays;

public class LiveMembersActivity extends RefreshExpandableListPage {
    /**
     * When true, leaving through the back button or the title bar also starts MainActivity.
     */
    private boolean jumpToMain;
    private long groupId;
    private long tid;
    /**
     * Viewer role from the intent, default 2; it is only passed on to the detail page.
     */
    private int type;
    private TextView rightTitle;
    private GroupMemberAdapter adapter;

    /**
     * Index 0 holds every member whose type is not 2 (administrators) and index 1 holds type-2
     * members; the response handler and the empty checks rely on this order.
     */
    private ArrayList<GroupSection> sections;
    private int memberTotal;   // 总共多少人
    /**
     * Shared paging state: pageNo is reset to 1 on refresh and set to the next page after each
     * non-empty response.
     */
    private GetGroupMembersData listRequestData;
    /**
     * The single list request; createFooter cancels any previous one before replacing it.
     */
    private BaseRequest<BaseResponseData> request;

    private ImageView emptyIcon;

    private boolean loadingFlag = false;

    private LinearLayout loadingLayout;
    private LinearLayout refreshTipLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群组成员列表页";
        pendingState = 1;
        setContentView(R.layout.activity_group_members);
        // Must run before createFooter, which hands listRequestData to the request and would
        // otherwise pass null.
        cancelRequests();
        createFooter();
    }

    /**
     * Reads the extras, binds the title bar, list header and footers, and sets up the sections,
     * adapter, request data and child clicks.
     */
    private void cancelRequests() {
        jumpToMain = getIntent().getBooleanExtra("jump", false);
        groupId = getIntent().getLongExtra("groupId", -1);
        tid = getIntent().getLongExtra("tid", -1);
        type = getIntent().getIntExtra("type", 2);


        ((TextView) findViewById(R.id.title_text)).setText("群组成员");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jumpToMain) {
                    Intent intent = new Intent(LiveMembersActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        rightTitle = (TextView) findViewById(R.id.title_right);
        cancelTasks();
        listView.setHeaderView(LayoutInflater.from(this).inflate(R.layout.item_group_member_list_group, listView, false));
        addFooter();

        // A blank footer of index_list_padding height adds space below the last row.
        View footer = new View(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footer);
        refreshTipLayout = (LinearLayout) findViewById(R.id.refresh);
        refreshTipLayout.setVisibility(View.INVISIBLE);
        // Tapping the refresh tip restarts from page 1 with the existing request and shows the
        // loading layout; it does nothing while no request exists.
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (request != null) {
                    listRequestData.pageNo = 1;
                    request.doGetMore(listRequestData);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);

        sections = new ArrayList<>();
        GroupSection temp = new GroupSection();
        temp.type = 1;
        temp.title = "管理员";
        GroupSection temp2 = new GroupSection();
        temp2.type = 2;
        temp2.title = "已报名成员";
        sections.add(temp);
        sections.add(temp2);
        adapter = new GroupMemberAdapter(this, sections, listView);
        adapter.setViewMode(1);

        listRequestData = new GetGroupMembersData();
        // Pages hold 10 members and loading starts at page 1.
        listRequestData.pageSize = 10;
        listRequestData.pageNo = 1;
        listRequestData.groupId = groupId;

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A position outside the sections or their member lists opens nothing.
                if (groupPosition < 0 || groupPosition >= sections.size() || childPosition < 0
                        || sections.get(groupPosition).members.size() <= childPosition) {
                    return false;
                }
                final GroupMember member = sections.get(groupPosition).members.get(childPosition);
                Intent intent = new Intent(LiveMembersActivity.this, LiveMemberDetailActivity.class);
                intent.putExtra("memberId", member.id);
                // These keys match what LiveMemberDetailActivity reads; sending the member object
                // lets the detail page show it before its own request returns.
                intent.putExtra("groupMember", member);
                intent.putExtra("tid", tid);
                intent.putExtra("type", type);
                intent.putExtra("groupId", groupId);
                intent.putExtra("userId", member.userId);
                startActivity(intent);
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Resetting the counters to 1 makes the next successful response clear both sections before
     * adding page 1.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadedCount = 1;
        totalCount = 1;
        listRequestData.pageNo = 1;
        request.doGetMore(listRequestData);
    }

    /**
     * totalCount doubles as the next page number. For example, after a refresh totalCount is 1;
     * page 1 arrives, both sections are cleared, totalCount becomes 2 and pageNo becomes 2, so the
     * next load-more asks for page 2.
     */
    private synchronized void createFooter() {
        if (request != null) {
            request.cancelRequest();
        }

        request = ApiService.getInstance().getGroupMembers(listRequestData,
                new BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int statusCode,
                                           String exceptionMsg,
                                           BaseResponse<GetGroupMembersData.GroupMemberData>
                                                   baseResponse) {
                        if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                            // The sections are cleared only for the first page's response.
                            if (totalCount == 1) {
                                sections.get(0).members.clear();
                                sections.get(1).members.clear();
                            }

                            ArrayList<GroupMember> temp = null;
                            if (baseResponse.data.data != null) {
                                temp = new ArrayList<>(Arrays.asList(baseResponse.data.data));
                            }
                            // A null or empty page means no more data; it sends msgFinish and
                            // leaves the page number unchanged.
                            if (temp != null && temp.size() > 0) {
                                totalCount += 1;
                                listRequestData.pageNo = totalCount;
                                for (GroupMember member : temp) {
                                    // Type 2 goes to the registered section; any other type,
                                    // including unknown ones, lands in the administrator section.
                                    if (member.type == 2) {
                                        sections.get(1).members.add(member);
                                    } else {
                                        sections.get(0).members.add(member);
                                    }
                                }
                                // count from the response is the total passed to the adapter, not
                                // the number loaded so far.
                                memberTotal = baseResponse.data.count;
                                Message message = handler.obtainMessage();
                                message.what = msgLoading;
                                memberTotal = baseResponse.data.count;
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(msgFinish);
                            }
                        } else {
                            // The server's message is passed along and shown as a toast in
                            // dispatchMessage.
                            Message message = handler.obtainMessage();
                            message.what = msgFail;
                            message.obj = exceptionMsg;
                            handler.sendMessage(message);
                        }
                    }
                });
        addRequest(request);
    }

    /**
     * Fetches the page held in listRequestData with the existing request, creating the request
     * only when none exists.
     */
    @Override
    public void onLoadMore() {
        super.onLoadMore();

        if (request != null) {
            request.doGetMore(listRequestData);
        } else {
            createFooter();
        }
    }

    /**
     * Retries the existing request, or creates one if none exists.
     */
    @Override
    public void showLoading() {
        super.showLoading();

        if (request != null) {
            request.retry();
        } else {
            createFooter();
        }
    }

    /**
     * Pushes the loaded sections and total into the adapter and hides the empty icon and refresh
     * tip.
     */
    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        emptyIcon.setVisibility(View.INVISIBLE);
        adapter.setGroups(sections);
        adapter.setMemberTotal(memberTotal);
        adapter.notifyDataSetChanged();
        refreshTipLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The empty icon appears only when both sections are empty.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();

        adapter.setGroups(sections);
        adapter.setMemberTotal(memberTotal);
        adapter.notifyDataSetChanged();
        refreshTipLayout.setVisibility(View.GONE);
        if (sections == null || (sections.get(0).members.isEmpty() && sections.get(1).members.isEmpty())) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    // 处理消息
    @Override
    public void dispatchMessage(Message msg) {
        // Every message hides the loading layout and empty icon before the base class handles it;
        // msgFail also shows the server message.
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case msgFail: {
                showToast((String) msg.obj, false);
                break;
            }
        }
    }

    /**
     * The refresh tip shows only when nothing has loaded yet, so a failed later page keeps the
     * list without the tip.
     */
    @Override
    public void showFooterFail() {
        super.showFooterFail();

        adapter.setGroups(sections);
        adapter.setMemberTotal(memberTotal);
        adapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);

        if (sections != null && (!sections.get(0).members.isEmpty() || !sections.get(1).members.isEmpty())) {
            refreshTipLayout.setVisibility(View.GONE);
        } else {
            refreshTipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Behaves the same as the title bar's back button.
     */
    @Override
    public void onBackPressed() {
        if (jumpToMain) {
            Intent intent = new Intent(LiveMembersActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * One list group: a title for its header, type 1 for administrators or 2 for registered
     * members, and its members in load order.
     */
    public static class GroupSection {
        public String title;
        public int type;
        public ArrayList<GroupMember> members = new ArrayList<>();

        public GroupSection() {

        }
    }
}
