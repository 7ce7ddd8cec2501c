/*
 * Keeps a home-page poll running while the app is in the foreground, using one-shot AlarmManager
 * alarms that broadcast a task's action string. scheduleTask makes a task current and fires it at
 * once. The receiver maps the action to its task, and each trigger sends a request if a full
 * interval has passed since lastHeartBeatTime. It then rearms the alarm one interval later through
 * rescheduleTask, so the loop runs until stopTask or cancelCurrentTask. The response updates the
 * album timestamp and broadcasts the unread count. A pending alert is stored in fields and shown
 * on the main thread through message 0 and handleMessage.
 */
package com.welrovex.jdxk.manager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetStudentAlertData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.LogUtils;

import java.util.HashMap;

/**
 * 心跳管理
 */
public class HeartBeatManager implements MessageCallback{

    /**
     * Created lazily by the synchronized getInstance; the constructor registers the receiver, so
     * it must run only once.
     */
    private static HeartBeatManager instance = null;

    /**
     * Tasks keyed by action string; each key must also be added to the IntentFilter in the
     * constructor, or its alarms never reach alarmReceiver.
     */
    private HashMap<String, HeartBeatTask> tasks = new HashMap<String, HeartBeatTask>();

    private AlarmManager alarmManager = null;
    private HeartBeatTask currentTask;

