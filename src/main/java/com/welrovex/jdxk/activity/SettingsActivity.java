/*
 * Runs the settings screen: binding of phone and WeChat accounts, password change, cache size and
 * clearing, choice of storage location, version info with update entry, and logout. Views are
 * bound in initViews, then updateAccountViews shows or hides the account rows by login state. A
 * static instance, set in onCreate and cleared in onDestroy, lets the static methods reach the
 * live screen to close the loading dialog or mark WeChat as bound. Account and path state is read
 * from and written to SharedPrefs under "last_login". Logout clears several managers, logs out of
 * the NIM client, cancels notifications and sends a change-user broadcast.
 */
package com.welrovex.jdxk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.ChangePassActivity;
import com.welrovex.jdxk.activity.user.RegistActivity_new;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.StorageVolumes;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 设置界面
 */
public class SettingsActivity extends BaseActivity implements OnClickListener {
    // 当前界面实例
    private static SettingsActivity instance;
    // 手机和微信绑定状态
    private TextView phoneText, wechatText;
    // 手机布局
    private RelativeLayout phoneLayout,wechatLayout,changePassLayout,versionLayout, wipeCacheLayout,savePathLayout;
    // 存储路径
    private TextView pathText;
    // 版本、退出和对话框文字
    private TextView newVersionText, currentVersionText, logoutText, messageText;
    // 缓存大小
    private TextView cacheSizeText;
    // 未绑定时显示的图标
    private ImageView phoneImage, wechatImage;
    //保存路径选择控件
    private RelativeLayout phoneOptionLayout,sdcardOptionLayout;

    /**
     * The visibility of these two check images holds the option picked in the save-path dialog;
     * the confirm handler reads it back.
     */
    private ImageView phoneOptionImage,sdcardOptionImage;
    // 退出框
    private AlertDialog logoutDialog,wipeCacheDialog;
    // 微信登录
    private IWXAPI wxApi;
    /**
     * Used both to create the WeChat API object and to register the app before each bind request.
     */
    private String wxAppId="YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag="设置页面";
        // Set before the views are bound, so the static methods can reach this screen while it
        // exists.
        instance = this;
        setContentView(R.layout.activity_settings);
        // initViews must run first: updateAccountViews uses the rows bound there and wxApi created
        // there.
        initViews();
        // 微信和手机界面的绘制
        updateAccountViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a loading dialog left open by bindWechat when the screen comes back to the
        // foreground after the WeChat request.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 微信绑定成功后刷新界面
     */
    public static void cancelRequests() {
        // Puts the WeChat row in the same bound state that updateWechatState sets for a non-empty
        // wxUnionId.
        if (instance != null) {
            instance.loadingDialog.dismiss();
            instance.wechatText.setText("已绑定");
            instance.wechatImage.setVisibility(View.GONE);
            instance.wechatLayout.setClickable(false);
        }
    }

    public static void cancelTasks() {
        // Only closes the loading dialog, and only while the screen exists and has one.
        if(instance!=null && instance.loadingDialog!=null){
            instance.loadingDialog.dismiss();
        }
    }

