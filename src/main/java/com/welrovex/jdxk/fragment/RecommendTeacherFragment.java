/*
 * Shows recommended teachers as an expandable list of up to two groups, fetched through ApiService
 * using a request object that initFooter builds from the interests stored under "last_login".
 * onCreateView builds every view through initFooter and then either starts requestTeachers or
 * restores groups, page counters and hasMore from the saved bundle. requestTeachers keeps one live
 * request in teacherRequest, and its callback fills teacherGroups and posts a message to the base
 * class handler. The footer hooks (showFooterLoading, showFooterFailed, hideFooter) then hand
 * teacherGroups to the adapter and switch the refresh, icon and empty views. teacherGroups is
 * shared by the adapter, the child click listener and the response callback.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TeacherExpandableAdapter;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TeachersActivity;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.bean.TeacherGroup;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadExpandableListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoGetRecommendTeacherData;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.EmptyView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RecommendTeacherFragment extends BaseLoadExpandableListFragment {
    private TeacherExpandableAdapter teacherGroupAdapter;
    private ArrayList<TeacherGroup> teacherGroups;

    private DoGetRecommendTeacherData requestData;

    private LinearLayout refreshView;
    private ImageView iconView;
    private LinearLayout loadingView;
    private EmptyView emptyView;
    private BaseRequest teacherRequest;
    /**
     * Static, so one value is shared by every instance of this fragment and survives its
     * recreation; it is written on each response before the orderId check and read only by
     * showFooterFailed to pick the empty-view state.
     */
    private static int lastResponseCode = 0; //表明上一次返回的responseCode

    @Override
    public String getPageName() {
        return "发现_教师页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recommend_teacher, null);
        initFooter();
        // A network load starts unless the bundle holds a serializable under "albums"; only in
        // that case is the saved "groups" list restored instead.
        if (savedInstanceState == null || savedInstanceState.getSerializable("albums") == null) {
            requestTeachers();
        } else {
            if (teacherRequest != null) {
                teacherRequest.cancelRequest();
            }
            // Any exception during restore, such as a ClassCastException from the unchecked cast,
            // is printed and swallowed, leaving whatever state had been set up to that point.
            try {
                teacherGroups = (ArrayList<TeacherGroup>) savedInstanceState.getSerializable("groups");
                if (teacherGroups == null) {
                    teacherGroups = new ArrayList<TeacherGroup>();
                }

                teacherGroupAdapter.setGroups(teacherGroups);
                teacherGroupAdapter.notifyDataSetChanged();

                pageIndex = savedInstanceState.getInt("curPage");
                // pageCount is kept one ahead of the restored page index; a saved curPage of 2
                // gives pageCount 3.
                pageCount = pageIndex + 1;
                cancelTasks();
                hasMore = savedInstanceState.getBoolean("hasMore");
                if(!hasMore){
                    hideFooter();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }


    /**
     * Must run before any request, because requestTeachers reads requestData and the callbacks and
     * footer hooks use teacherGroups, the adapter and the views created here.
     */
    private void initFooter() {
        requestData = new DoGetRecommendTeacherData();
        requestData.pageSize = 10;
        // The stored value is parsed as a JSON array; a missing or malformed value throws inside
        // the try and leaves interest unset. ["math","art"] becomes "math | art".
        String interest = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try {
            JSONArray jsonArray = new JSONArray(interest);
            if (jsonArray != null && jsonArray.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (i > 0) {
                        sb.append(" | ");
                    }
                    sb.append(jsonArray.getString(i));
                }
                requestData.interest = sb.toString();
            }
        } catch (Exception e) {
        }

        teacherGroups = new ArrayList<TeacherGroup>();
        // initView is called before listView is first used below.
        initView();
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_expand_teacher_group, listView, false);
        listView.setHeaderView(headerView);

        // The first footer opens TeachersActivity when tapped; it and the spacer footer below both
        // take their height from course_expand_height.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_recommend_teacher_list, null);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.
                MATCH_PARENT, (int) getResources().getDimension(R.dimen.course_expand_height));
        footerView.setLayoutParams(layoutParams);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TeachersActivity.class);
                startActivity(intent);
            }
        });
        listView.addFooterView(footerView);
        addFooter();

        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // A tap shows the loading view and resets orderId to 0, so the response replaces
        // teacherGroups instead of appending. It then rebuilds interest with "-" separators, so
        // ["math","art"] becomes "math-art", and refetches.
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                requestData.orderId = 0;
                String interest = SharedPrefs.getInstance().getString("last_login", "interesting", "");
                try {
                    JSONArray jsonArray = new JSONArray(interest);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            if (i > 0) {
                                sb.append("-");
                            }
                            sb.append(jsonArray.getString(i));
                        }
                        requestData.interest = sb.toString();
                    }
                } catch (Exception e) {
                }
                requestTeachers();
            }
        });
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setVisibility(View.INVISIBLE);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        View spaceView = new View(getActivity());
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.
                MATCH_PARENT, (int) getResources().getDimension(R.dimen.course_expand_height));;
        spaceView.setLayoutParams(layoutParams);
        listView.addFooterView(spaceView);

        teacherGroupAdapter = new TeacherExpandableAdapter(getActivity(), teacherGroups, listView);
        listView.setAdapter(teacherGroupAdapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Ignores taps whose group index falls outside teacherGroups.
                if (groupPosition >= 0 && groupPosition <= teacherGroups.size() - 1) {
                    HashMap<String, String> extras = new HashMap<String, String>();
                    // The analytics tab is "featured" only when there is more than one group and
                    // the tapped group is not the first. With a recommended group and a popular
                    // group, a tap in the second gives "featured" and a tap in the first gives
                    // "NOT".
                    if (teacherGroups.size() > 1 && groupPosition > 0) {
                        extras.put("tab", "featured");
                    } else {
                        extras.put("tab", "NOT");
                    }
                    MobclickAgent.onEvent(getActivity(), "Home_teacher", extras);
                    TeacherGroup group = teacherGroups.get(groupPosition);
                    // The child index is checked against the group's list before TeacherActivity
                    // is started with both the Teacher object and its id.
                    if (group != null && group.teachers != null && childPosition < group.teachers.size()) {
                        final Teacher teacher = group.teachers.get(childPosition);
                        Intent intent = new Intent(getActivity(), TeacherActivity.class);
                        intent.putExtra("teacher", teacher);
                        intent.putExtra("teacherId", teacher.id);
                        startActivity(intent);
                    }
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        emptyView = new EmptyView(getContext());
        emptyView.attachTo(rootView.findViewById(R.id.fl_recommend_teacher_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                // The refresh button retries the fetch; the settings button opens the Wi-Fi
                // settings screen, and any exception from starting it is printed.
                switch (view.getId()) {
                    case R.id.empty_bt_refresh:
                        requestTeachers();
                        break;
                    case R.id.empty_bt_setting:
                        try {
                            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Restarts from the first page. It cancels and clears teacherRequest, rebuilds interest with
     * "-" separators, and zeroes pageIndex, pageCount and orderId. The new response therefore
     * clears teacherGroups before adding.
     */
    @Override
    protected void cancelRequests() {
        super.cancelRequests();
        if (teacherRequest != null) {
            teacherRequest.cancelRequest();
            teacherRequest = null;
        }
        String interest = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try {
            JSONArray jsonArray = new JSONArray(interest);
            if (jsonArray != null && jsonArray.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (i > 0) {
                        sb.append("-");
                    }
                    sb.append(jsonArray.getString(i));
                }
                requestData.interest = sb.toString();
            }
        } catch (Exception e) {
        }
        pageIndex = 0;
        pageCount = 0;
        requestData.orderId = 0;
        requestTeachers();
    }

    private void requestTeachers() {
        // Only one fetch is kept in flight; a newer call cancels the previous one.
        if (teacherRequest != null) {
            teacherRequest.cancelRequest();
        }
        teacherRequest = ApiService.getInstance().getRecommendTeachers(requestData, new BaseRequest.BaseResponseListener<DoGetRecommendTeacherData.GetRecommendTeacherData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int responseCode, String msg, BaseResponse<DoGetRecommendTeacherData.GetRecommendTeacherData> response) {
                // Recorded before the order check, so a response that is then ignored still
                // updates it.
                lastResponseCode = responseCode;
                // A response is applied only if the orderId it was sent with equals the current
                // one; replies for any other orderId are dropped.
                if (((DoGetRecommendTeacherData) baseRequestData).orderId == requestData.orderId) {
                    if (responseCode == BaseResponse.RESPONSE_CODE_OK) {
                        // orderId 0 marks a first-page load, so earlier groups are cleared; any
                        // other orderId appends.
                        if (requestData.orderId == 0) {
                            teacherGroups.clear();
                        }
                        // A null payload posts MSG_RESET without advancing pageCount.
                        if (response.data == null) {
                            handler.sendEmptyMessage(MSG_RESET);
                        } else {
                            pageCount++;
                            Teacher[] teachers = response.data.teacherList;
                            Teacher[] recommend = response.data.recommendList;

                            // The recommended group is added before the popular one, and each only
                            // when its array is non-empty. Three recommended teachers and an empty
                            // teacherList yield one group.
                            ArrayList<TeacherGroup> newGroups = new ArrayList<TeacherGroup>();
                            if (recommend != null && recommend.length > 0) {
                                ArrayList<Teacher> teacherList = new ArrayList<Teacher>();
                                for (int i = 0; i < recommend.length; ++i) {
                                    teacherList.add(recommend[i]);
                                }
                                TeacherGroup group = new TeacherGroup();
                                group.teachers = teacherList;
                                group.name = "名师推荐";
                                newGroups.add(group);
                            }

                            if (teachers != null && teachers.length > 0) {
                                ArrayList<Teacher> teacherList = new ArrayList<Teacher>();
                                for (int i = 0; i < teachers.length; ++i) {
                                    teacherList.add(teachers[i]);
                                }
                                TeacherGroup group = new TeacherGroup();
                                group.teachers = teacherList;
                                group.name = "热门名师";
                                newGroups.add(group);
                            }

                            teacherGroups.addAll(newGroups);

                            // The UI update is left to the handler; this callback only changes the
                            // data.
                            Message msg1 = handler.obtainMessage();
                            msg1.what = MSG_RESET;
                            handler.sendMessage(msg1);
                        }
                    } else {
                        // Sent with no obj, so dispatchMessage passes a null errorMsg to
                        // showErrorMessage.
                        handler.sendEmptyMessage(MSG_FAIL);
                    }
                }
            }
        });
    }

    /**
     * Hides the loading view and icon; dispatchMessage calls it for every message.
     */
    public void cancelTasks() {
        loadingView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs the base loading display, then starts a fetch.
     */
    @Override
    public void showLoading3() {
        super.showLoading3();
        requestTeachers();
    }

    /**
     * Each footer hook first gives the adapter the current teacherGroups and redraws, then adjusts
     * the surrounding views.
     */
    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        teacherGroupAdapter.setGroups(teacherGroups);
        teacherGroupAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        emptyView.setState(2);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        teacherGroupAdapter.setGroups(teacherGroups);
        teacherGroupAdapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        // With groups present, the refresh view is removed and the empty view gets state 2. With
        // none, the refresh view is shown and state 1 is used only when the last response code was
        // -1.
        if (teacherGroups != null && teacherGroups.size() > 0) {
            refreshView.setVisibility(View.GONE);
            emptyView.setState(2);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            if (lastResponseCode == -1) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        }
    }

    /**
     * Does nothing, so the base class's next-page call starts no request here.
     */
    @Override
    public void loadNextPage() {
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        teacherGroupAdapter.setGroups(teacherGroups);
        teacherGroupAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        emptyView.setState(2);
        // The icon becomes visible only when no groups are loaded.
        if (teacherGroups == null || teacherGroups.size() <= 0) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base class handles the message first, then the loading views are hidden for every
        // message; MSG_FAIL additionally shows msg.obj as an error.
        super.dispatchMessage(msg);
        cancelTasks();
        switch (msg.what) {
            case MSG_FAIL:
                String errorMsg = (String) msg.obj;
                showErrorMessage(errorMsg);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written only when there are groups, so an empty list leaves the bundle without
        // "groups", "curPage" or "hasMore".
        if (teacherGroups != null && teacherGroups.size() > 0) {
            outState.putSerializable("groups", teacherGroups);
            outState.putInt("curPage", pageIndex);
            outState.putBoolean("hasMore", hasMore);
        }
        super.onSaveInstanceState(outState);
    }

}
