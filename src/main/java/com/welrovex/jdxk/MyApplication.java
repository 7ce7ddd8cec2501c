/*
 * Sets up the app through a hot-patch application delegate and holds its process-wide state: the
 * single instance, a static main handler, the forced-logout dialog and the list of open report
 * screens. Patching and multidex are installed when the base context is attached; onCreate then
 * stores the instance and, only in the main process, installs crash handling, leak detection,
 * analytics, speech and IM observers. A kickout request goes through the handler to
 * showKickoutDialog, whose confirm button wipes login data across the managers and restarts at the
 * login screen. The report methods let a caller close every tracked report screen at once.
 */
package com.welrovex.jdxk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.learn.ExerciseReportActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImLoginManager;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetStudentAlertData;
import com.welrovex.jdxk.tinker.TinkerManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ProcessUtils;
import com.iflytek.cloud.SpeechUtility;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.util.ArrayList;

/**
 * Only one instance is expected: onCreate stores it in the static field that getInstance and the
 * static dialog code read, so they must not run before onCreate.
 */
public class MyApplication extends DefaultApplicationLike {
    public static MyApplication getInstance() {
        return instance;
    }

    private static MyApplication instance;
    public static int SCREEN_WIDTH;
    public static boolean BACK_TO_FOREGROUND = true;
    public static long identifyId = 0l;
    public static final String READY_STUDY = "READY_STUDY";//开始学习
    public static final String STUDY = "STUDY";//继续学习
    public static final String COMPLETE = "COMPLETE";//完成学习
    /**
     * Counter used by the push receiver as the notification id for stacked pushes, so their ids
     * run 1000, 1001, … and stay clear of id 0, which other pushes share.
     */
    public static int notificationId = 1000;
    private ArrayList<ExerciseReportActivity> reportActivitys;   //报告