    /**
     * 判断字符串是否为数字
     */
    public static boolean showPermissionDialog(String tmpName){
        try {
            Long.parseLong(tmpName);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static methods do nothing once the screen is gone.
        instance = null;
    }

    private void initViews() {
        findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title back arrow returns RESULT_OK, the same result as onBackPressed.
                setResult(RESULT_OK);
                finish();
            }
        });

        ((TextView)findViewById(R.id.title_text)).setText("设置");
        //是否绑定手机号
        phoneLayout = (RelativeLayout) findViewById(R.id.layout_phone);
        phoneLayout.setOnClickListener(SettingsActivity.this);
        phoneText = (TextView) findViewById(R.id.text_phone);
        phoneImage = (ImageView) findViewById(R.id.image_phone);
        // 微信
        wechatLayout = (RelativeLayout) findViewById(R.id.layout_wechat);
        wechatLayout.setOnClickListener(SettingsActivity.this);
        wechatText = (TextView) findViewById(R.id.text_wechat);
        wechatImage = (ImageView) findViewById(R.id.image_wechat);
        // 更改密码
        changePassLayout = (RelativeLayout) findViewById(R.id.layout_changepass);
        changePassLayout.setOnClickListener(SettingsActivity.this);
        // 版本更新
        versionLayout = (RelativeLayout) findViewById(R.id.layout_version);
        newVersionText = (TextView) findViewById(R.id.text_newversion);
        currentVersionText = (TextView) findViewById(R.id.text_currentversion);
        // 退出按钮
        logoutText = (TextView)findViewById(R.id.logout);
        logoutText.setOnClickListener(SettingsActivity.this);
        wipeCacheLayout = (RelativeLayout)findViewById(R.id.layout_wipecache);
        wipeCacheLayout.setOnClickListener(SettingsActivity.this);
        cacheSizeText = (TextView)findViewById(R.id.cache_size);
        // Computed once here and computed again after the cache is cleared.
        cacheSizeText.setText(FileUtils.getCacheSize());
        savePathLayout = (RelativeLayout)findViewById(R.id.layout_savapath);
        pathText = (TextView)findViewById(R.id.path);
        // 检测sd卡路径
        if(StorageVolumes.listVolumes(MyApplication.getInstance().getApplication()).size()<=1){
            savePathLayout.setVisibility(View.GONE);
        }else{
            savePathLayout.setVisibility(View.VISIBLE);
            int path = SharedPrefs.getInstance().getInt2("last_login", "file_path", -1);
            if (path == 0) {
                pathText.setText("手机内存");
            } else if(path == 1) {
                pathText.setText("SD卡");
            }
            savePathLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is read again at click time, so the dialog shows the choice
                    // saved by an earlier dialog.
                    int path = SharedPrefs.getInstance().getInt2("last_login", "file_path",-1);
                    showSavePathDialog(path);
                }
            });
        }
        // 初始化微信
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), wxAppId,true);

        // Shown as the version if the package lookup throws.
        String versionName="1.5";
        try {
             versionName= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        currentVersionText.setText(versionName);

        String phone = SharedPrefs.getInstance().getString("last_login", "phone", "");
        // The hidden environment switch is attached only when the stored phone equals one of three
        // fixed numbers. It writes "test" as 1, 2 or 0.
        if(phone!=null && phone.equals("13800000001")
                || phone!=null && phone.equals("13800000002")
                || phone!=null && phone.equals("13800000003")) {
            versionLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setPositiveButton("测试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPrefs.getInstance().putInt2("last_login", "test", 1);
                                }
                            }).setNegativeButton("dev", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPrefs.getInstance().putInt2("last_login", "test", 2);
                                }
                            }).setNeutralButton("正式环境", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPrefs.getInstance().putInt2("last_login", "test", 0);
                        }
                    }).show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        // Runs after the version label is set, and decides whether the version row is clickable.
        checkNewVersion();
    }

    /**
     * 检测微信登录状态
     */
    private void updateWechatState(){
        // This hides the row even after updateAccountViews made it VISIBLE, which is why that
        // method calls this one after setting visibility.
        if(!wxApi.isWXAppInstalled()){
            // 没有安装
            wechatLayout.setVisibility(View.GONE);
        }else{
            // 判断是否绑定
            String wxUnionId = SharedPrefs.getInstance().getString("last_login", "wxUnionId", "");
            // Binding is judged only by a non-empty stored wxUnionId.
            if(wxUnionId==null || wxUnionId.length()<1){
                // 未绑定
                wechatText.setText("未绑定");
                wechatImage.setVisibility(View.VISIBLE);
                wechatLayout.setClickable(true);
            }else{
                // 已绑定
                wechatText.setText("已绑定");
                wechatImage.setVisibility(View.GONE);
                wechatLayout.setClickable(false);
            }
        }
    }

    /**
     * 检测手机号登录状态
     */
    private void updatePhoneState(){
        String name = SharedPrefs.getInstance().getString("last_login", "e_mail", "");
        String phone = SharedPrefs.getInstance().getString("last_login", "phone", "");
        // Counts as bound when a phone is stored, or when e_mail holds only a number. Example:
        // phone "" and e_mail "12345" shows 12345 and hides the bind icon.
        if((phone!=null && phone.length()>0) || (name!=null && name.length()>0 && showPermissionDialog(name))) {
            // 展示手机号
            phoneText.setText("" + phone);
            if (phone == null || phone.length() <=0) {
                phoneText.setText("" + name);
            }
            phoneImage.setVisibility(View.GONE);
            phoneLayout.setClickable(false);
            // 展示修改密码
            changePassLayout.setVisibility(View.VISIBLE);
        }else{
            phoneText.setText("未绑定");
            phoneImage.setVisibility(View.VISIBLE);
            phoneLayout.setClickable(true);
            // 隐藏修改密码
            changePassLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据当前登录情况 是否展示微信和手机号修改
     */
    private void updateAccountViews(){
        // Logged-in state shows all account rows, but updatePhoneState may hide the password row
        // again.
        if(AppConfig.getInstance().isLoggedIn()) {
            // 展示修改
            phoneLayout.setVisibility(View.VISIBLE);
            changePassLayout.setVisibility(View.VISIBLE);
            wechatLayout.setVisibility(View.VISIBLE);
            logoutText.setVisibility(View.VISIBLE);
            // 显示手机号
            updatePhoneState();
            // 微信的状态
            updateWechatState();
        }else{
            // 隐藏手机号和微信
            phoneLayout.setVisibility(View.GONE);
            changePassLayout.setVisibility(View.GONE);
            wechatLayout.setVisibility(View.GONE);
            logoutText.setVisibility(View.GONE);
        }
    }
    /**
     * 设置点击监听事件
     */
    @Override
    public void onClick(View v) {
        // layout_version reaches this switch only when checkNewVersion has attached this listener.
        Intent intent;
        switch (v.getId()) {
            // 微信登录
            case R.id.layout_wechat:
                // Analytics event with the bind type; bindWechat then does the real work.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("type", "weixin");
                MobclickAgent.onEvent(SettingsActivity.this, "MyInfo_bind", map);
                bindWechat();
                break;
            case R.id.layout_phone:
                HashMap<String, String> map2 = new HashMap<String, String>();
                map2.put("type", "mobile");
                MobclickAgent.onEvent(SettingsActivity.this, "MyInfo_bind", map2);

                // 去注册界面 绑定手机
                intent = new Intent(SettingsActivity.this, RegistActivity_new.class);
                // Opens registration in mode 1; onActivityResult refreshes the phone row when the
                // result carries "bindPhone".
                intent.putExtra("mode", 1);
                startActivityForResult(intent, 0);
                break;
            case R.id.layout_changepass:
                MobclickAgent.onEvent(SettingsActivity.this, "MyInfo_password");
                // 修改密码
                startActivity(new Intent(SettingsActivity.this, ChangePassActivity.class));
                break;
            case R.id.layout_wipecache:
                // Without write-storage permission the click only requests it; the dialog is not
                // opened on that tap.
                if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                       != PackageManager.PERMISSION_GRANTED){
                    //没有授予权限
                    ActivityCompat.requestPermissions(BaseActivity.currentActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    break;
                }
                // The dialog is built on first use and then reused; showLogout follows the same
                // pattern.
                if(null == wipeCacheDialog) {
                    showWipeCacheDialog();
                }else{
                    wipeCacheDialog.show();
                }
                break;
            case R.id.layout_version:
                AppConfig.getInstance().openDownloadPage(SettingsActivity.this);
                break;
            case R.id.logout:
                MobclickAgent.onEvent(SettingsActivity.this, "MyInfo_logout");
                if(null == logoutDialog) {
                    showLogoutDialog();
                }else{
                    logoutDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 微信登录
     */
    private void bindWechat(){
        // 判断是否安装微信应用
        if(!wxApi.isWXAppInstalled()){
            ToastHelper.showToast(SettingsActivity.this, "请先安装微信应用");
        }else if (!(wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT)) { // 判断是否支持微信的API
            ToastHelper.showToast(SettingsActivity.this, "请先更新微信应用");
        }else{
            // 展示等待
            showLoading();
            // 向微信注册app
            wxApi.registerApp(wxAppId);
            // 微信发送请求
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state carries "bind_" plus the session id, so the request is marked as a bind.
            req.state = "bind_" + AppConfig.getInstance().getSessionId();
            wxApi.sendReq(req);
        }
    }

    /**
     * 初始化 退出登录
     */
    private void showLogoutDialog(){
        // show() is called before setContentView so the custom view replaces the layout
        // AlertDialog installs when it is created. messageText is shared with the cache dialog;
        // each builder sets its own text.
        View view = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.exercise_promt_dialog, null);
        messageText = (TextView) view.findViewById(R.id.message);
        logoutDialog =new AlertDialog.Builder(SettingsActivity.this).create();
        logoutDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
                // Clears the login before resetting the main tab and local managers; the broadcast
                // goes out just before the screen closes.
                AppConfig.getInstance().clearLoginInfo();
                MainActivity.selectTab(0);
                // 清空下载管理,缓存管理,收藏记录
                CourseDownloader.getInstance().clearAll();
                NotePageLoaderCache.getInstance().clear();
                CollectManager.getInstance().clearCollected();
                PayManager.getInstance().clearAll();
                MessageCacheManager.getInstance().clearSessions();
                //退出云信
                NIMClient.getService(AuthService.class).logout();
                // 通知管理
                NotificationManager nm = (NotificationManager) SettingsActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
                // 发送用户退出广播
                sendChangeUserBroadcast();
                finish();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.setContentView(view);
        messageText.setText("确认退出?");
        Window window = logoutDialog.getWindow();
        LayoutParams layoutParams = window.getAttributes();
        // Sets the dialog's window width from the dialog_width dimension.
        layoutParams.width = (int)getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(layoutParams);
    }

    /**
     * 清空缓存dialog
     */
    private void showWipeCacheDialog(){
        View view = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.exercise_promt_dialog, null);
        messageText = (TextView) view.findViewById(R.id.message);
        wipeCacheDialog =new AlertDialog.Builder(SettingsActivity.this).create();
        wipeCacheDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                wipeCacheDialog.dismiss();
                // Clears first, then measures again, so the label shows what remains.
                FileUtils.clearCache();
                showToastWithIcon("清除成功", R.drawable.wipe_success_icon);
                cacheSizeText.setText(FileUtils.getCacheSize());
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                wipeCacheDialog.dismiss();
            }
        });
        wipeCacheDialog.setContentView(view);
        messageText.setText("是否清除手机内的缓存?");
        Window window = wipeCacheDialog.getWindow();
        LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int)getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(layoutParams);
    }
    /**
     * 展示存储路径选择dialog
     */
    private void showSavePathDialog(int path){
        //填充dialog弹窗窗口
        View view = LayoutInflater.from(BaseActivity.currentActivity()).inflate(R.layout.save_path_seletect_dialog, null);
        //电话保存控件
        phoneOptionLayout = (RelativeLayout) view.findViewById(R.id.layout_phone);
        // Fields are rebound on every call, because each call inflates a new dialog view.
        sdcardOptionLayout = (RelativeLayout)view.findViewById(R.id.layout_sdcard);
        phoneOptionImage = (ImageView)view.findViewById(R.id.phone_image);
        sdcardOptionImage = (ImageView)view.findViewById(R.id.sdcard_image);
        final AlertDialog dialog = new AlertDialog.Builder(BaseActivity.currentActivity()).create();
        dialog.show();
        // Sets the initial check mark from the stored path; for -1 both images keep their layout
        // visibility.
        if(path == 0){
            sdcardOptionImage.setVisibility(View.INVISIBLE);
            phoneOptionImage.setVisibility(View.VISIBLE);
        }else if(path == 1){
            sdcardOptionImage.setVisibility(View.VISIBLE);
            phoneOptionImage.setVisibility(View.INVISIBLE);
        }
        phoneOptionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sdcardOptionImage.setVisibility(View.INVISIBLE);
                phoneOptionImage.setVisibility(View.VISIBLE);
            }
        });
        sdcardOptionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sdcardOptionImage.setVisibility(View.VISIBLE);
                phoneOptionImage.setVisibility(View.INVISIBLE);
            }
        });
        view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A visible phone check saves 0, anything else saves 1. Example: a tap on the SD
                // card row hides the phone check, so confirming stores 1 and shows "SD卡".
                if(phoneOptionImage.getVisibility()==View.VISIBLE){
                    SharedPrefs.getInstance().putInt2("last_login", "file_path", 0);
                    pathText.setText("手机内存");
                }else{
                    SharedPrefs.getInstance().putInt2("last_login", "file_path", 1);
                    pathText.setText("SD卡");
                }
                // Download records are cleared after every confirm, even when the path is
                // unchanged.
                CourseDownloader.getInstance().clearAll();
                CourseDownloader.getInstance().removeListener2((WeakHandlers.WeakHandler)null);
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        LayoutParams layoutParams = window.getAttributes();
        // Uses the application's resources for the width, since this dialog is built on the
        // current activity.
        layoutParams.width = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(layoutParams);
    }

    /**
     * 版本更新检查
     */
    private void checkNewVersion() {
        String newVersion = SharedPrefs.getInstance().getString("last_login", "new_version_name", "");
        // A negative comparison means the stored name is newer than the installed version.
        // Example: installed 1.4 and stored 1.5 shows "新版本1.5" and makes the row open the download
        // page.
        if (CommonUtils.compareVersion(CommonUtils.getVersionName(), newVersion) < 0) {
            // 本地版本小于 需要更新版本
            newVersionText.setVisibility(View.VISIBLE);
            newVersionText.setText("新版本" + SharedPrefs.getInstance().getString("last_login", "new_version_name", ""));
            // Routes the tap to onClick's layout_version case, which calls openDownloadPage.
            versionLayout.setOnClickListener(this);
            versionLayout.setClickable(true);
        } else {
            // 版本号不比当前高
            newVersionText.setVisibility(View.GONE);
            versionLayout.setOnClickListener(null);
            versionLayout.setClickable(false);
        }
    }

    /**
     * 发送用户退出广播
     */
    private void sendChangeUserBroadcast() {
        Intent intent = new Intent();
        // The action string that receivers must match to learn that the user has changed.
        intent.setAction("com.welrovex.jdxk.changeuser");
        sendBroadcast(intent);
    }

    /**
     * 展示等待框
     */
    public void showLoading(){
        // Uses the inherited loadingDialog; onResume and the static methods close it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with "bindPhone" true refreshes the phone row; the request code is not
        // checked.
        if(null!=data && data.getBooleanExtra("bindPhone",false)){
            updatePhoneState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK, so the caller can refresh after any visit.
        setResult(RESULT_OK);
        finish();
    }
}
