/*
 * Sends the user to LoginFirstActivity, and which constructor runs decides how. The one-argument
 * constructor only starts that screen from the given activity. The two-argument constructor runs a
 * full logout: it wipes stored login info and several manager caches, logs out of NIM and cancels
 * every notification. It then relaunches the login screen in a fresh task with a "kickout" extra
 * and finishes the current screen.
 */
package com.welrovex.jdxk.widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

public class LoginDialog  {

    private Activity activity;

    public LoginDialog(Activity activity){
        this.activity = activity;
        openLoginPage();
    }

    public LoginDialog(Activity activity, String content){
        this.activity = activity;
        logoutAndRedirect(content);
    }

    private void openLoginPage() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginFirstActivity.class);
        activity.startActivity(intent);
    }

    private void logoutAndRedirect(String content) {
        // Works from BaseActivity.currentActivity(), not the activity passed in; when that returns
        // null the whole logout is skipped and nothing is cleared.
        BaseActivity baseActivity = BaseActivity.currentActivity();
        if(baseActivity != null){
            AppConfig.getInstance().clearLoginInfo();
            CourseDownloader.getInstance().clearAll();
            NotePageLoaderCache.getInstance().clear();
            CollectManager.getInstance().clearCollected();
            PayManager.getInstance().clearAll();
            MessageCacheManager.getInstance().clearSessions();
            NIMClient.getService(AuthService.class).logout();
            NotificationManager manager = (NotificationManager) baseActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();

            Intent intent = new Intent();
            intent.setClass(baseActivity, LoginFirstActivity.class);
            // Together these flags start LoginFirstActivity in a new task after removing every
            // activity of the existing one, so Back cannot return to a logged-in screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("kickout", true);
            baseActivity.startActivity(intent);
            baseActivity.finish();
        }
    }
}
