/*
 * Common base for the app's activities: each instance is registered with ActivityStack for its
 * lifetime, owns a loading and toast dialog, and has the requests and AsyncTasks given to
 * addRequest and addTask cancelled in onDestroy. onStop and onResume share the
 * MyApplication.BACK_TO_FOREGROUND flag: it is set when an activity stops while the app is not in
 * front, and the next resume consumes it. Page and session events go to MobclickAgent. Runtime
 * permission results reach subclasses through onPermissionGranted, and some denials raise a
 * settings dialog.
 */
package com.welrovex.jdxk.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.app.ActivityStack;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.manager.CallbackRegistry;
import com.welrovex.jdxk.manager.CategoryCache;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.SearchHistory;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.group.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    private ArrayList<AsyncTask> asyncTasks;
    private ArrayList<BaseRequest> requests;
    public LoadingDialog loadingDialog;
    private AlertDialog permissionDialog;
    private TextView permissionMessage;
    public final int requestCodeFirst = 300;
    public final int requestCodeSecond = 301;

    /**
     * With pendingState 1, onResume and onPause report pendingTag as a page start and end; other
     * values skip page reporting.
     */
    public String pendingTag = "";
    public int pendingState = 0;
    public boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy, so currentActivity can reach this activity while it lives.
        ActivityStack.getInstance().addActivity(this);

        requests = new ArrayList<>();
        asyncTasks = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
        // Not cancelable by the back key; it exists from here until onDestroy nulls it, so the
        // showToast methods need a live activity.
        loadingDialog.setCancelable(false);
    }

    public static BaseActivity currentActivity() {
        // Valid only when the top of ActivityStack extends BaseActivity, because of the cast.
        return (BaseActivity) ActivityStack.getInstance().topActivity();
    }

    public void hideLoading() {
        View v = findViewById(R.id.loading);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public void showToast(String txt, boolean success) {
        if (success) {
            loadingDialog.showMessageWithIcon(txt, R.drawable.icon_collect_toast);
        } else {
            loadingDialog.showMessageWithIcon(txt, R.drawable.loading_error);
        }
        loadingDialog.show(Gravity.CENTER);
    }

    public void showToastWithIcon(String txt, int icon) {
        loadingDialog.showMessageWithIcon(txt, icon);
        loadingDialog.show(Gravity.CENTER);
    }

    public void showToastMessage(String txt) {
        loadingDialog.showLoadingMessage(txt);
        loadingDialog.show(Gravity.CENTER);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first activity to resume after the app went to the background reports it, clears the
        // flag so only one report is sent, takes a new identifyId from the clock and resumes media
        // paused in onStop.
        if (MyApplication.BACK_TO_FOREGROUND) {
            ActionReporter.getInstance().reportBackToFore();
            MyApplication.BACK_TO_FOREGROUND = false;
            MyApplication.identifyId = System.currentTimeMillis();
            MediaManager.getInstance().resumeIfPaused();
        }

        if (pendingState == 1) {
            MobclickAgent.onPageStart(pendingTag);
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pendingState == 1) {
            MobclickAgent.onPageEnd(pendingTag);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only when CommonUtils.isAppForeground says the app is not in front: the flag for
        // onResume is set, media paused, and search history and categories saved.
        if (!CommonUtils.isAppForeground(this)) {
            MyApplication.BACK_TO_FOREGROUND = true;
            MediaManager.getInstance().pauseIfPlaying();

            SearchHistory.getInstance().saveHistory();
            CategoryCache.getInstance().saveCategories();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                // An exception from dismissing is ignored so the cleanup below still runs.
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
            loadingDialog.release();
            loadingDialog = null;
        }
        MyApplication.hideKiekoutDialog();
        AppConfig.getInstance().dismissDialogs();
        cancelRequests();
        cancelTasks();
        ActivityStack.getInstance().removeActivity(this);
        destroyed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the first permission and its result are examined.
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A granted storage permission first lets CourseCache flush, then subclasses
                    // hear through onPermissionGranted and CallbackRegistry.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
                        CourseCache.getInstance().flushPending();
                    }
                    onPermissionGranted(requestCode);

                    CallbackRegistry.getInstance().notifyStarted(permissions[0]);
                } else if (grantResults != null && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    String msg = "";
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
                        msg = "";
                    } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
                        msg = "";
                    } else if (Manifest.permission.CAMERA.equals(permissions[0])) {
                        msg = "";
                    } else if (Manifest.permission.WRITE_CALENDAR.equals(permissions[0])) {
                        msg = "";
                    } else {
                        // Other denied permissions return here without dialog, lastStatus change
                        // or failure notice.
                        return;
                    }
                    // The dialog is built once and reused; later denials just update its message
                    // and show it again.
                    if (permissionDialog == null) {
                        showPermissionDialog(msg);
                    } else {
                        permissionMessage.setText("在设置－应用－精雕细课－权限中开启权限，以正常使用" + msg + "");
                        permissionDialog.show();
                    }
                    AppConfig.lastStatus = -1;

                    CallbackRegistry.getInstance().notifyFailed(permissions[0]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hook called with the request code after the first permission is granted; empty here.
     */
    public void onPermissionGranted(int requestCode) {
    }

    private void showPermissionDialog(String msg) {
        View accessView = LayoutInflater.from(this).inflate(R.layout.dialog_permission_settings, null);
        permissionDialog = new AlertDialog.Builder(this).create();
        // show() comes before setContentView because AlertDialog installs its own layout when
        // first shown; the view set afterwards replaces it.
        permissionDialog.show();
        accessView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            BaseActivity.this.permissionDialog.dismiss();
        }
        });
        accessView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.permissionDialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    // Opens the system application list by explicit component name; if it cannot
                    // be started, the exception is caught and printed.
                    intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        permissionDialog.setContentView(accessView);

        permissionMessage = (TextView) accessView.findViewById(R.id.message);
        permissionMessage.setText("在设置－应用－精雕细课－权限中开启权限，以正常使用" + msg + "");
        Window window = permissionDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
    }

    public void addRequest(BaseRequest request) {
        requests.add(request);
    }

    public void addTask(AsyncTask task) {
        asyncTasks.add(task);
    }

    private void cancelRequests() {
        for (BaseRequest request : requests) {
            if (request != null) {
                // Each registered request is destroyed and the list emptied, so a second call does
                // nothing.
                request.destory();
            }
        }
        requests.clear();
    }

    private void cancelTasks() {
        for (AsyncTask task : asyncTasks) {
            if (task != null) {
                // cancel(true) also interrupts the task's thread if it is running.
                task.cancel(true);
            }
        }
        asyncTasks.clear();
    }
}
