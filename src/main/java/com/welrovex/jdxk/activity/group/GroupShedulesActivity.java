/*
 * Shows a group's course schedule as a list loaded from the API, and lets pages opened with an
 * editable type add, edit and delete entries. onCreate reads groupId and type from the intent,
 * builds the list with a spacer header and an add footer, then requests the schedules. Network
 * callbacks fill schedules and post message codes to handler, and handleMessage refreshes the
 * adapter or shows a toast. Deletes start from the adapter through onProgress and leave the list
 * only after the server confirms; adds and edits go through GroupSheduleEditActivity and return
 * through onActivityResult.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.GroupScheduleAdapter;
import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.listener.ProgressListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteGroupScheduleData;
import com.welrovex.jdxk.net.data.GetGroupSheduleData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 讨论组的课程表
 */
public class GroupShedulesActivity extends BaseActivity implements MessageCallback, ProgressListener {

    /**
     * Network callbacks post message codes through this handler instead of updating views
     * themselves; handleMessage acts on the codes.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * One list instance is passed to the adapter and read by the item click handler; it is changed
     * in place (clear, add, set, remove), so those references stay valid.
     */
    private ArrayList<GroupShedule> schedules;
    private GroupScheduleAdapter adapter;
    /**
     * Holds -1 when the intent has no groupId; it is sent as is with the load request and to the
     * edit screen.
     */
    private long groupId;
    // 获取此页面的方式
    private int type;
    private ListView listView;
    private TextView titleRightView;
    private TextView addScheduleView;
    private View footerView;

    @Override
    public void handleMessage(Message msg) {
        // Codes 101 and 103 redraw from schedules; 102 and 104 carry an error string that the
        // callbacks have already defaulted.
        switch (msg.what) {
            case 101:
                adapter.replaceSchedules(schedules);
                break;
            case 102:
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            case 103:// 删除日程
                // Removes only the first schedule with this id; if none matches, the adapter is
                // still given the unchanged list.
                long scheduleId = (Long) msg.obj;
                for (int i = 0; i < schedules.size(); i++) {
                    if (schedules.get(i).id == scheduleId) {
                        schedules.remove(i);
                        break;
                    }
                }
                adapter.replaceSchedules(schedules);
                break;
            case 104:
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_shedules);
        groupId = getIntent().getLongExtra("groupId", -1);
        // Defaults to 2, outside the editable values 0 and 1, so an intent without type gives a
        // read-only page: no edit button, no add footer, and item clicks are ignored.
        type = getIntent().getIntExtra("type", 2);
        initViews();
        // initViews must run first, because the load callback writes into schedules and
        // handleMessage uses adapter, both created there.
        loadSchedules();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listview);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("课程表");

