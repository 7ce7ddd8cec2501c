/*
 * Lets the user switch start-of-class reminders for one live course on or off and add that course
 * to the device calendar. onCreate takes the live detail from LiveDetailActivity and finishes at
 * once when it is null; otherwise it asks CourseCache to load the per-group switch states under
 * the "live_remind" key through the handler. Toggling the switch sends a remind request, and the
 * handler messages and the cancelTasks and showFooterFail overrides then settle the switch and the
 * remindStates map, which onDestroy writes back to the cache. The calendar row checks the
 * write-calendar permission first and reaches onFinish either directly or from
 * onPermissionGranted.
 */
package com.welrovex.jdxk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.LiveRemindData;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.SwitchView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;

public class StartRemindActivity extends RefreshListPage implements View.OnClickListener {
    private LinearLayout titleLeft;
    private TextView titleText;

    private TextView studyFontText;
    private GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean liveDetail;
    
    private RelativeLayout gotoSettingLayout, addCalendarLayout;
    private SwitchView remindSwitch;
    private BaseRequest<BaseResponseData> remindRequest;
    /**
     * Reused for every toggle, so cancelTasks reads the remind value (1 on, 0 off) of the most
     * recent setRemind call.
     */
    private LiveRemindData remindData;
    private String liveId;