    private static final int KICKOUT = 101;
    /**
     * Handle to the last heartbeat-alert request, kept so the next call can cancel it.
     */
    private BaseRequest indexHeartRequest = null;
    private static AlertDialog kickoutDialog;
    /**
     * Guards against stacking dialogs; it stays true for 500 ms after dismissal, so a kickout that
     * arrives in that window is ignored.
     */
    private static boolean isKickoutShowing = false;
    /**
     * Static handler created with the no-argument constructor, so it is bound to the looper of the
     * thread that loads this class; KICKOUT messages are turned into dialog display on that
     * thread.
     */
    private static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case KICKOUT:
                    showKickoutDialog();
                    break;
                default:
                    break;
            }
        }
    };

    public static Handler getMainHandler(){
        return mHandler;
    }

    public static void hideKiekoutDialog(){
        if(kickoutDialog != null){
            kickoutDialog.dismiss();
        }
    }

    /**
     * Shows nothing unless the app is in the foreground, no dialog is showing, and there is a
     * current activity that has window focus and is not finishing.
     */
    public static synchronized void showKickoutDialog(){
        if (!CommonUtils.isAppForeground(getInstance().getApplication()) || isKickoutShowing) {
            return;
        }
        if (BaseActivity.currentActivity() == null) {
            return;
        }
        final Activity activity = BaseActivity.currentActivity();
        if (!activity.hasWindowFocus() || activity.isFinishing()) {
            return;
        }
        isKickoutShowing = true;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_kickout, null);
        // The dialog is not cancelable, so the only way out is the confirm button.
        kickoutDialog = new AlertDialog.Builder(activity).create();
        kickoutDialog.setCancelable(false);
        kickoutDialog.show();

        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top activity is looked up again at click time rather than reusing the one
                // the dialog was shown on.
                kickoutDialog.dismiss();
                Activity topActivity = BaseActivity.currentActivity();
                // Login data, downloads, note cache, favourites, payment state and message
                // sessions are cleared and the IM session is logged out before the login screen
                // opens.
                AppConfig.getInstance().clearLoginInfo();
                CourseDownloader.getInstance().clearAll();
                NotePageLoaderCache.getInstance().clear();
                CollectManager.getInstance().clearCollected();
                PayManager.getInstance().clearAll();
                MessageCacheManager.getInstance().clearSessions();
                NIMClient.getService(AuthService.class).logout();
                NotificationManager nm = (NotificationManager) topActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();

                Intent intent = new Intent();
                // Tells any receivers listening for this action that the user has changed.
                intent.setAction("com.welrovex.jdxk.changeuser");
                instance.getApplication().sendBroadcast(intent);

                Intent intent2 = new Intent();
                intent2.setClass(topActivity, LoginFirstActivity.class);
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot return to a
                // screen of the logged-out user; the extra lets the login screen know it came from
                // a kickout.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.putExtra("kickout", true);
                topActivity.startActivity(intent2);
                topActivity.finish();
            }
        });
        // The custom view and window width are set after show(), once the AlertDialog has built
        // its own layout, so that layout does not replace them.
        kickoutDialog.setContentView(view);
        Window window = kickoutDialog.getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
        kickoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.keepLooperAlive(mHandler.getLooper());
                // The static reference is dropped so hideKiekoutDialog does nothing once this
                // dialog is gone.
                kickoutDialog = null;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isKickoutShowing = false;
                    }
                }, 500);
            }
        });
    }


    /**
     * Cancels any request still in flight before starting a new one, so at most one
     * heartbeat-alert request is outstanding.
     */
    public void addIndexHeartReqest(GetStudentAlertData data, BaseRequest.BaseResponseListener<GetStudentAlertData.StudetnAlertData> listener){
        if (indexHeartRequest != null) {
            indexHeartRequest.cancelRequest();
        }
        indexHeartRequest = ApiService.getInstance().getStudentAlert(data, listener);
    }

    public MyApplication(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex is installed before the patch manager, so classes in secondary dex files can be
        // loaded during its setup.
        MultiDex.install(base);
        // The delegate is registered with the manager before install is called on it.
        TinkerManager.setApplicationLike(this);
        //tinker
        TinkerManager.install(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        // Forwards to the real Application, because this delegate is not itself an Application.
        getApplication().registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static helpers and managers created next can reach the application.
        instance = this;
        // The IM login manager is created in every process; the rest runs only when the process
        // name equals the package name, compared ignoring case, and is skipped when the name is
        // null.
        ImLoginManager.getInstance(getApplication());
        String processName = ProcessUtils.getCurrentProcessName(instance.getApplication());
        if (processName != null && processName.equalsIgnoreCase(instance.getApplication().getPackageName())) {
            initGlobal();
        }
    }

    private void initGlobal() {
        CrashHandler.getInstance().install();
        // the rest of the setup is skipped inside LeakCanary's analyzer process
        if (!LeakCanary.isInAnalyzerProcess(getApplication())){
            LeakCanary.install(getApplication());

            // The list exists only in the main, non-analyzer process. In any other process the
            // report methods below do nothing.
            reportActivitys = new ArrayList<>();
            String deviceId = CommonUtils.getDeviceId();
            // Analytics starts with the debug or release key, chosen by AppConfig.isDebugEnv,
            // together with the device id.
            MobclickAgent.startWithConfigure(AppConfig.isDebugEnv ? new MobclickAgent.UMAnalyticsConfig(getApplication(), "YOUR_DEBUG_STATISTICS_APP_KEY", deviceId) : new MobclickAgent.UMAnalyticsConfig(getApplication(), "YOUR_STATISTICS_APP_KEY", deviceId));

            initSpeech();

            // IM status observers are registered only in the main process.
            ImLoginManager.getInstance(getApplication()).registerObservers();
        }
    }

    /**
     * The status code is not read; the method only checks that the app is in the foreground and
     * posts KICKOUT, so the dialog is built on the handler's thread.
     */
    public void showKickOutDialog(StatusCode code) {
        if(!CommonUtils.isAppForeground(getApplication())){
            //后台,不显示
            return;
        }
        mHandler.sendEmptyMessage(KICKOUT);
    }


    private void initSpeech(){
        SpeechUtility.createUtility(getApplication(), "appid=" + "YOUR_SPEECH_APP_ID");
    }


    public void addReports(ExerciseReportActivity report){
        if(reportActivitys != null){
            reportActivitys.add(report);
        }
    }

    public void removeReports(ExerciseReportActivity report){
        if(reportActivitys != null){
            reportActivitys.remove(report);
        }
    }

    /**
     * Finishes each tracked report and skips null entries; the list itself is not cleared here.
     */
    public void finishAllReports(){
        if(reportActivitys != null){
            for (int i = 0; i < reportActivitys.size(); i++) {
                ExerciseReportActivity report = reportActivitys.get(i);
                if(report != null){
                    report.finish();
                }
            }
        }

    }


}
