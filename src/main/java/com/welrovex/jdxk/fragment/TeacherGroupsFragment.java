/*
 * Shows one teacher's course groups in a list whose first row is a blank spacer the height of the
 * host screen's full header, and keeps the list's scroll position in step with that header.
 * onCreateView reads teacherId from the arguments, builds the list and sends the groups request
 * through cancelTasks. The response callback fills the shared groups list and posts message 202 or
 * 203, and handleMessage then updates the adapter, the empty view and the toast. List scroll
 * events go out to an external HeaderScrollListener with type 1, while onScrollChanged takes a
 * header offset from outside and moves the list to match it.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.GroupAdapter;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.listener.ScrollListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetTeacherGroupsData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.LoadingListView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 老师详情 课单列表
 */
public class TeacherGroupsFragment extends BaseFragment implements MessageCallback, HeaderScrollListener {
    /**
     * Receives the 202, 203 and 204 messages that the request callback and handleMessage post, and
     * passes them to handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private LoadingListView listView;
    private GroupAdapter adapter;
    /**
     * The same list object is handed to the adapter and filled by the request callback, so it must
     * be cleared and refilled in place and never reassigned.
     */
    private ArrayList<Group> groups;
    private LinearLayout emptyView;
    private long teacherId;
    private View headerView;
    /**
     * Visible height below the status bar and top bar; computed once, on the first canScrollHeader
     * call, while it is still 0.
     */
    private int contentHeight = 0;
    /**
     * Measured list content height, cached by canScrollHeader and measured again only under the
     * conditions listed there.
     */
    private int listHeight;
    private BaseRequest request;
    private HeaderScrollListener scrollListener;
    private Context mContext;
    private View rootView;

    /**
     * 获取老师详情 课单列表实例
     */
    public static TeacherGroupsFragment newInstance(long teacherId) {
        TeacherGroupsFragment fragment = new TeacherGroupsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teacherId", teacherId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 202:
                // 202 means the load finished; the empty view shows whenever groups holds no rows,
                // including a successful response that carried no list.
                listView.setDataDone();
                adapter.setGroups(groups);
                if (groups == null || groups.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case 203:
                // 203 marks the list as failed and re-posts the same error text as 204, so the
                // toast is shown by a separate message.
                listView.setLoadFail();
                Message message = handler.obtainMessage();
                message.what = 204;
                message.obj = msg.obj;
                handler.sendMessage(message);
                break;
            case 204:
                ToastHelper.showToast(mContext, (String) msg.obj);
                break;

        }
    }

