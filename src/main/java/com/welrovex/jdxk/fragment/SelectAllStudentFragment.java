/*
 * Lists a class's members, fetched by groupId page by page, and lets the user toggle each one in
 * selectedMap, a map keyed by userId that comes from the newInstance arguments. Row taps,
 * selectAll and deselectAll change that map, redraw the adapter and call onLoad, which forwards to
 * the hosting activity when it implements LoadListener. requestMembers reuses one BaseRequest: the
 * first call creates it through ApiService, and later calls pass the current memberRequestData to
 * doGetMore. The response callback appends members, advances pageCount and pageNo, and posts
 * MSG_END or MSG_RESET to the base handler. Its footer hooks then hand members to the adapter and
 * switch the refresh and empty views.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GroupMemberAdapter2;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetGroupMembersData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 选择学生—所有学生
 */
public class SelectAllStudentFragment extends BaseLoadListFragment implements LoadListener {
    private long groupId;//班级ID
    /**
     * A member counts as selected only when its userId maps to true; deselecting removes the entry
     * instead of storing false.
     */
    private HashMap<Long, Boolean> selectedMap;

    private ArrayList<GroupMember> members;
    private GroupMemberAdapter2 memberAdapter;
    private GetGroupMembersData memberRequestData;//班级成员列表
    private LinearLayout refreshView;
    private ImageView iconView;
    private LinearLayout loadingView;
    private BaseRequest request;

    @Override
    public String getPageName() {
        return "选择学生_所有学生";
    }

    /**
     * Stores groupId and the selection map in the arguments, which onCreateView reads back.
     */
    public static SelectAllStudentFragment newInstance(long groupId, HashMap<Long, Boolean> selects) {
        SelectAllStudentFragment fragment = new SelectAllStudentFragment();

        Bundle args = new Bundle();
        args.putLong("groupId", groupId);
        args.putSerializable("selects", selects);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groupId = getArguments().getLong("groupId");
        selectedMap = (HashMap<Long, Boolean>) getArguments().getSerializable("selects");
        rootView = inflater.inflate(R.layout.fragment_collect_course, null);
        // initViews must run before requestMembers because it creates memberRequestData and the
        // members list the callback fills.
        initViews();
        requestMembers();
        return rootView;
    }

    /**
     * Redraws the rows from the current selectedMap each time the page is shown.
     */
    @Override
    public void onPageShown() {
        super.onPageShown();
        if(memberAdapter!=null){
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Resetting pageCount and pageNo to 1 makes the callback clear members before adding the first
     * page.
     */
    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        pageCount=1;
        pageIndex=1;
        memberRequestData.pageNo=pageCount;
        requestMembers();
    }


    /*
     *初始化view
     * */
    private void initViews() {
        initView();
        addFooter();
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                requestMembers();
            }
        });
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setVisibility(View.INVISIBLE);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        // Pages hold 12 members and numbering starts at 1.
        members = new ArrayList<>();
        memberAdapter = new GroupMemberAdapter2(getActivity(), members, selectedMap, this);
        memberRequestData = new GetGroupMembersData();
        memberRequestData.groupId = groupId;
        memberRequestData.pageSize = 12;
        memberRequestData.pageNo = 1;
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the position, is used as the index into members, and ids outside
                // the list are ignored.
                if(id<0 || id>=members.size()){
                    return;
                }
                GroupMember member= members.get((int) id);
                // Toggles the member: an entry of true is removed, and anything else (absent or
                // false) is set to true.
                if(selectedMap.get(member.userId)!=null && selectedMap.get(member.userId)){
                    selectedMap.remove(member.userId);
                }else{
                    selectedMap.put(member.userId, true);
                }
                memberAdapter.notifyDataSetChanged();
                onLoad();
            }


        });
    }


    /*
     * 根据班级id请求班级成员信息
     * */
    private void requestMembers() {
        // The first call creates the request with its listener; later calls reuse it through
        // doGetMore with the same memberRequestData.
        if (request != null) {
            request.doGetMore(memberRequestData);
        } else {
            request = ApiService.getInstance().getGroupMembers(memberRequestData, new BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int responseCode, String msg, BaseResponse<GetGroupMembersData.GroupMemberData> response) {
                    // A response is used only if its pageNo equals the current one. Because a
                    // success advances pageNo, a late reply for a page already handled is dropped.
                    if (((GetGroupMembersData) baseRequestData).pageNo==(memberRequestData.pageNo)) {
                        if (responseCode == BaseResponse.RESPONSE_CODE_OK) {
                            // pageCount 1 means a first-page load, so members are cleared. After a
                            // refresh, the reply clears the list, adds the page, and sets
                            // pageCount and pageNo to 2.
                            if (pageCount == 1) {
                                members.clear();
                            }
                            pageCount++;
                            memberRequestData.pageNo = pageCount;
                            ArrayList<GroupMember> newDatas = null;
                            // A null member array leaves newDatas null, which is treated like an
                            // empty page below.
                            if (response.data.data != null) {
                                newDatas = new ArrayList<GroupMember>(Arrays.asList(response.data.data));
                                if (newDatas != null) {
                                    members.addAll(newDatas);
                                }
                            }
                            Message msg2 = handler.obtainMessage();
                            // MSG_END is posted when the page added rows and MSG_RESET when it
                            // added none.
                            if (newDatas != null && newDatas.size() > 0) {
                                msg2.what = MSG_END;
                            } else {
                                msg2.what = MSG_RESET;
                            }
                            handler.sendMessage(msg2);
                        } else {
                            // The server's message travels as obj on MSG_FAIL.
                            Message msg2 = handler.obtainMessage();
                            msg2.what = MSG_FAIL;
                            msg2.obj = msg;
                            handler.sendMessage(msg2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards only when the hosting activity implements LoadListener; otherwise nothing happens.
     */
    @Override
    public void onLoad() {
        if(getActivity() instanceof LoadListener){
            ((LoadListener)getActivity()).onLoad();
        }
    }


    /**
     * Hides the loading view and icon; dispatchMessage calls it after every message.
     */
    public void initHeader() {
        loadingView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);
    }


    /**
     * Both this and cancelTasks run the base behaviour and then request the page currently in
     * memberRequestData again.
     */
    @Override
    public void cancelRequests() {
        super.cancelRequests();
        requestMembers();
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        requestMembers();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        memberAdapter.setMembers(members);
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        memberAdapter.setMembers(members);
        iconView.setVisibility(View.INVISIBLE);
        if (members != null && members.size() > 0) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty view is shown when no members are loaded and hidden otherwise.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();
        memberAdapter.setMembers(members);
        memberAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        if (members == null || members.size() <= 0) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        initHeader();
        // MSG_FAIL gets no handling beyond the base class and initHeader.
        switch (msg.what) {
            case MSG_FAIL:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Returns true only when every loaded member has a true entry; with three members and two
     * selected it returns false, and an empty list returns true.
     */
    public boolean initFooter() {
        for(GroupMember member:members){
            if(selectedMap.get(member.userId)==null || !selectedMap.get(member.userId)){
                return false;
            }
        }
        return true;
    }

    /**
     * Marks only the members loaded so far; members on pages not yet fetched are not added.
     */
    public void selectAll(){
        for(GroupMember member:members){
            selectedMap.put(member.userId, true);
        }
        memberAdapter.notifyDataSetChanged();
        onLoad();
    }

    /**
     * Removes only the loaded members' entries, so selected userIds not in members stay in the
     * map.
     */
    public void deselectAll(){
        for(GroupMember member:members){
            selectedMap.remove(member.userId);
        }
        memberAdapter.notifyDataSetChanged();
        onLoad();
    }

}