    // remind switch state per group, persisted in the cache
    private HashMap<Long, RemindState> remindStates = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_remind);

        remindData = new LiveRemindData();
        // When no live detail is available the page finishes before any view or listener is set
        // up; liveDetail then stays null, which onDestroy checks before saving.
        liveDetail = LiveDetailActivity.cancelRequests();
        if (liveDetail == null) {
            finish();
            return;
        }
        // Passed with the live name and times when the calendar event is added in onFinish.
        liveId = LiveDetailActivity.onFinish();

        remindSwitch = (SwitchView) findViewById(R.id.asr_toggle);
        gotoSettingLayout = (RelativeLayout) findViewById(R.id.asr_rl_goto_setting);
        addCalendarLayout = (RelativeLayout) findViewById(R.id.asr_rl_addCalend);
        studyFontText = (TextView) findViewById(R.id.asr_tv_study_font);
        titleText = (TextView) findViewById(R.id.tv_title_text);
        titleText.setText("开课提醒");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);

        // The loaded map arrives through the handler; dispatchMessage accepts it under what 104
        // only when it is a HashMap.
        CourseCache.getInstance().load(handler, "live_remind");
        
        remindSwitch.setTouchChangeListener(new SwitchView.StateChangedListener() {
            @Override public void toggleToOn(View v) {
                setRemind(1);
            }

            @Override public void toggleToOff(View v) {
                setRemind(0);
            }
        });
        addCalendarLayout.setOnClickListener(this);
        gotoSettingLayout.setOnClickListener(this);
        titleLeft.setOnClickListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so returning from system settings updates the page: with
        // notifications enabled the switch shows and the settings row hides; otherwise the switch
        // becomes INVISIBLE, keeping its space, and the settings row shows.
        boolean remindEnable = ToastHelper.isNotificationEnabled(this);
        remindSwitch.setVisibility(remindEnable ? View.VISIBLE : View.INVISIBLE);
        gotoSettingLayout.setVisibility(remindEnable ? View.GONE : View.VISIBLE);

        if (remindEnable) {
            studyFontText.setText("直播课开始前十分钟,系统会用推送提醒你上课。");
        } else {
            studyFontText.setText("你当前关闭了系统推送通知，开课提醒无法发送，为了避免你错过上课时间，请在设置中打开。");
        }
    }

    /**
     * Sends the reminder choice for the current group, 1 for on and 0 for off. A request still in
     * flight is cancelled first so only the latest toggle's response drives the result. Success
     * posts what 101, which this class's switch does not handle, leaving it to
     * super.dispatchMessage; failure posts 102 with the server message, or a fallback text when
     * that is null or empty.
     */
    private void setRemind(int remind) {
        remindData.groupId = liveDetail.groupId;
        remindData.remind = remind;
        if(remindRequest != null){
            remindRequest.cancelRequest();
        }
        showToastMessage(getString(R.string.loading));
        remindRequest = ApiService.getInstance().remindLive(remindData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<BaseResponseData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(101);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        message.obj = errorMsg;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(remindRequest);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (liveDetail != null) {
            CourseCache.getInstance().save("live_remind", remindStates);
        }
    }

    /**
     * Runs the base handling first; then 102 shows the error text, 104 installs the cached state
     * map and sets the switch from this group's entry, and 105 turns the switch on.
     */
    @SuppressWarnings("all") @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);

        switch (msg.what) {
            case 102:
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            case 104:
                if (msg.obj instanceof HashMap) {
                    remindStates = (HashMap<Long, RemindState>) msg.obj;

                    // A group with no stored entry shows as on, matching RemindState's default of
                    // opened = true.
                    RemindState state = remindStates.get(liveDetail.groupId);
                    if (state == null) {
                        remindSwitch.setOpened(true);
                    } else {
                        remindSwitch.setOpened(state.opened);
                    }
                }
                break;
            case 105:
                remindSwitch.setOpened(true);
                break;
        }
    }

    /**
     * Records the outcome of the last setRemind call: remind 0 stores opened = false for this
     * group and any other value stores true, creating the entry if absent. The switch is changed
     * only when it disagrees, so a switch the user already moved is left as it is.
     */
    @Override
    public void cancelTasks() {
        loadingDialog.dismiss();
        if (remindData.remind == 0) {
            if (remindStates.containsKey(liveDetail.groupId)) {
                remindStates.get(liveDetail.groupId).opened = false;
            } else {
                RemindState state = new RemindState();
                state.opened = false;
                remindStates.put(liveDetail.groupId, state);
            }

            if (remindSwitch.isOpened()) {
                remindSwitch.setOpened(false);
            }
        } else {
            if (remindStates.containsKey(liveDetail.groupId)) {
                remindStates.get(liveDetail.groupId).opened = true;
            } else {
                RemindState state = new RemindState();
                state.opened = true;
                remindStates.put(liveDetail.groupId, state);
            }

            if (!remindSwitch.isOpened()) {
                remindSwitch.setOpened(true);
            }
        }
    }

    @Override
    public void showFooterFail() {
        loadingDialog.dismiss();
        // request failed: revert the switch
        remindSwitch.setOpened(!remindSwitch.isOpened());
    }

    @Override
    public void hideFooter() {
    }

    /**
     * The settings row opens the general system settings screen; onResume re-evaluates the
     * notification state when the user comes back.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.asr_rl_goto_setting:
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(settingsIntent);
                break;
            case R.id.asr_rl_addCalend:
                // Without WRITE_CALENDAR the permission is requested with requestCodeSecond and
                // the click returns; onPermissionGranted resumes with onFinish once that code is
                // granted.
                if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Show permission request popup
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(),
                            new String[]{Manifest.permission.WRITE_CALENDAR},
                            requestCodeSecond);
                    return;
                }
                onFinish();
                break;
        }
    }

    /**
     * Adds the live course to the device calendar, using its name as the title together with
     * liveId and its start and end times. deleteEventsByTitle runs with the same name before the
     * add, so a repeated tap goes through removal under that title before adding again.
     * loadingDialog is dismissed before the success or failure text is shown.
     */
    private void onFinish() {
        MobclickAgent.onEvent(this, "Live_remind_calendar");
        showToastMessage("正在添加...");

        CalendarUtils.deleteEventsByTitle(this, liveDetail.name);
        boolean add = CalendarUtils.addCalendarEvent(StartRemindActivity.this, liveDetail.name, liveId, liveDetail.startTime, liveDetail.endTime);
        loadingDialog.dismiss();
        if (add) {
            ToastHelper.showToast(this, "添加成功");
        } else {
            ToastHelper.showToast(this, "添加失败");
        }
    }

    @Override
    public void onPermissionGranted(int permissionResult) {
        super.onPermissionGranted(permissionResult);
        switch (permissionResult) {
            case requestCodeSecond:
                onFinish();
                break;
        }
    }

    /**
     * Kept in remindStates, which is saved through CourseCache; a new instance starts opened.
     */
    private static class RemindState implements Serializable {
        public boolean opened = true;
    }
}