    @Override
    public String getPageName() {
        return "教师详情_课单页";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A null context is not stored; the scroll methods fall back to the application context
        // when mContext is still null.
        if (context != null) {
            mContext = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_groups, null);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        Bundle bundle = getArguments();
        teacherId = bundle.getLong("teacherId");
        listView = (LoadingListView) rootView.findViewById(R.id.listview);
        // Created before the adapter so that both refer to the same list.
        groups = new ArrayList<Group>();
        adapter = new GroupAdapter(getActivity(), groups);
        listView.setAdapter(adapter);
        // Blank header row as tall as teacher_max_header_height, so the first group row starts
        // below the external header; canScrollHeader compares listHeight with its height.
        headerView = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.teacher_max_header_height));
        headerView.setLayoutParams(params);
        listView.addHeaderView(headerView);
        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        footerView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is used as an index into groups, so any id outside 0..size-1 is ignored,
                // such as the -1 that header and footer rows report.
                if (id >= groups.size() || id < 0) {
                    return;
                }
                Group group = groups.get((int) id);
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                intent.putExtra("groupId", group.id);
                // The teacher id is passed as a String extra, built by string concatenation.
                intent.putExtra("tId", group.tid + "");
                intent.putExtra("group", group);
                startActivity(intent);
            }
        });
        listView.setmOverScrollListener(new ScrollListener() {
            @Override
            public void onScroll(AbsListView listView, int i, int i1, int totalItem) {
                if (scrollListener != null) {
                    // Passes type 1 to identify this list to the external listener.
                    scrollListener.onScroll(listView, i, i1, totalItem, 1);
                }
            }
        });
        // Despite its name, this call sends the first groups request.
        cancelTasks();
        return rootView;
    }

    /**
     * Sends the request for this teacher's groups, using the teacherId read in onCreateView; every
     * call issues a new request.
     */
    private void cancelTasks() {
        GetTeacherGroupsData data = new GetTeacherGroupsData();
        data.teacherId = teacherId;
        request = ApiService.getInstance().getTeacherGroups(data, new BaseRequest.BaseResponseListener<GetTeacherGroupsData.TeacherGroupsData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errmsg, BaseResponse<GetTeacherGroupsData.TeacherGroupsData> rsp) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    if (rsp.data != null && rsp.data.list != null) {
                        // The old contents are cleared only when the response carries a list; with
                        // no list, 202 is still sent and groups keeps what it held.
                        groups.clear();
                        ArrayList<Group> groupsTmep = new ArrayList<Group>(Arrays.asList(rsp.data.list));
                        groups.addAll(groupsTmep);
                        handler.sendEmptyMessage(202);
                    } else {
                        handler.sendEmptyMessage(202);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 203;
                    if (errmsg != null && errmsg.length() > 0) {
                        message.obj = errmsg;
                    } else {
                        // Falls back to the load_course_error text when the server sends no
                        // message.
                        message.obj = getResources().getString(R.string.load_course_error);
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(request);
    }

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScroll(AbsListView listView, int i, int i1, int i2, int type) {

    }

    @Override
    public void onScrollChanged(int l, int type) {
        if (mContext == null) {
            mContext = MyApplication.getInstance().getApplication();
        }
        int maxHeaderHeight;
        // Both branches read the same dimension, so the type does not change the result.
        if (type == 8) {
            maxHeaderHeight = (int) mContext.getResources().getDimension(R.dimen.teacher_max_header_height);
        } else {
            maxHeaderHeight = (int) mContext.getResources().getDimension(R.dimen.teacher_max_header_height);
        }

        // When canScrollHeader is true, the first group row (position 1, after the spacer) is
        // placed at offset l plus the scroll bar height.
        if (canScrollHeader(l, type, maxHeaderHeight)) {
            // Near the header's collapse point (within 3 px), the list is moved only if its first
            // visible position is at most 3, so a list scrolled further down keeps its place.
            // Suppose max is 200 and header is 150: then l = 50 gives |200 − 200| = 0, which is
            // under 3.
            if (Math.abs(maxHeaderHeight - ((int) mContext.getResources().getDimension(R.dimen.teacher_header_height) + l)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    listView.setSelectionFromTop(1, l + (int) mContext.getResources().getDimension(R.dimen.scroll_bar_height));
                }
            } else {
                listView.setSelectionFromTop(1, l + (int) mContext.getResources().getDimension(R.dimen.scroll_bar_height));
            }
        } else {
            // Otherwise the activity's cancelRequests is called, and the spacer row itself is
            // pinned at offset l.
            if (getActivity() instanceof TeacherActivity) {
                ((TeacherActivity) getActivity()).cancelRequests();
            }
            listView.setSelectionFromTop(0, l);
        }
    }

    /**
     * Decides whether the list is tall enough to follow the header. It returns true when the list
     * plus the scroll bar overflows contentHeight. It returns false when value sits within 3 px of
     * max − header. Otherwise it returns true only if the overflow listHeight + max − content is
     * at least max − value. Example with content 1000, max 200, header 150, bar 40, list 900 and
     * value 150: 940 is not over 1000, and |200−150−150| = 100 is not under 3, but 900 > 800 and
     * 100 ≥ 50, so the result is true.
     */
    private boolean canScrollHeader(int value, int type, int maxHeight) {
        boolean scrollBack = false;
        if (mContext == null) {
            mContext = MyApplication.getInstance().getApplication();
        }
        if (contentHeight == 0) {
            contentHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(getActivity()) - (int) mContext.getResources().getDimension(R.dimen.top_bar_height);
        }
        // The height is measured again while the list is shorter than the screen and can still
        // load more, while it is no taller than the spacer row, or while it is 0.
        if ((listHeight < contentHeight && listView.ismHasMore()) || listHeight <= headerView.getHeight()) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        if (listHeight == 0) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        int headerHeight = (int) mContext.getResources().getDimension(R.dimen.teacher_header_height);
        if (listHeight + (int) mContext.getResources().getDimension(R.dimen.scroll_bar_height) > contentHeight) {
            scrollBack = true;
        } else if (Math.abs(maxHeight - headerHeight - value) < 3) {
            scrollBack = false;
        } else if (listHeight > contentHeight - maxHeight && listHeight + maxHeight - contentHeight >= maxHeight - value) {
            scrollBack = true;
        }
        return scrollBack;
    }

    /**
     * Redraws the whole list, but only when a group with this id is in groups; the id is used only
     * for that check.
     */
    public void refreshGroup(long id) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id == id) {
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Sends a fresh groups request by calling cancelTasks.
     */
    public void cancelRequests() {
        cancelTasks();
    }
}