        // 编辑按钮
        titleRightView = (TextView) findViewById(R.id.title_right);
        titleRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode adds the footer back and sets the adapter again so the list is
                // rebuilt with it; entering edit mode removes the add footer while rows are being
                // edited.
                if (adapter.isEditable()) {// 退出编辑模式
                    adapter.setEditable(false);
                    titleRightView.setText("编辑");
                    listView.addFooterView(footerView, null, true);
                    listView.setAdapter(adapter);
                } else {// 进入编辑模式
                    adapter.setEditable(true);
                    titleRightView.setText("完成");
                    listView.removeFooterView(footerView);
                }
            }
        });

        // 只有 type 为 0 或 1 时可编辑
        if (type == 1 || type == 0) {
            titleRightView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the title bar spacing, and an invisible view receives no clicks, so
            // the edit toggle cannot run for read-only types.
            titleRightView.setVisibility(View.INVISIBLE);
        }

        // 尾部
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_activity_shedules, null);
        addScheduleView = (TextView) footerView.findViewById(R.id.text_add_shedule);
        addScheduleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(GroupShedulesActivity.this, GroupSheduleEditActivity.class);
                addIntent.putExtra("groupId", groupId);
                // Request code 106 marks an add; onActivityResult reloads the whole list when the
                // editor returns result=true.
                startActivityForResult(addIntent, 106);
            }
        });
        // The footer is inflated without a parent, so it is given list layout params here to fill
        // the width.
        ListView.LayoutParams layoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(layoutParams);

        if (type == 1 || type == 0) {
            listView.addFooterView(footerView);
        }

        // The cast happens after the multiplication, so a 1.5px dimension gives (int) 7.5 = 7px
        // rather than 5px.
        ListView.LayoutParams layoutParamsHeader = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.size_1dip) * 5));
        View headerView = new View(this);
        headerView.setLayoutParams(layoutParamsHeader);
        // The header and footer are added before setAdapter below, so the ListView wraps the
        // adapter with them and each row position is shifted by one.
        listView.addHeaderView(headerView);

        schedules = new ArrayList<GroupShedule>();
        adapter = new GroupScheduleAdapter(this, schedules, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type != 1 && type != 0) {
                    return;
                }
                // The id, not the position, indexes schedules, because the spacer header shifts
                // positions by one. Header and footer rows get id -1 from ListView's header
                // wrapper and fail the id < 0 check. This relies on GroupScheduleAdapter returning
                // the row index as the item id.
                if (schedules.size() <= (int) id || id < 0) {
                    return;
                }
                Intent editIntent = new Intent(GroupShedulesActivity.this, GroupSheduleEditActivity.class);
                // The schedule reaches the editor as a serialized extra, so edits come back as a
                // new object in onActivityResult under code 105.
                editIntent.putExtra("schedule", (Serializable) schedules.get((int) id));
                editIntent.putExtra("groupId", groupId);
                startActivityForResult(editIntent, 105);
            }
        });
    }

    private void loadSchedules() {
        GetGroupSheduleData requestData = new GetGroupSheduleData();
        requestData.groupId = groupId;
        addRequest(ApiService.getInstance().getGroupSchedule(requestData, new BaseRequest.BaseResponseListener<GetGroupSheduleData.GroupSheduleData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<GetGroupSheduleData.GroupSheduleData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Each success clears and refills the list in place, so a reload after an add
                    // replaces every row; a null list from the server leaves it empty.
                    schedules.clear();
                    if (response.data.list != null) {
                        for (GroupShedule schedule : response.data.list) {
                            schedules.add(schedule);
                        }
                    }
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    // Falls back to a fixed message when the server gives a null or empty error
                    // string.
                    msg.obj = (errorMsg == null || errorMsg.length() <= 0) ? "加载课程表失败" : errorMsg;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    @Override
    public void onProgress(int type, final long scheduleId) {

        DeleteGroupScheduleData requestData = new DeleteGroupScheduleData();
        requestData.scheduleId = scheduleId;

        addRequest(ApiService.getInstance().deleteGroupSchedule(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<BaseResponseData> baseResponse) {
                Message msg = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // scheduleId is autoboxed to Long here and unboxed again by the cast in case
                    // 103.
                    msg.obj = scheduleId;
                    msg.what = 103;
                } else {
                    msg.obj = (errorMsg == null || errorMsg.length() <= 0) ? "删除活动失败" : errorMsg;
                    msg.what = 104;
                }
                handler.sendMessage(msg);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need RESULT_OK and non-null data; a cancelled editor leaves the list
        // unchanged.
        if (requestCode == 106 && resultCode == RESULT_OK && data != null) {// 添加日程返回
            if (data.getBooleanExtra("result", false)) {
                loadSchedules();
            }
        } else if (requestCode == 105 && resultCode == RESULT_OK && data != null) {// 编辑日程返回
            // The edited copy replaces the entry with the same id in place, without a reload; if
            // no id matches, nothing changes.
            GroupShedule scheduleResult = (GroupShedule) data.getSerializableExtra("schedule");
            if (scheduleResult != null) {
                for (int i = 0; i < schedules.size(); i++) {
                    GroupShedule schedule = schedules.get(i);
                    if (schedule.id == scheduleResult.id) {
                        schedules.set(i, scheduleResult);
                        adapter.replaceSchedules(schedules);
                        return;
                    }
                }
            }
        }
    }
}
