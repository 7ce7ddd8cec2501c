/*
 * Lists study groups of one category in pages of 10, keeps them in a local list shown by
 * GroupListAdapter, and opens GroupActivity for a tapped row. loadGroups drives the paging:
 * pageCount holds the next page to request, a refresh resets it to 1, and each non-empty response
 * appends its groups, advances pageCount and posts MSG_END to the inherited handler. Base-class
 * hooks are overridden to push the list into the adapter, request the next page or retry the
 * current request.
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
import com.welrovex.jdxk.adapter.GroupListAdapter;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAllGroupsData;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupsFragment extends BaseLoadListFragment {
    private GroupListAdapter groupsAdapter;
    /**
     * The backing list shared with groupsAdapter. The first page after a refresh replaces its
     * contents, and later pages append to it.
     */
    private ArrayList<Group> groups;
    private BaseRequest<BaseResponseData> groupsRequest;
    private GetAllGroupsData groupsRequestData;
    private boolean isRefresh;
    /**
     * Set to this in onCreate and cleared in onDestroy. onResume and onPageShown refresh the
     * adapter only while it is set.
     */
    private GroupsFragment instance;
    /**
     * Sent as categoryId on every request; it is 0 when the argument is missing.
     */
    private long category = 0;
    private String categoryName;

    public static GroupsFragment newInstance(Bundle bundle) {
        GroupsFragment groupsFragment = new GroupsFragment();
        groupsFragment.setArguments(bundle);
        return groupsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getLong("category", 0);
            categoryName = bundle.getString("categoryName");
        }
        pageCount = 1;
        pageIndex = 1;
        groupsRequestData = new GetAllGroupsData();
        groupsRequestData.pageSize = 10;
        groups = new ArrayList<Group>();
        groupsAdapter = new GroupListAdapter(getActivity(), groups);
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.fragment_groups, null);
        initView();
        addFooter();
        listView.setAdapter(groupsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the row id rather than the position and checks it against the list bounds.
                // Rows whose id falls outside 0..size-1, such as the footers, do nothing.
                if (l >= 0 && l < groups.size()) {
                    Intent intent = new Intent(getActivity(), GroupActivity.class);
                    intent.putExtra("groupId", groups.get((int) l).id);
                    startActivity(intent);
                }
            }
        });

        // A blank 15 dp spacer, added after addFooter() has run.
        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(15.0F)));
        listView.addFooterView(footerView);

        loadGroups(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (instance != null) {
            groupsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        if (instance != null && groupsAdapter != null) {
            groupsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        loadGroups(true);
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    private void loadGroups(boolean isRefresh) {
        this.isRefresh = isRefresh;
        groupsRequestData.categoryId = category;
        // A refresh restarts at page 1. Otherwise the next page is pageCount, which the last
        // successful response advanced: after pages 1 and 2 have loaded, pageCount is 3 and the
        // request asks for pageNo 3.
        if (isRefresh) {
            pageCount = 1;
            pageIndex = 1;
        } else {
            pageIndex = pageCount;
        }
        groupsRequestData.pageNo = pageIndex;
        // The previous request is cancelled before the field is overwritten, and the new one is
        // registered with the base class through addRequest.
        if (groupsRequest != null) {
            groupsRequest.cancelRequest();
        }
        groupsRequest = ApiService.getInstance().getAllGroups(groupsRequestData, new BaseRequest.BaseResponseListener<GetAllGroupsData.AllGroupsData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String s, BaseResponse<GetAllGroupsData.AllGroupsData> baseResponse) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    List newGroups = Arrays.asList(baseResponse.data.data);
                    if (newGroups != null && newGroups.size() > 0) {
                        // pageCount is still 1 only for the first page after a refresh, so that
                        // response replaces the old groups instead of appending to them.
                        if (pageCount == 1) {
                            groups.clear();
                        }
                        groups.addAll(newGroups);
                        pageCount++;
                        handler.sendEmptyMessage(MSG_END);
                    } else {
                        // An empty page leaves both the list and pageCount unchanged.
                        handler.sendEmptyMessage(MSG_RESET);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_FAIL;
                    // Uses the server message when it is non-empty, otherwise a fixed load-failed
                    // text.
                    if (s != null && s.length() > 0) {
                        message.obj = s;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(groupsRequest);
    }

    public void onGroupChanged(long groupId) {
        // Notifies the adapter only when the changed group is among the loaded groups, and stops
        // at the first match.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id == groupId) {
                groupsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base behavior, requests the next page, with pageNo set to pageCount.
        loadGroups(false);
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // Hands the current groups list to the adapter whenever the base class shows the loading
        // footer.
        groupsAdapter.updateGroups(groups);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // groupsRequest is first set by loadGroups, called from onCreateView, so this depends on
        // the view having been created.
        groupsRequest.retry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public String getPageName() {
        return "全部学习群";
    }
}
