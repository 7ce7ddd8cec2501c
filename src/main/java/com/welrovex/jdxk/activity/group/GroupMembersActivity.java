/*
 * Shows a group's members in an expandable list with two sections, administrators first and
 * ordinary members second, loaded page by page. onCreate reads the intent extras and builds the
 * views and request data in cancelRequests, then createFooter creates and registers the paged
 * request. Each successful page is split by member type into the two sections, and totalCount is
 * advanced as the next page number. The listener then posts msgLoading, msgFinish or msgFail to
 * the inherited handler. showFooterLoading, hideFooter and showFooterFail each push the sections
 * and the server's total count into the adapter, then switch the empty-state icon and the retry
 * bar.
 */
package com.welrovex.jdxk.activity.group;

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
import com.welrovex.jdxk.adapter.GroupMemberListAdapter;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.RefreshExpandableListPage;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupMembersActivity extends RefreshExpandableListPage {
    /**
     * Retry bar; it is shown only when a load fails and neither section holds any members.
     */
    private LinearLayout refreshView;
    /**
     * Empty-state icon; hideFooter shows it when both sections are empty.
     */
    private ImageView iconView;

    /**
     * Spinner made visible by the retry bar and hidden again whenever a handler message is
     * dispatched.
     */
    private LinearLayout loadingView;
    private GroupMemberListAdapter adapter;
    /**
     * Single paged request reused for refresh, load-more and retry; createFooter cancels any old
     * one before replacing it.
     */
    private BaseRequest<BaseResponseData> request;
    private TextView titleRight;
    /**
     * Shared by every doGetMore call; the listener advances its pageNo after each non-empty page.
     */
    private GetGroupMembersData memberRequestData;
    /**
     * Total member count reported by the server with the last page, passed on to the adapter.
     */
    private int totalCount2;
    private long groupId;
    private boolean refreshing = false;
    /**
     * When true, leaving this screen starts MainActivity before finishing.
     */
    private boolean jumpToMain;
    /**
     * Defaults to 2 when the intent has no "type"; it is only forwarded to MemberDetailActivity.
     */
    private int memberType;
    /**
     * Always two entries: index 0 collects every member whose type is not 2, and index 1 collects
     * type 2. The listener and the view callbacks index them directly.
     */
    private ArrayList<MemberSection> sections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群组成员列表页";
        pendingState = 1;
        setContentView(R.layout.activity_group_members);
        // cancelRequests creates memberRequestData, which createFooter then passes to
        // getGroupMembers, so the two calls must run in this order.
        cancelRequests();
        createFooter();
    }

    private void cancelRequests() {
        jumpToMain = getIntent().getBooleanExtra("jump", false);
        groupId = getIntent().getLongExtra("groupId", -1);
        memberType = getIntent().getIntExtra("type", 2);
        ((TextView) findViewById(R.id.title_text)).setText("群组成员");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jumpToMain) {
                    Intent intent = new Intent(GroupMembersActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        titleRight = (TextView) findViewById(R.id.title_right);
        cancelTasks();
        listView.setHeaderView(LayoutInflater.from(this).inflate(R.layout.item_group_member_list_group, listView, false));
        addFooter();
        // Blank spacer footer, index_list_padding tall, keeps the last row clear of the screen
        // bottom.
        View bottomView = new View(this);
        bottomView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(bottomView);
        refreshView = (LinearLayout) findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // The retry bar reloads from page 1; before createFooter has built a request, tapping it
        // does nothing.
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (request != null) {
                    // Setting totalCount to 1 makes the listener clear both sections when the next
                    // page arrives.
                    totalCount = 1;
                    memberRequestData.pageNo = 1;
                    request.doGetMore(memberRequestData);
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });

        iconView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        // Section order matters because the listener fills index 1 with type 2 members and index 0
        // with all others.
        sections = new ArrayList<>();
        MemberSection section1 = new MemberSection();
        section1.type = 1;
        section1.title = "管理员";
        MemberSection section2 = new MemberSection();
        section2.type = 2;
        section2.title = "群组成员";
        sections.add(section1);
        sections.add(section2);

        adapter = new GroupMemberListAdapter(this, sections, listView);

        memberRequestData = new GetGroupMembersData();
        memberRequestData.pageSize = 10;
        memberRequestData.pageNo = 1;
        memberRequestData.groupId = groupId;

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Clicks are ignored unless both positions point into the loaded lists, so no
                // out-of-range get can occur.
                if (groupPosition >= 0 && groupPosition < sections.size()
                        && childPosition >= 0 && sections.get(groupPosition).members.size() > childPosition) {
                    GroupMember item =  sections.get(groupPosition).members.get(childPosition);
                    Intent intent = new Intent(GroupMembersActivity.this, MemberDetailActivity.class);
                    intent.putExtra("memberId", item.id);
                    intent.putExtra("groupMember", item);
                    intent.putExtra("type", memberType);
                    startActivity(intent);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Both counters restart at 1, so page 1 is requested and the listener treats its answer as
        // a fresh list.
        loadedCount = 1;
        totalCount = 1;
        memberRequestData.pageNo = loadedCount;
        request.doGetMore(memberRequestData);
    }

    /**
     * synchronized so two callers cannot interleave cancelling and replacing request.
     */
    private synchronized void createFooter() {
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getGroupMembers(memberRequestData, new BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int what, String errMsg, BaseResponse<GetGroupMembersData.GroupMemberData> response) {
                if (what == BaseResponse.RESPONSE_CODE_OK) {
                    // The first page replaces the previously loaded members
                    if (totalCount == 1) {
                        sections.get(0).members.clear();
                        sections.get(1).members.clear();
                    }
                    // A null data array is handled the same way as an empty page.
                    ArrayList<GroupMember> groupMembers = response.data.data == null
                            ? null : new ArrayList<>(Arrays.asList(response.data.data));
                    if (groupMembers != null && groupMembers.size() > 0) {
                        // For example, after a refresh totalCount is 1; a non-empty page 1 raises
                        // it to 2 and sets pageNo to 2, so the next doGetMore asks for page 2.
                        totalCount++;
                        memberRequestData.pageNo = totalCount;
                        for (GroupMember member : groupMembers) {
                            // Type 2 goes to the second section; any other type value goes to the
                            // first.
                            if (member.type == 2) {
                                sections.get(1).members.add(member);
                            } else {
                                sections.get(0).members.add(member);
                            }
                        }
                        totalCount2 = response.data.count;
                        Message msg = handler.obtainMessage();
                        msg.what = msgLoading;
                        totalCount2 = response.data.count;
                        handler.sendMessage(msg);
                    } else {
                        // An empty page means there is nothing more to load.
                        handler.sendEmptyMessage(msgFinish);
                    }
                } else {
                    // On failure the server's errMsg travels in msg.obj to dispatchMessage, which
                    // shows it in a toast.
                    Message msg = handler.obtainMessage();
                    msg.what = msgFail;
                    msg.obj = errMsg;
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Load-more reuses the request with memberRequestData's current pageNo, or builds the
        // request if it does not exist yet.
        if (request != null) {
            request.doGetMore(memberRequestData);
        } else {
            createFooter();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Retries the last request as it was sent, or builds the first request if none exists.
        if (request != null) {
            request.retry();
        } else {
            createFooter();
        }
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        iconView.setVisibility(View.INVISIBLE);
        // The adapter is refreshed from sections on every page, so the rows shown match what the
        // listener has collected.
        adapter.replaceGroups(sections);
        adapter.setTotalMemberCount(totalCount2);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }
    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.replaceGroups(sections);
        adapter.setTotalMemberCount(totalCount2);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.GONE);
        // The empty icon appears only when both sections are empty, not just one.
        if (sections == null || (sections.get(0).members.size() <= 0 && sections.get(1).members.size() <= 0)) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Both views are hidden before the inherited dispatch runs. Only msgFail adds its own
        // step, a toast showing the error text.
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case msgFail: {
                showToast((String) msg.obj, false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        adapter.replaceGroups(sections);
        adapter.setTotalMemberCount(totalCount2);
        adapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        // With members already listed, a failure keeps the list and hides the retry bar; with
        // nothing loaded, the retry bar is shown instead.
        if (sections != null && (sections.get(0).members.size() > 0 || sections.get(1).members.size() > 0)) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // The back key behaves like the title bar's back button.
        if (jumpToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }
    /**
     * One section row of the expandable list, holding its title, type and the members collected
     * into it.
     */
    public static class MemberSection {
        public String title;
        public int type;
        public ArrayList<GroupMember> members = new ArrayList<>();
    }
}