    /**
     * Time of the last request sent; scheduleTask resets it to 0, so the first trigger after
     * scheduling always sends.
     */
    private long lastHeartBeatTime;

    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            // Alarms that arrive with an empty action or while the app is in the background are
            // dropped, and nothing rearms them, so the cycle stays stopped until scheduleTask or
            // restartCurrentTask runs.
            if (!CommonUtils.isEmpty(str) && CommonUtils.isAppForeground(context)) {
                HeartBeatTask task = tasks.get(str);
                if (task != null) {
                    task.onTrigger();
                }
            }
        }
    };

    /**
     * Binds an action string, its repeat interval and the PendingIntent that the alarm fires for
     * it.
     */
    abstract class HeartBeatTask {
        public String action;
        public long intervalMillis;
        public PendingIntent pendingIntent;
        protected String tag;

        /**
         * @param interval
         *            interval in milliseconds
         */
        public HeartBeatTask(String act, long interval) {
            action = act;
            intervalMillis = interval;
            // The PendingIntent wraps a broadcast Intent carrying only the action, so each action
            // gets its own PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one for the same
            // action.
            pendingIntent =
                    PendingIntent.getBroadcast(MyApplication.getInstance().getApplication(), 0, new Intent(action),
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        public abstract void onTrigger();
    }

    class HomePageHeartBeat extends HeartBeatTask {
 

        public HomePageHeartBeat() {
            // Repeats every 30000 ms; the action string must match the one added to the filter in
            // the constructor.
            super("JDXK_TIME_PENDING_INTENT_HOME_PAGE", 1000 * 30);
            tag = "HomePageHeartBeat";
        }

        @Override
        public void onTrigger() {
            // Throttles requests, for example with the last send at t=100000 and a trigger at
            // t=120000: 100000 <= 90000 is false, so no request is sent, but the alarm is still
            // rearmed below.
            if (lastHeartBeatTime <= System.currentTimeMillis() - intervalMillis) {
                LogUtils.log(tag, "handleHeartBeat");
                lastHeartBeatTime = System.currentTimeMillis();
                MyApplication.getInstance().addIndexHeartReqest(new GetStudentAlertData(),
                        new BaseRequest.BaseResponseListener<GetStudentAlertData.StudetnAlertData>() {
                            @Override
                            public void onResponse(BaseRequestData request, int errorCode, String errorMsg,
                                    BaseResponse<GetStudentAlertData.StudetnAlertData> response) {
                                // The message count and the alert are handled only inside this
                                // branch, so a response without update info changes nothing.
                                if (errorCode == BaseResponse.RESPONSE_CODE_OK && response.data.boughtAlbumUpdateInfo != null) {
                                    // 通知已购界面更新
                                    if (response.data.boughtAlbumUpdateInfo.lastestUpdateTime > latestAlbumUpdateTime) {
                                        // Only a strictly newer update time refreshes the album
                                        // data and the bought badge; equal or older times are
                                        // ignored.
                                        latestAlbumUpdateTime = response.data.boughtAlbumUpdateInfo.lastestUpdateTime;
                                        AlbumManager.getInstance().checkUpdate(response.data.boughtAlbumUpdateInfo);
                                        MainActivity.updateBoughtBadge(response.data.boughtAlbumUpdateInfo);

                                    }
                                    // 更新消息未读数量
                                    notifyUnreadMessageCount(response.data.msgCount);
                                    // 领取弹窗
                                    GetStudentAlertData.StudetnAlertData.ShareFreeReceiveAlert alert = response.data.shareFreeReceiveAlert;
                                    if (alert != null) {
                                        // These fields are read later on the main thread by
                                        // showAlertDialog; a second alert arriving before the
                                        // dialog is shown overwrites the first.
                                        alertId = alert.id;
                                        alertName = alert.name;
                                        alertType = alert.type;
                                        // Message 0 is delivered to handleMessage on the main
                                        // looper, which opens the dialog.
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        });
            }
            // Rearms whether or not a request was sent in this trigger.
            rescheduleTask(action);
        }
    }


    // 首页最新的课程更新时间
    public static long latestAlbumUpdateTime;
    // 未读消息数
    private static int unreadMessageCount = 0;
    private long alertId;
    private String alertName;
    private int alertType;
    /**
     * Posts to the main looper and calls back into this object's handleMessage.
     */
    private WeakHandlers.WeakHandler handler;

    /**
     * Registers the receiver on the application context so alarms are received independently of
     * any activity.
     */
    private HeartBeatManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
        MyApplication.getInstance().getApplication().registerReceiver(alarmReceiver, filter);
        alarmManager = (AlarmManager) MyApplication.getInstance().getApplication().getSystemService(Context.ALARM_SERVICE);

        HomePageHeartBeat homeHeartTask = new HomePageHeartBeat();
        tasks.put(homeHeartTask.action, homeHeartTask);
        handler = new WeakHandlers.WeakHandler(Looper.getMainLooper(), this);
    }

    public static synchronized HeartBeatManager getInstance() {
        if (instance == null) {
            instance = new HeartBeatManager();
        }
        return instance;
    }

    /**
     * Static so it can be called without the manager; stores the count and broadcasts it in the
     * "count" extra.
     */
    public static void notifyUnreadMessageCount(int count) {
        unreadMessageCount = count;
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.meeeagecountchange");
        intent.putExtra("count", count);
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    /**
     * Switching tasks cancels the previous task's alarm first. With no network (type -1) the task
     * still becomes current, but no alarm is set.
     */
    public synchronized void scheduleTask(String action) {
        HeartBeatTask task = tasks.get(action);
        if (task != null) {
            if (currentTask != null) {
                if (currentTask != task) {
                    alarmManager.cancel(currentTask.pendingIntent);
                }
            }
            currentTask = task;
            lastHeartBeatTime = 0;
            // -1 means no network
            if (CommonUtils.getNetworkType(MyApplication.getInstance().getApplication()) != -1) {
                // Fires immediately; later triggers are spaced by rescheduleTask.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), currentTask.pendingIntent);
            }
        }
    }

    /**
     * Restarts the current task immediately. lastHeartBeatTime is kept, so a trigger within the
     * interval skips the request but still rearms.
     */
    public synchronized void restartCurrentTask() {
        if (currentTask != null) {
            alarmManager.cancel(currentTask.pendingIntent);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), currentTask.pendingIntent);
        }
    }

    /**
     * Keeps currentTask, so restartCurrentTask can resume the same task later.
     */
    public synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            alarmManager.cancel(currentTask.pendingIntent);
        }
    }

    /**
     * Clearing currentTask makes any trigger already in flight a no-op in rescheduleTask.
     */
    public synchronized void stopTask(String action) {
        if (currentTask != null) {
            if (action != null && action.equals(currentTask.action)) {
                alarmManager.cancel(currentTask.pendingIntent);
                currentTask = null;
            }
        }
    }

    /**
     * Only rearms if the triggering action is still the current task, so a stale trigger after
     * stopTask or a task switch does not restart its alarm.
     */
    private synchronized void rescheduleTask(String action) {
        if (currentTask != null) {
            if (action != null && action.equals(currentTask.action)) {
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + currentTask.intervalMillis,
                        currentTask.pendingIntent);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                showAlertDialog();
                break;
            default:
                break;
        }
    }

    private void showAlertDialog() {
        // Needs a live MainActivity; if there is none, or it is finishing, the stored alert is not
        // shown.
        final BaseActivity activity = MainActivity.getInstance();
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    switch (v.getId()) {
                        // Every tap on the root dismisses the dialog; type 1 opens an album and
                        // type 2 a live page, both keyed by alertId, and other types only dismiss.
                        case R.id.sad_ll_root:
                            if (alertType == 1) {
                                Intent intent2 = new Intent(activity, AlbumActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.putExtra("albumId", alertId);
                                activity.startActivity(intent2);
                            }else if (alertType == 2) {
                                Intent intent = new Intent(activity, LiveDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("liveId", alertId);
                                activity.startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            View contentView = View.inflate(activity, R.layout.share_alert_dialog, null);
            LinearLayout llRoot = (LinearLayout) contentView.findViewById(R.id.sad_ll_root);
            TextView tvName = (TextView) contentView.findViewById(R.id.sad_tv_name);
            TextView tvType = (TextView) contentView.findViewById(R.id.sad_tv_type);
           
            tvName.setText(alertName);
            // Any type other than 1 or 2 leaves the type label empty.
            String typeString="";
            if (alertType==1) {
                typeString="课程领取成功，跳转到详情";
            }else if (alertType==2) {
                typeString="直播课领取成功，跳转到详情";
            }
            tvType.setText(typeString);
            llRoot.setBackgroundDrawable(CommonUtils.createRoundedBackground("#FFFFFF", 10.0F));
            llRoot.setOnClickListener(onClickListener);
            dialog.show();
            // The custom layout is set after show(), replacing the content the AlertDialog sets up
            // when it is shown.
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.dialog_style);
                WindowManager.LayoutParams params = window.getAttributes();
                // Fixes the dialog width to the dialog_width dimension resource.
                params.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
                window.setAttributes(params);
            }
        }

    }
}
