/*
 * Lets the user pick a date range and then lists the students of one class group with their punch
 * records, grouped for selection. The range lives in startTime and endTime. Tapping a date box
 * opens its wheel picker, and wheel scrolls write pickedTime. The confirm button copies pickedTime
 * back only if the range stays ordered, then calls refreshData. refreshData sends the range to the
 * server, splits the returned ClockInfo list into ClockGroup runs of equal punchContinuousCount
 * and posts MSG_RESET or MSG_FAIL to the base class handler; the footer callbacks hand groups to
 * the adapter, and selection state is the selects map that the adapter also holds.
 */
package com.welrovex.jdxk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.widget.curved.WheelDatePicker;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ClockStudentAdapter;
import com.welrovex.jdxk.bean.ClockInfo;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadExpandableListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetClockStudentData;
import com.welrovex.jdxk.utils.TimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

public class SelectPunchStudentFragment extends BaseLoadExpandableListFragment implements LoadListener {
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
    private FrameLayout startDateLayout;
    private FrameLayout endDateLayout;
    private TextView startDayText;
    private TextView startWeekText;
    private TextView endDayText;
    private TextView endWeekText;
    private TextView containsDaysText;
    private WheelDatePicker startDatePicker;
    private WheelDatePicker endDatePicker;
    private LinearLayout pickerLayout;
    private TextView sureButton;

    private BaseRequest request;
    private GetClockStudentData requestData;
    /**
     * Holds the date under edit while a picker is open; it is seeded from startTime or endTime
     * when the picker opens and written by the wheel listeners.
     */
    private long pickedTime;
    /**
     * 0 means the start picker is open and 1 means the end picker; the confirm button uses it to
     * decide which bound pickedTime replaces.
     */
    private int pickMode = 1;//默认结束时间
    private long startTime;//开始时间
    private long endTime;//结束时间

    private ArrayList<ClockGroup> groups;

    private ClockStudentAdapter adapter;

    private LinearLayout refreshLayout8;
    private ImageView emptyIcon;
    private LinearLayout loadingLayout;

    private long groupId;    //班组id
    /**
     * Student userId to selected flag; a missing key and false both count as not selected, and the
     * same map object is handed to ClockStudentAdapter.
     */
    private HashMap<Long, Boolean> selects;

    /**
     * The group id and selection map travel in the argument Bundle so onCreateView can read them
     * back under the same keys.
     */
    public static SelectPunchStudentFragment newInstance(long groupId, HashMap<Long, Boolean> selects) {
        SelectPunchStudentFragment f = new SelectPunchStudentFragment();

        Bundle args = new Bundle();
        args.putLong("groupId", groupId);
        args.putSerializable("selects", selects);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before initListeners and refreshData, because it creates requestData,
        // the pickers and the adapter that both of them use.
        groupId = getArguments().getLong("groupId");
        selects = (HashMap<Long, Boolean>) getArguments().getSerializable("selects");
        rootView = inflater.inflate(R.layout.fragment_select_punch_student, null);
        initViews();
        initListeners();
        refreshData();
        return rootView;
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        // Redraws rows so checkboxes match the current contents of selects when this page comes
        // back into view.
        if(adapter!=null) adapter.notifyDataSetChanged();
    }

