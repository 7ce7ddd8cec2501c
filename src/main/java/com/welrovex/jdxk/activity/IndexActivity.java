/*
 * Start screen that prepares the app and then sends the user to the right first screen. onCreate
 * clears notifications, starts the push SDK, stores the screen size, reads the saved token and
 * uid, posts the device id as the channel code if still needed, and reads the push extras; then,
 * after a storage permission request or a 2 s delay, cancelTasks runs. A user without a saved
 * token or uid is routed at once by cancelRequests. Otherwise cancelTasks shows the kickout dialog
 * or restores message sessions, and routing happens when message 103 reaches handleMessage.
 * cancelRequests picks the target activity from pushType and the stored login state, starts it and
 * finishes this one.
 */
package com.welrovex.jdxk.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.AlbumStudyStatusActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostChannelData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;
import com.igexin.sdk.PushManager;
import com.netease.nimlib.sdk.NIMClient;

import java.io.File;
import java.util.HashMap;

public class IndexActivity extends BaseActivity implements MessageCallback {
    /**
     * Weak handler bound to this activity; it is also handed to CourseDownloader.removeListener2
     * in cancelTasks.
     */
    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);
    private String token;
    private long userId;
    /**
     * Set from the "pushtype" extra; -1 marks a launch without a push target.
     */
    private int pushType;
    private long targetId;
    private String targetName;
    private String targetTitle;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 103:
                cancelRequests();
                break;
        }
    }
    /**
     * Routes to the first screen and finishes this one; it must run after onCreate has read the
     * push extras.
     */
    private void cancelRequests(){
        Intent intent = new Intent();
        if (pushType == -1) {
            // interests_state 0 sends the user to SelectInterestActivity; value 1 also triggers
            // uploadInterests before the login checks.
            int interestsSate = SharedPrefs.getInstance().getInt2("last_login", "interests_state", 0);
            if (interestsSate == 0) {
                intent.setClass(IndexActivity.this, SelectInterestActivity.class);
            } else {
                if (interestsSate == 1) AppConfig.getInstance().uploadInterests();
                String key = SharedPrefs.getInstance().getString("last_login","login_last_status","");
                // With no stored login_last_status the main screen opens directly; with one, a
                // logged-out user goes to LoginFirstActivity with "kickout" set.
                if (TextUtils.isEmpty(key)) {
                    intent.setClass(IndexActivity.this, MainActivity.class);
                } else {
                    if (AppConfig.getInstance().isLoggedIn()) {
                        intent.setClass(IndexActivity.this, MainActivity.class);
                    } else {
                        intent.setClass(IndexActivity.this, LoginFirstActivity.class);
                        intent.putExtra("kickout", true);
                    }
                }
            }
        } else {
            HashMap<String, String> map = new HashMap<>();
            // Types 1, 2, 4 and 5 need a target id and type 3 needs a non-empty URL; when that
            // data is missing, the chain falls through to MainActivity. E.g. pushType 2 with
            // target -1 opens MainActivity and logs an empty destination map.
            if (pushType == 1 && targetId != -1) {
                map.put("destination", "course");
                intent.setClass(IndexActivity.this, CourseActivity.class);
                intent.putExtra("courseId", targetId);
            } else if (pushType == 2 && targetId != -1) {
                map.put("destination", "album");
                intent.setClass(IndexActivity.this, AlbumActivity.class);
                intent.putExtra("albumId", targetId);
            } else if (pushType == 3 && targetName != null && targetName.length() > 0) {
                map.put("destination", "url");
                intent.setClass(IndexActivity.this, WebActivity.class);
                if (targetTitle == null) targetTitle = "";
                intent.putExtra("url", targetName);
                intent.putExtra("title", targetTitle);
            } else if (pushType == 4 && targetId != -1) {
                map.put("destination", "teacher");
                intent.setClass(IndexActivity.this, TeacherActivity.class);
                intent.putExtra("teacherId", targetId);
            } else if (pushType == 5 && targetId != -1) {
                map.put("destination", "project");
                intent.setClass(IndexActivity.this, TopicActivity.class);
                intent.putExtra("topicId", targetId);
            } else if (pushType == 7){
                map.put("destination", "mycourse");
                intent.setClass(IndexActivity.this, MainActivity.class);
                // Types 7 and 8 both log "mycourse" but open MainActivity with "positon" 1 and 3.
                intent.putExtra("positon", 1);
            } else if (pushType == 8) {
                map.put("destination", "mycourse");
                intent.setClass(IndexActivity.this, MainActivity.class);
                intent.putExtra("positon", 3);
            } else if (pushType == 9) {
                // Types 9 to 14 add no destination to the analytics map.
                intent.setClass(IndexActivity.this, MessageActivity.class);
            } else if (pushType ==10 ) {
                intent.setClass(IndexActivity.this, AlbumStudyStatusActivity.class);
                intent.putExtra("albumId",targetId);
            } else if (pushType == 11) {
                intent.setClass(IndexActivity.this, GroupActivity.class);
                intent.putExtra("groupId",targetId);
            } else if (pushType == 12) {
                intent.setClass(IndexActivity.this, GroupChatActivity.class);
                intent.putExtra("tId",""+targetId);
            } else if (pushType == 13) {
                intent.setClass(IndexActivity.this, LiveDetailActivity.class);
                intent.putExtra("liveId",targetId);
            } else if (pushType == 14) {
                intent.setClass(IndexActivity.this, TryStudyEntrenceActivity.class);
                intent.putExtra("packageId",targetId);
            } else {
                intent.setClass(IndexActivity.this, MainActivity.class);
            }
            // Type 6 has no branch above, so it opens MainActivity and is logged as "home".
            if (pushType == 6) {
                map.put("destination", "home");
            }
            // Every push launch logs a "Push" event, even when the map is empty.
            MobclickAgent.onEvent(this, "Push", map);
            intent.putExtra("jump",true);
            // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, so Back does not
            // return to screens left from before the push.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
        // The same no-animation resource is used for enter and exit.
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system brings an existing task to the front through this activity, it finishes
        // at once instead of rerunning start-up over the running app.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_index);
        StatusBarUtils.applyStatusBar(this);
        NotificationManager manager=((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // All notifications are cleared on launch, and the notification id is reset to 1000.
        manager.cancelAll();
        MyApplication.notificationId = 1000;
        pendingTag = "欢迎页";
        pendingState = 1;
        PushManager.getInstance().initialize(getApplicationContext());
        PushManager.getInstance().getClientid(getApplicationContext());
        AppConfig.getInstance().uploadDeviceToken();
        // Screen width and height cap bitmap sizes and are saved to prefs under last_login.
        int[] dims = CommonUtils.getScreenSize(this);
        BitmapUtils.maxWidth = dims[0];
        BitmapUtils.maxHeight = dims[1];
        MyApplication.SCREEN_WIDTH = dims[0];
        SharedPrefs.getInstance().putInt2("last_login", "screen_width", dims[0]);
        SharedPrefs.getInstance().putInt2("last_login", "screen_height", dims[1]);
        token = SharedPrefs.getInstance().getString("last_login", "token", null);
        userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        // Defaults to true, so the channel code is posted on each launch with a token until one
        // post succeeds.
        boolean needPostChannel = SharedPrefs.getInstance().getBoolean("last_login", "need_post_channel", true);
        if (token != null && token.length() > 0 && needPostChannel) {
            // 发送渠道号
            String uuid = CommonUtils.getDeviceId();
            if (!TextUtils.isEmpty(uuid)) {
                showPermissionDialog(uuid);
            }
        }
        Intent intent = getIntent();
        pushType = intent.getIntExtra("pushtype", -1);
        targetId = intent.getLongExtra("target", -1);
        targetName = intent.getStringExtra("targetName");
        targetTitle = intent.getStringExtra("title");
        // Without storage permission, the request is shown after 1 s and routing waits for
        // onRequestPermissionsResult; with it, routing starts after 2 s.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(currentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            },1000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelTasks();
                }
            },2000);
        }
        MobclickAgent.setDebugMode(true);
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    private void cancelTasks(){
        // No uid or no token counts as logged out and routes immediately.
        if (userId == -1 || token == null) {
            cancelRequests();
        }else {
            // When the NIM client will not auto-login, the kickout dialog is shown instead of
            // restoring sessions.
            if (NIMClient.getStatus().wontAutoLogin()) {
                MyApplication.showKickoutDialog();
            } else {
                CourseDownloader.getInstance().removeListener2(handler);
                MessageCacheManager.getInstance().restoreSessions();
            }
            clearCacheDirs();
        }
    }

    private void clearCacheDirs(){
        // Prepares the user download directory and its Unhandled subfolder; this runs only for a
        // logged-in user.
        AppLogger.prepareDir(FileUtils.getUserDownloadDir().getAbsolutePath());
        AppLogger.prepareDir(FileUtils.getUserDownloadDir().getAbsolutePath() + File.separator + "Unhandled");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       // Routing continues whether or not the permission was granted.
       cancelTasks();
    }

    /**
     * Posts the device id as the channel code; need_post_channel is cleared only on success, so a
     * failed post is retried on a later launch.
     */
    private void showPermissionDialog(String uuid){
        PostChannelData data = new PostChannelData();
        data.code = uuid;
        addRequest(ApiService.getInstance().postChannel(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String desc, BaseResponse<BaseResponseData> baseResponse) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    SharedPrefs.getInstance().putBoolean2("last_login", "need_post_channel", false);
                }
            }
        }));
    }
}
