/*
 * Lets the user pick a date range, loads the group's clock-in records for that range, and shows
 * the students who may be removed, in runs that share the same consecutive punch count. The
 * creator and teachers passed in the intent never appear. The groups list and the selectedUsers
 * map are shared with the adapter, which edits the selection and calls back through onLoad.
 * Confirming sends the selected user ids in a removal request. A success message from the handler
 * removes those entries from the list and closes the screen after one second. onCreate must run
 * initViews first, because the later steps use the views, the groups list and the request object
 * it creates.
 */
package com.welrovex.jdxk.activity.group;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.widget.curved.WheelDatePicker;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshExpandableListPage;
import com.welrovex.jdxk.adapter.ClockStudentAdapter2;
import com.welrovex.jdxk.bean.ClockInfo;
import com.welrovex.jdxk.fragment.SelectPunchStudentFragment.ClockGroup;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetClockStudentData;
import com.welrovex.jdxk.net.data.PostRemoveGroupMemberData;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.utils.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteMembersActivity extends RefreshExpandableListPage implements LoadListener {
    /**
     * Request parameters reused on every load: initIntentData sets groupId once, and loadClockData
     * rewrites start and end before each request.
     */
    private GetClockStudentData clockStudentData;
    /**
     * Shared by reference with the adapter. It is cleared and refilled on each successful load, so
     * the adapter sees the same list object.
     */
    private ArrayList<ClockGroup> groups;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");

    private ClockStudentAdapter2 adapter;
    private FrameLayout startDateLayout;
    private FrameLayout endDateLayout;
    private WheelDatePicker startDatePicker;
    private WheelDatePicker endDatePicker;
    private LinearLayout pickerLayout;
    private TextView sureDateText;
    private TextView startDayText;
    private TextView startWeekText;
    private TextView endDayText;
    private TextView endWeekText;
    private TextView containsDaysText;
    private ImageView selectAllImage;
    private TextView selectAllText;
    private TextView selectCountText;
    private TextView okText;
    private LinearLayout loadingLayout;
    private LinearLayout refreshLayout6;
    private ImageView iconImage;

    /**
     * Start and end of the range in epoch milliseconds; sureDateText's listener keeps startTime no
     * later than endTime.
     */
    private long startTime;
    private long endTime;
    /**
     * Date currently on the visible wheel; it is copied into startTime or endTime only when the
     * user confirms.
     */
    private long pickedTime;

    private boolean allSelected = false;
    /**
     * 0 means the start-date wheel is open and 1 the end-date wheel; it picks which bound the
     * confirm button updates.
     */
    private int pickerMode = 1;
    /**
     * Selected members keyed by userId, filled by the adapter and by selectAll; its keys become
     * the ids sent for removal.
     */
    private HashMap<Long, ClockInfo> selectedUsers;
    /**
     * Users that must not be listed; the grouping loop skips any userId mapped to true.
     */
    private HashMap<Long, Boolean> excludedUsers;
    private long groupId;
    /**
     * Kept after the first load so later loads can cancel it and reuse it; onRefresh nulls it to
     * force a fresh one.
     */
    private BaseRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_punch_student);
        initViews();
        initListeners();
        initIntentData();
        loadClockData();
    }

    private void initIntentData() {
        // -1 when the extra is absent; the value is copied into the request data and the removal
        // JSON unchanged.
        groupId = getIntent().getLongExtra("groupId", -1);
        long creator = getIntent().getLongExtra("creator", -1);
        String[] teachers = getIntent().getStringArrayExtra("teachers");
        selectedUsers = new HashMap<>();
        excludedUsers = new HashMap<>();
        // Needs clockStudentData, which initViews creates, so initViews must run before this
        // method.
        clockStudentData.groupId = groupId;

        // The adapter gets the same groups list and selectedUsers map, so selections it makes are
        // visible here without copying.
        adapter = new ClockStudentAdapter2(this, groups, listView, selectedUsers, this);
        listView.setAdapter(adapter);

        // Only a positive creator id is excluded, so the -1 default adds nothing.
        if (creator > 0) {
            excludedUsers.put(creator, true);
        }

        if (teachers != null) {
            for (String teacherUserId : teachers) {
                // Teacher ids arrive as strings; any that fails to parse is skipped, and the rest
                // are still excluded.
                try {
                    excludedUsers.put(Long.parseLong(teacherUserId), true);
                } catch (Exception e) {
                }
            }
        }
    }

    private void initViews() {
        groups = new ArrayList<>();
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("删除成员");

        startDateLayout = (FrameLayout) findViewById(R.id.layout_start_date);
        endDateLayout = (FrameLayout) findViewById(R.id.layout_end_date);
        startDayText = (TextView) findViewById(R.id.text_start_day);
        startWeekText = (TextView) findViewById(R.id.text_start_week);
        endDayText = (TextView) findViewById(R.id.text_end_day);
        endWeekText = (TextView) findViewById(R.id.text_end_week);
        containsDaysText = (TextView) findViewById(R.id.text_contains_days);

        // Runs before the list gets its header, empty view and footer spacer.
        cancelTasks();
        listView.setHeaderView(LayoutInflater.from(this).inflate(R.layout.item_grid_clock_student_group, listView, false));
        View emptyView1 = LayoutInflater.from(this).inflate(R.layout.empty_view2, null);
        LinearLayout emptyView = (LinearLayout) emptyView1.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView1);

        startDatePicker = (WheelDatePicker) findViewById(R.id.picker_start_date);
        startDatePicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        startDatePicker.setTextColor(getResources().getColor(R.color.text_black));
        startDatePicker.setCurrentTextColor(Color.BLACK);
        startDatePicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));

        endDatePicker = (WheelDatePicker) findViewById(R.id.picker_end_date);
        endDatePicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        endDatePicker.setTextColor(getResources().getColor(R.color.text_black));
        endDatePicker.setCurrentTextColor(Color.BLACK);
        endDatePicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));

        pickerLayout = (LinearLayout) findViewById(R.id.layout_picker);
        sureDateText = (TextView) findViewById(R.id.sure_date);

        selectAllImage = (ImageView) findViewById(R.id.image_select_all);
        selectAllText = (TextView) findViewById(R.id.text_select_all);
        selectCountText = (TextView) findViewById(R.id.text_select_count);
        okText = (TextView) findViewById(R.id.text_ok);

        addFooter();
        refreshLayout6 = (LinearLayout) findViewById(R.id.refresh);
        refreshLayout6.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadClockData();
            }
        });
        iconImage = (ImageView) findViewById(R.id.icon);
        iconImage.setVisibility(View.INVISIBLE);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        // A blank view of fixed height added as a footer, despite its name, so the last rows can
        // scroll clear of the bottom bar.
        View headerView = new View(this);
        Resources resources = getResources();
        AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) resources.getDimension(R.dimen.course_expand_height));
        headerView.setLayoutParams(headerLayoutParams);
        listView.addFooterView(headerView);

        clockStudentData = new GetClockStudentData();
        // Both bounds start as the current day with hours, minutes and seconds cleared, so the
        // first load asks for a one-day range.
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        startTime = date.getTime();
        endTime = date.getTime();
    }

    private void initListeners() {
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeding pickedTime with the current bound means confirming without turning the
                // wheel leaves startTime unchanged.
                pickerMode = 0;
                pickedTime = startTime;
                pickerLayout.setVisibility(View.VISIBLE);
                startDatePicker.setVisibility(View.VISIBLE);
                endDatePicker.setVisibility(View.GONE);
            }
        });

        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerMode = 1;
                pickedTime = endTime;
                pickerLayout.setVisibility(View.VISIBLE);
                startDatePicker.setVisibility(View.GONE);
                endDatePicker.setVisibility(View.VISIBLE);
            }
        });

        sureDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel hides on every confirm. A start date later than endTime, or an end
                // date earlier than startTime, is dropped with no reload.
                pickerLayout.setVisibility(View.GONE);
                if (pickerMode == 0) {
                    if (pickedTime <= endTime) {
                        startTime = pickedTime;
                        loadClockData();
                    }
                } else if (pickerMode == 1) {
                    if (pickedTime >= startTime) {
                        endTime = pickedTime;
                        loadClockData();
                    }
                }
            }
        });

        startDatePicker.setOnWheelChangeListener(new AbstractWheelPicker.a_2() {
            @Override
            public void a(float velocityX, float velocityY) {

            }

            @Override
            public void a(int position, String name) {
                // The wheel reports its item as dash-separated year, month and day. Names with
                // fewer than three parts leave pickedTime as it was. The parts are built into
                // midnight of that day in the default time zone.
                String[] dateText = name.split("-");
                if (dateText.length >= 3) {
                    int year = Integer.parseInt(dateText[0]);
                    int month = Integer.parseInt(dateText[1]);
                    int day = Integer.parseInt(dateText[2]);
                    DateTime pickedTimeCanlendar = new DateTime(year, month, day, 0, 0, 0);
                    pickedTime = pickedTimeCanlendar.getMillis();
                }
            }

            @Override
            public void a(int state) {

            }
        });

        endDatePicker.setOnWheelChangeListener(new AbstractWheelPicker.a_2() {
            @Override
            public void a(float velocityX, float velocityY) {

            }

            @Override
            public void a(int position, String name) {
                // Same parsing as the start wheel; only the confirm handler decides which bound
                // the value goes to.
                String[] dateText = name.split("-");
                if (dateText.length >= 3) {
                    int year = Integer.parseInt(dateText[0]);
                    int month = Integer.parseInt(dateText[1]);
                    int day = Integer.parseInt(dateText[2]);
                    DateTime pickedTimeCanlendar = new DateTime(year, month, day, 0, 0, 0);
                    pickedTime = pickedTimeCanlendar.getMillis();
                }
            }

            @Override
            public void a(int state) {

            }
        });

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between selecting and clearing every listed member. Both branches end in
                // onLoad, which recomputes allSelected from the map.
                if (allSelected) {
                    allSelected = false;
                    deselectAll();
                } else {
                    allSelected = true;
                    selectAll();
                }
                updateSelectAllView();
            }
        };
        selectAllText.setOnClickListener(l);
        selectAllImage.setOnClickListener(l);

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty selection nothing is sent. Otherwise the map keys are copied in
                // its iteration order, and index runs from 0 to size minus one.
                if (selectedUsers.size() > 0) {
                    long[] userIds = new long[selectedUsers.size()];
                    Iterator<Map.Entry<Long, ClockInfo>> iterator = selectedUsers.entrySet().iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Map.Entry<Long, ClockInfo> entry = iterator.next();
                        userIds[index] = entry.getKey();
                        index++;
                    }
                    deleteMembers(userIds);
                }
            }
        });
    }

    private void deleteMembers(final long[] userIds) {
        // Shows the loading dialog. It is dismissed by the 202 or 203 branch of dispatchMessage,
        // or here if building the JSON throws.
        createFooter();
        PostRemoveGroupMemberData postRemoveGroupMemberData = new PostRemoveGroupMemberData();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (long id : userIds) {
                jsonArray.put(id);
            }
            // The body is an object with memberUserIds as a JSON array of longs and groupId as a
            // number.
            jsonObject.put("memberUserIds", jsonArray);
            jsonObject.put("groupId", groupId);
            postRemoveGroupMemberData.jsonObject = jsonObject;
            ApiService.getInstance().removeGroupMemberList(postRemoveGroupMemberData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData r, int errno, String errmsg, BaseResponse<BaseResponseData> baseResponse) {
                    // The listener does no UI work itself. It reports through the handler: 203 for
                    // success, or 202 with the error text. dispatchMessage branches on these
                    // codes.
                    if (errno == BaseResponse.RESPONSE_CODE_OK) {
                        handler.sendEmptyMessage(203);
                    } else {
                        Message message = handler.obtainMessage();
                        // A null or empty server message is replaced with a fixed fallback, so the
                        // 202 toast always has text.
                        if (errmsg == null || errmsg.length() <= 0) {
                            errmsg = "删除失败";
                        }
                        message.what = 202;
                        message.obj = errmsg;
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    /**
     * Despite its name it only shows the modal loading dialog, centred; every load and removal
     * calls it first.
     */
    public void createFooter() {
        loadingDialog.setMessage("正在加载");
        loadingDialog.show(Gravity.CENTER);
    }

    private void updateSelectAllView() {
        if (allSelected) {
            selectAllImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
            selectAllText.setText("取消全选");
        } else {
            selectAllImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_disselect_bg));
            selectAllText.setText("选择全部");
        }
    }

    private void loadClockData() {
        // The day and weekday labels and the day count are redrawn from startTime and endTime
        // before the request goes out, so they follow the confirmed range at once.
        createFooter();
        clockStudentData.start = startTime;
        clockStudentData.end = endTime;

        DateTime startCalendar = new DateTime(startTime);
        startDayText.setText(startCalendar.monthOfYear().getAsText() + startCalendar.dayOfMonth().getAsText() + "日");
        startWeekText.setText(startCalendar.dayOfWeek().getAsText());

        DateTime endCalendar = new DateTime(endTime);
        endDayText.setText(endCalendar.monthOfYear().getAsText() + endCalendar.dayOfMonth().getAsText() + "日");
        endWeekText.setText(endCalendar.dayOfWeek().getAsText());

        containsDaysText.setText(TimeUtils.getDaysBetween(startTime, endTime) + "天");

        // After the first call, the existing request is cancelled and sent again with the updated
        // clockStudentData. The listener created on the first call keeps handling the responses.
        if (request != null) {
            request.cancelRequest();
            request.doGetMore(clockStudentData);
        } else {
            request = ApiService.getInstance().getClockStudents(clockStudentData, new BaseRequest.BaseResponseListener<GetClockStudentData.ClockStudentData>() {
                @Override
                public void onResponse(BaseRequestData r, int errno, String errmsg
                        , BaseResponse<GetClockStudentData.ClockStudentData> response) {
                    if (errno == BaseResponse.RESPONSE_CODE_OK) {
                        // groups is emptied before the null check, so a successful response
                        // without data still clears the old list.
                        groups.clear();
                        if (response.data == null) {
                            handler.sendEmptyMessage(msgFinish);
                        } else {
                            ClockInfo[] data = response.data.list;
                            ArrayList<ClockGroup> groupList = new ArrayList<>();
                            if (data != null && data.length > 0) {
                                // Group students by consecutive punch count, skipping the creator and teachers
                                ClockGroup group = new ClockGroup();
                                // Walks the list from last to first and cuts it into runs of equal
                                // punchContinuousCount. A negative continuousCount marks a run not
                                // yet started. Counts 3,3,2,3 read from the end give three groups,
                                // {3,3}, {2} and {3}, because equal counts that are not adjacent
                                // stay in separate groups.
                                for (int i = data.length - 1; i >= 0; i--) {
                                    ClockInfo clockInfo = data[i];
                                    // The null check comes first because unboxing a missing entry
                                    // would throw; ids absent from the map are kept.
                                    if (excludedUsers.get(clockInfo.userId) != null && excludedUsers.get(clockInfo.userId)) {
                                        continue;
                                    }
                                    if (group.continuousCount < 0) {
                                        group.continuousCount = clockInfo.punchContinuousCount;
                                        group.addClock(clockInfo);
                                    } else {
                                        if (group.continuousCount == clockInfo.punchContinuousCount) {
                                            group.addClock(clockInfo);
                                        } else {
                                            groupList.add(group);
                                            group = new ClockGroup();
                                            group.continuousCount = clockInfo.punchContinuousCount;
                                            group.addClock(clockInfo);
                                        }
                                    }
                                }
                                // Flushes the last run. If every record was excluded, the group
                                // never started and nothing is added.
                                if (group.continuousCount >= 0) {
                                    groupList.add(group);
                                }
                            }

                            groups.addAll(groupList);
                            Message message = handler.obtainMessage();
                            message.what = msgFinish;
                            handler.sendMessage(message);
                        }
                    } else {
                        Message message = handler.obtainMessage();
                        if (errmsg == null || errmsg.length() <= 0) {
                            errmsg = "加载失败";
                        }
                        message.what = msgFail;
                        message.obj = errmsg;
                        handler.sendMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Checks membership by userId across every row of every group. With no groups it returns true,
     * which is why onLoad only calls it when the list is non-empty.
     */
    public boolean isAllSelected() {
        for (ClockGroup group : groups) {
            for (ArrayList<ClockInfo> clockInfos : group.groups) {
                for (ClockInfo clockInfo : clockInfos) {
                    if (selectedUsers.get(clockInfo.userId) == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds every listed member, keyed by userId; a member already selected is simply overwritten.
     */
    public void selectAll() {
        for (ClockGroup group : groups) {
            for (ArrayList<ClockInfo> clockInfos : group.groups) {
                for (ClockInfo clockInfo : clockInfos) {
                    selectedUsers.put(clockInfo.userId, clockInfo);
                }
            }
        }
        adapter.notifyDataSetChanged();
        onLoad();
    }

    /**
     * Removes only listed members, so selected ids no longer in the list stay in the map.
     */
    public void deselectAll() {
        for (ClockGroup group : groups) {
            for (ArrayList<ClockInfo> clockInfos : group.groups) {
                for (ClockInfo clockInfo : clockInfos) {
                    selectedUsers.remove(clockInfo.userId);
                }
            }
        }
        adapter.notifyDataSetChanged();
        onLoad();
    }

    @Override
    public void onLoad() {
        if (selectedUsers.size() > 0) {
            selectCountText.setVisibility(View.VISIBLE);
            selectCountText.setText("" + selectedUsers.size());
        } else {
            selectCountText.setVisibility(View.INVISIBLE);
        }
        if (groups != null && groups.size() > 0) {
            allSelected = isAllSelected();
        }
        updateSelectAllView();
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        // Hands the refilled list to the adapter and keeps the retry layout hidden; the icon
        // appears only when no groups are left.
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();

        refreshLayout6.setVisibility(View.INVISIBLE);
        if (groups == null || groups.size() <= 0) {
            iconImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();

    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Every call of this override triggers a fresh clock-data load after the base class
        // handles it.
        loadClockData();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();

        refreshLayout6.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();

        iconImage.setVisibility(View.INVISIBLE);
        if (groups != null && groups.size() > 0) {
            refreshLayout6.setVisibility(View.GONE);
        } else {
            refreshLayout6.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Cancelling and dropping the request makes loadClockData build a new request and listener
        // instead of reusing the old one.
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
        loadClockData();
    }

    @Override
    public void dispatchMessage(android.os.Message message) {
        super.dispatchMessage(message);

        if (message.what == 201) {
            groups.clear();
            adapter.setGroups(groups);
            adapter.notifyDataSetChanged();
            loadingDialog.dismiss();
        } else if (message.what == 203) {
            // For each selected member, the groups are scanned until removeClock reports a hit. A
            // group left with no rows is removed, and the break ends that member's scan, so the
            // shifted indexes are never read.
            for (ClockInfo clockInfo : selectedUsers.values()) {
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).removeClock(clockInfo)) {
                        if (groups.get(i).groups.size() <= 0) {
                            groups.remove(i);
                        }
                        break;
                    }
                }
            }
            // Selection state is reset before onLoad runs, so the badge hides and the select-all
            // control shows the cleared state.
            allSelected = false;
            selectedUsers.clear();
            adapter.setGroups(groups);
            updateSelectAllView();
            onLoad();
            adapter.notifyDataSetChanged();
            loadingDialog.dismiss();
            ToastHelper.showToast(DeleteMembersActivity.this, "删除成功");
            // Closes the screen one second after the success toast, leaving time to show the
            // trimmed list.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } else if (message.what == 202) {
            loadingDialog.dismiss();
            ToastHelper.showToast(DeleteMembersActivity.this, (String) message.obj);
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            hideLoading();

            if (message.what == msgFail) {
                ToastHelper.showToast(DeleteMembersActivity.this, (String) message.obj);
            }

        }
    }
}