    private void initViews() {
        groups = new ArrayList<>();
        startDateLayout = (FrameLayout) rootView.findViewById(R.id.layout_start_date);
        endDateLayout = (FrameLayout) rootView.findViewById(R.id.layout_end_date);
        startDayText = (TextView) rootView.findViewById(R.id.text_start_day);
        startWeekText = (TextView) rootView.findViewById(R.id.text_start_week);
        endDayText = (TextView) rootView.findViewById(R.id.text_end_day);
        endWeekText = (TextView) rootView.findViewById(R.id.text_end_week);
        containsDaysText = (TextView) rootView.findViewById(R.id.text_contains_days);

        initView();
        // The header layout is inflated with listView as parent but not attached, so its layout
        // params resolve against the list.
        listView.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_clock_student_group, listView, false));
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view2, null);
        ((LinearLayout) emptyView.findViewById(R.id.empty_view)).setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        startDatePicker = (WheelDatePicker) rootView.findViewById(R.id.picker_start_date);
        startDatePicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        startDatePicker.setTextColor(getResources().getColor(R.color.text_black));
        startDatePicker.setCurrentTextColor(Color.BLACK);
        startDatePicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));
        endDatePicker = (WheelDatePicker) rootView.findViewById(R.id.picker_end_date);
        endDatePicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        endDatePicker.setTextColor(getResources().getColor(R.color.text_black));
        endDatePicker.setCurrentTextColor(Color.BLACK);
        endDatePicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));
        pickerLayout = (LinearLayout) rootView.findViewById(R.id.layout_picker);
        sureButton = (TextView) rootView.findViewById(R.id.sure);
        addFooter();

        refreshLayout8 = (LinearLayout) rootView.findViewById(R.id.refresh);
        // refreshLayout8 is the retry area; it stays hidden until a load fails with nothing to
        // show.
        refreshLayout8.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadingLayout is assigned further down, but it is only read here when the user
                // taps retry, by which time it is set.
                loadingLayout.setVisibility(View.VISIBLE);
                refreshData();
            }
        });
        emptyIcon = (ImageView) rootView.findViewById(R.id.icon);
        emptyIcon.setVisibility(View.INVISIBLE);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        // Despite its name this blank view is added as a footer, giving course_expand_height of
        // empty space after the last row.
        View headerView=new View(getActivity());
        AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.course_expand_height));
        headerView.setLayoutParams(params);
        listView.addFooterView(headerView);

        adapter = new ClockStudentAdapter(getActivity(), groups, listView, selects,this);
        listView.setAdapter(adapter);
        requestData = new GetClockStudentData();
        requestData.groupId = groupId;

        // Both bounds start as today at 00:00:00 local time, so the first request covers a single
        // day.
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        startTime = date.getTime();
        endTime = date.getTime();

    }

    @Override
    protected void cancelRequests() {
        super.cancelRequests();
        // Nulling request makes the next refreshData build a fresh request through ApiService
        // instead of reusing the cancelled one.
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
        // After cancelling, a new load starts at once with the current date range.
        refreshData();
    }

    private void initListeners() {
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMode = 0;
                // Seeding pickedTime with the current bound means confirming without scrolling
                // leaves startTime unchanged.
                pickedTime = startTime;
                pickerLayout.setVisibility(View.VISIBLE);
                startDatePicker.setVisibility(View.VISIBLE);
                endDatePicker.setVisibility(View.GONE);
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMode = 1;
                pickedTime = endTime;
                pickerLayout.setVisibility(View.VISIBLE);
                startDatePicker.setVisibility(View.GONE);
                endDatePicker.setVisibility(View.VISIBLE);
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerLayout.setVisibility(View.GONE);
                if (pickMode == 0) {
                    // The new start is applied only if it does not pass endTime; otherwise the
                    // picker closes and both the range and the list stay as they were.
                    if (pickedTime <= endTime) {
                        startTime = pickedTime;
                        refreshData();
                    }
                } else if (pickMode == 1) {
                    // Likewise the new end must not be earlier than startTime; for example, with a
                    // start of the 10th, picking the 8th as end is dropped silently.
                    if (pickedTime >= startTime) {
                        endTime = pickedTime;
                        refreshData();
                    }
                }
            }
        });

        startDatePicker.setOnWheelChangeListener(new AbstractWheelPicker.a_2() {
            @Override
            public void a(float velocityY, float distance) {

            }

            @Override
            public void a(int scrollState) {

            }

            @Override
            public void a(int position, String date) {
                // The wheel reports the date as year-month-day joined by dashes; for "2-3-4" the
                // parts parse to year 2, month 3, day 4, and midnight local time of that day
                // becomes pickedTime.
                String[] dates = date.split("-");
                // A string with fewer than three parts leaves pickedTime at its previous value.
                if (dates.length >= 3) {
                    int year = Integer.parseInt(dates[0]);
                    int month = Integer.parseInt(dates[1]);
                    int day = Integer.parseInt(dates[2]);

                    DateTime updateCourseDay = new DateTime(year, month, day, 0, 0, 0);
                    pickedTime = updateCourseDay.getMillis();
                }
            }
        });

        endDatePicker.setOnWheelChangeListener(new AbstractWheelPicker.a_2() {
            @Override
            public void a(float velocityY, float distance) {

            }

            @Override
            public void a(int scrollState) {

            }

            @Override
            public void a(int position, String date) {
                String[] dates = date.split("-");
                if (dates.length >= 3) {
                    int year = Integer.parseInt(dates[0]);
                    int month = Integer.parseInt(dates[1]);
                    int day = Integer.parseInt(dates[2]);

                    DateTime updateCourseDay = new DateTime(year, month, day, 0, 0, 0);
                    pickedTime = updateCourseDay.getMillis();
                }
            }
        });

    }

    /**
     * 刷新打卡数据
     */
    private void refreshData() {
        showLoading();
        // The request carries the range as millisecond timestamps taken straight from startTime
        // and endTime.
        requestData.start = startTime;
        requestData.end = endTime;

        DateTime start = new DateTime(startTime);

        // The day label joins the month as text, the day number and the 日 suffix; week labels use
        // the day-of-week text from the default locale.
        startDayText.setText(start.monthOfYear().getAsText() + start.dayOfMonth().getAsText() + "日");
        startWeekText.setText(start.dayOfWeek().getAsText());

        DateTime end = new DateTime(endTime);
        endDayText.setText(end.monthOfYear().getAsText() + end.dayOfMonth().getAsText() + "日");
        endWeekText.setText(end.dayOfWeek().getAsText());

        // The day count comes from TimeUtils.getDaysBetween on the two timestamps.
        containsDaysText.setText(TimeUtils.getDaysBetween(startTime, endTime) + "天");

        // An existing request is cancelled and re-sent with the updated requestData; the response
        // listener registered on first creation keeps handling results.
        if (request != null) {
            request.cancelRequest();
            request.doGetMore(requestData);
        } else {
            request = ApiService.getInstance().getClockStudents(requestData, new BaseRequest.BaseResponseListener<GetClockStudentData.ClockStudentData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorInfo, BaseResponse<GetClockStudentData.ClockStudentData> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        // groups is cleared before any parsing, so a null data payload leaves the
                        // list empty when MSG_RESET arrives.
                        groups.clear();
                        if (response.data == null) {
                            handler.sendEmptyMessage(MSG_RESET);
                        } else {
                            ClockInfo[] clocks = response.data.list;
                            ArrayList<ClockGroup> list = new ArrayList<>();
                            if (clocks != null && clocks.length > 0) {
                                // Clocks are split into runs of equal punchContinuousCount in
                                // server order; counts 5,5,3,3,3,5 give three groups: two with 5,
                                // three with 3, then one with 5, since non-adjacent equal counts
                                // are not merged.
                                ClockGroup group = new ClockGroup();
                                for (int i = 0; i < clocks.length; i++) {    //分组
                                    ClockInfo clockInfo = clocks[i];
                                    // A fresh ClockGroup starts at -1, so the first clock always
                                    // sets the group's count.
                                    if (group.continuousCount < 0) {
                                        group.continuousCount = clockInfo.punchContinuousCount;
                                        group.addClock(clockInfo);
                                    } else if (group.continuousCount == clockInfo.punchContinuousCount) {
                                        group.addClock(clockInfo);
                                    } else {
                                        list.add(group);
                                        group = new ClockGroup();
                                        group.continuousCount = clockInfo.punchContinuousCount;
                                        group.addClock(clockInfo);
                                    }
                                }
                                // The loop only closes a group when the count changes, so the last
                                // open group is added here.
                                list.add(group);
                            }
                            groups.addAll(list);
                            Message message = handler.obtainMessage();
                            message.what = MSG_RESET;
                            handler.sendMessage(message);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_FAIL);
                    }
                }
            });
        }
    }

    @Override
    public void onLoad() {
        // Selection changes are forwarded to the host activity only when it implements
        // LoadListener; otherwise nothing happens.
        if (getActivity() instanceof LoadListener) {
            ((LoadListener) getActivity()).onLoad();
        }
    }

    public void cancelTasks() {
        // Clears the spinner and the empty icon; dispatchMessage calls this for every handler
        // message.
        loadingLayout.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void loadNextPage() {
    }

    @Override
    public void showLoading3() {
        super.showLoading3();
        // Starting the loading state also starts a fresh request with the current range.
        refreshData();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // The adapter is handed the same groups list again before redrawing.
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();
        refreshLayout8.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();

        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        // The retry area shows only when the failed load has no groups to display; with earlier
        // rows present it is removed from layout instead.
        if (groups != null && groups.size() > 0) {
            refreshLayout8.setVisibility(View.GONE);
        } else {
            refreshLayout8.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();

        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();
        refreshLayout8.setVisibility(View.INVISIBLE);
        // The empty icon appears only when the load finished with no groups.
        if (groups == null || groups.size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        // Every message, success or failure, first closes the loading dialog and loading views
        // before the per-message handling below.
        if (loadingDialog != null) loadingDialog.hideLoading();
        cancelTasks();
        switch (msg.what) {
            case MSG_FAIL:
                // For MSG_FAIL the error text is read from msg.obj as a String.
                showErrorMessage((String) msg.obj);
                break;
            default:
                break;
        }

    }

    @Override
    public String getPageName() {
        return "选择学生_打卡筛选";
    }

    public boolean initFooter(){
        // Returns true only when every student in every row of every group maps to true in
        // selects; with no groups it returns true.
        for(ClockGroup group:groups){
            for(ArrayList<ClockInfo> temps:group.groups){
                for(ClockInfo clockInfo:temps){
                    if(selects.get(clockInfo.userId)==null||!selects.get(clockInfo.userId)) return false;
                }
            }
        }
        return true;
    }

    public void selectAll(){
        for(ClockGroup group:groups){
            for(ArrayList<ClockInfo> temps:group.groups){
                for(ClockInfo clockInfo:temps){
                    // Marks each listed student selected, then redraws and notifies the host
                    // through onLoad.
                    selects.put(clockInfo.userId,true);
                }
            }
        }
        adapter.notifyDataSetChanged();
        onLoad();
    }
    public void deselectAll(){
        for(ClockGroup group:groups){
            for(ArrayList<ClockInfo> temps:group.groups){
                for(ClockInfo clockInfo:temps){
                    // Deselecting removes the keys rather than storing false; initFooter treats
                    // both the same.
                    selects.remove(clockInfo.userId);
                }
            }
        }
        adapter.notifyDataSetChanged();
        onLoad();
    }

    /**
     * One run of clocks sharing punchContinuousCount, stored as rows for display.
     */
    public static class ClockGroup implements Serializable {
        public ArrayList<ArrayList<ClockInfo>> groups;//4个为1组
        public int continuousCount = -1;

        public ClockGroup() {
            groups = new ArrayList<>();
        }

        /**
         * Rows fill to four before a new row opens; adding five clocks to an empty group yields
         * rows of four and one.
         */
        public synchronized void addClock(ClockInfo clockInfo) {
            if (groups.size() > 0) {
                ArrayList<ClockInfo> groupTemp = groups.get(groups.size() - 1);
                if (groupTemp.size() >= 4) {
                    groupTemp = new ArrayList<>();
                    groupTemp.add(clockInfo);
                    groups.add(groupTemp);
                } else {
                    groupTemp.add(clockInfo);
                }
            } else {
                ArrayList<ClockInfo> groupTemp = new ArrayList<>();
                groupTemp.add(clockInfo);
                groups.add(groupTemp);
            }
        }

        /**
         * Sums the sizes of all rows, giving the number of clocks in the group.
         */
        public int getCount() {
            int count = 0;
            for (int i = 0; i < groups.size(); i++) {
                count += groups.get(i).size();
            }
            return count;
        }

        public boolean removeClock(ClockInfo clockInfo) {
            try {
                // A clock whose count differs from the group's first clock is rejected at once; if
                // the group is empty the lookup throws, is caught and logged, and the method goes
                // on to return false below.
                if (clockInfo.punchContinuousCount != groups.get(0).get(0).punchContinuousCount) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows are flattened so the clock can be removed by equals, removing the first match
            // only.
            ArrayList<ClockInfo> all = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                all.addAll(groups.get(i));
            }
            if (all.remove(clockInfo)) {
                groups.clear();
                // Refilling through addClock repacks rows, so only the last row can hold fewer
                // than four.
                for (ClockInfo clockInfo1 : all) addClock(clockInfo1);
                return true;
            }
            return false;
        }

    }

}
