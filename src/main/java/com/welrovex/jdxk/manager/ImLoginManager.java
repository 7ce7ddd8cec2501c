/*
 * Sets up and logs in to the NIM instant-messaging SDK for the user id stored under "last_login".
 * The singleton's constructor initializes the SDK with login info and storage and user-info
 * options. login2 logs in with freshly built info, and only a successful login registers the
 * online-status and sync observers. The status observer shows the kick-out dialog when the SDK
 * will not reconnect by itself while a user id is stored. A completed data sync triggers a
 * recent-contacts sync.
 */
package com.welrovex.jdxk.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

public class ImLoginManager {

    public static ImLoginManager instance;
    private Context context;

    /**
     * Not synchronized; the context passed on the first call is the one kept, and later contexts
     * are ignored.
     */
    public static ImLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImLoginManager(context);
        }
        return instance;
    }

    private ImLoginManager(Context context) {
        this.context = context;
        // Initialization builds login info from whatever uid is stored at this moment.
        NIMClient.init(context, buildLoginInfo(), buildSdkOptions());
    }


    /**
     * Passing true registers the observers; the call is made from a successful login.
     */
    public void registerObservers() {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeLoginSyncDataStatus(loginSyncObserver, true);
    }

    /**
     * Builds login info again at call time, so a uid stored after construction is used here.
     */
    public void login2(){
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Object param) {
                // The success parameter is cast to LoginInfo, but only observer registration
                // follows.
                handleLoginInfo((LoginInfo) param);
            }

            public void handleLoginInfo(LoginInfo info){
                registerObservers();
            }

            @Override
            public void onFailed(int code) {

            }

            @Override
            public void onException(Throwable exception) {
                exception.printStackTrace();
            }
        };
        NIMClient.getService(AuthService.class).login(buildLoginInfo()).setCallback(callback);
    }

    private SDKOptions buildSdkOptions() {
        SDKOptions options = new SDKOptions();
        // SDK files go under external storage in a folder named after the package, plus "nim".
        options.sdkStorageRootPath = Environment.getExternalStorageDirectory()+"/"
                               + MyApplication.getInstance().getApplication().getPackageName()+"/nim";
        options.preloadAttach = true;
        // The thumbnail size is half of the first value from getScreenSizeFromApp.
        options.thumbnailSize = CommonUtils.getScreenSizeFromApp()[0]/2;
         // Only the default avatar resource is supplied; every lookup for names, user info and
         // bitmaps returns null.
         options.userInfoProvider = new UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                return null;
            }

            @Override
            public int getDefaultIconResId() {
                return R.drawable.avatar_default;
            }

            @Override
            public Bitmap getTeamIcon(String s) {
                return null;
            }

            @Override
            public Bitmap getAvatarForMessageNotifier(String s) {
                return null;
            }

            @Override
            public String getDisplayNameForMessageNotifier(String s, String s1, SessionTypeEnum sessionTypeEnum) {
                return null;
            }
        };

        return options;
    }

    private LoginInfo buildLoginInfo() {
        long uid = SharedPrefs.getInstance().getLong("last_login","uid",-1L);
        // The token is the MD5 of the uid's decimal string, upper-cased.
        String token = CommonUtils.md5(uid+"").toUpperCase();

        // uid+"" is never empty, since even the -1 default gives "-1", so whether login info is
        // returned depends only on the token.
        return (!TextUtils.isEmpty(uid+"") && !TextUtils.isEmpty(token)) ? new LoginInfo(uid+"", token) : null;
    }


    private Observer<StatusCode> statusObserver = new Observer<StatusCode>(){
        @Override
        public void onEvent(StatusCode statusCode) {
            handleStatus(statusCode);
        }

        public void handleStatus(StatusCode status){
            Log.i("Application im","User status changed to: " + status);
            // A stored uid of 0 or less, including the -1 default, suppresses the kick-out dialog.
            if(status.wontAutoLogin() && SharedPrefs.getInstance().getLong("last_login","uid",-1L) > 0){
                MyApplication.getInstance().showKickOutDialog(status);
            }
        }


    };

    private Observer<LoginSyncStatus> loginSyncObserver = new Observer<LoginSyncStatus>() {
        @Override
        public void onEvent(LoginSyncStatus loginSyncStatus) {
          handleSyncStatus(loginSyncStatus);
        }

        public void handleSyncStatus(LoginSyncStatus status){
            if (status == LoginSyncStatus.BEGIN_SYNC) {
                Log.i("Application im","login sync data begin");
            } else if (status == LoginSyncStatus.SYNC_COMPLETED){
                Log.i("Application im","login sync data completed");
                // Recent contacts are synced only after the SDK reports that its login data sync
                // has completed.
                MessageCacheManager.getInstance().syncRecentContacts();
            }
        }
    };

}
