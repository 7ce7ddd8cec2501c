/*
 * Hosts four tab fragments behind a bottom bar and keeps badges on that bar for a newer app
 * version, updated bought courses and new chat contacts. Tabs are switched by hiding the current
 * fragment and showing the next one, which is added to the fragment manager the first time it is
 * opened. At creation the activity chains its start-up work: a version badge check, a hotfix query
 * whose patch is downloaded and handed to Tinker, a storage watcher, and an event query. The event
 * result moves through handler messages -1 and -2 into an image download and then a dialog. A
 * static instance lets other code switch tabs or post bought-course counts while the activity is
 * alive, and two back presses within two seconds end the process.
 */
package com.welrovex.jdxk.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.app.ActivityStack;
import com.welrovex.jdxk.bean.BoughtAlbumUpdateInfo;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.BoughtFragment;
import com.welrovex.jdxk.fragment.EventDialogFragment;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.fragment.RecommendFragment;
import com.welrovex.jdxk.fragment.SettingsFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CategoryCache;
import com.welrovex.jdxk.manager.ExternalStorageWatcher;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.SearchHistory;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.EventInforData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.HttpUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.ShareDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements MessageCallback so the handler built with this activity has a handleMessage target;
 * the what codes sent on that handler match the cases there.
 */
public class MainActivity extends com.welrovex.jdxk.activity.base.BaseActivity implements MessageCallback{

    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers below do nothing while no
     * MainActivity is alive.
     */
    private static MainActivity instance;
    private LinearLayout bottomBar;
    private ImageView newVersionView;
    private ImageView newBoughtView;
    private ImageView newChatView;
    private InputMethodManager inputMethodManager;
    private AppActionReceiver actionReceiver;
    /**
     * Indexed by tab position, like fragments, tabIcons, tabImages and tabTexts; index i must also
     * match the i-th child of the bottom bar, because bindViews maps child i to tab i.
     */
    private String[] tabTags = {"recommend_course", "my",  "group", "settings"};
    private int currentTab = 0;
    /**
     * Filled with new instances in onCreate; a fragment joins the fragment manager only when its
     * tab is first shown.
     */
    private Fragment[] fragments = new Fragment[4];
    /**
     * Tab read from the launch intent; values above 0 are switched to in onResume, which then sets
     * this to -1 so later resumes do not switch again.
     */
    private int pendingPosition;
    private int[] tabIcons = {R.drawable.faxian, R.drawable.mycourse, R.drawable.group, R.drawable.settings};
    private int[] tabIconsSelected = {R.drawable.faxian_hl, R.drawable.mycourse_hl, R.drawable.group_hl, R.drawable.settings_hl};
    private ImageView[] tabImages = new ImageView[4];
    private TextView[] tabTexts = new TextView[4];
    /**
     * Posting work through this handler lets callbacks and static callers reach the activity
     * through handleMessage instead of touching views directly.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private ShareDialog patchDialog;
    /**
     * Set from the hotfix response; if that request fails or its code is not 0, patchVersion stays
     * -1 and forceUpdate stays 0.
     */
    public int patchVersion = -1;
    public int forceUpdate = 0;
    private ExternalStorageWatcher permissionChecker;
    /**
     * Starting at 0 makes the first back press always fall in the toast branch, since the current
     * time is far more than 2000 ms after 0.
     */
    private long lastBackPressTime = 0;
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private BaseRequest<BaseResponseData> eventRequest;
    /**
     * Written by the event response and read by handleMessage case -1 and by showEventDialog.
     */
    private EventInforData.EventInforBean.ListBean[] eventList;

    //收到新消息
    Observer<List<RecentContact>> recentContactObserver = new Observer<List<RecentContact>>() {
        @Override
        public void onEvent(List<RecentContact> messages) {
            handleRecentContacts(messages);
        }
        public void handleRecentContacts(List<RecentContact> recentContacts) {
            updateNewChatBadge();
        }
    };

    /**
     * Static entry point for other screens; while no instance exists the call does nothing.
     */
    public static void selectTab(final int position) {
        if(instance != null && instance.fragments != null && instance.fragments.length >= position) {
            instance.switchTab(position);
        }
    }

    /**
     * Sends what 0 with the update count in arg1 instead of touching the badge view here;
     * updateInfo must not be null, because its count is read as soon as an instance exists.
     */
    public static void updateBoughtBadge(BoughtAlbumUpdateInfo updateInfo) {
        if(instance != null) {
            Message message = instance.handler.obtainMessage();
            message.what = 0;
            message.arg1 = updateInfo.updateCount;
            instance.handler.sendMessage(message);
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any other step so the static helpers and the handler callbacks can reach
        // this activity during start-up.
        instance = this;
        setContentView(R.layout.activity_main);
        registerActionReceiver();
        pendingTag = "主页";
        pendingState = 1;
        bindViews();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        fragments[0] = new RecommendFragment();
        fragments[1] = new BoughtFragment();
        fragments[2] = new RecentGroupFragment();
        fragments[3] = new SettingsFragment();
        // The extra key is read exactly as written; when it is absent, 0 keeps the first tab and
        // onResume does no switch.
        pendingPosition = getIntent().getIntExtra("positon", 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a recreation the manager can already hold the tab-0 fragment under its tag;
        // showing it rather than adding another avoids two fragments under one tag.
        Fragment current = getSupportFragmentManager().findFragmentByTag(tabTags[0]);
        if (current != null) {
            transaction.show(current);
        } else {
            transaction.add(R.id.layout_main, fragments[0], tabTags[0]);
        }
        transaction.commitAllowingStateLoss();
        // Runs the start-up chain only after the views, fragments and first transaction are ready,
        // because those steps touch badges and the bottom bar.
        cancelTasks();
    }

    /**
     * onNewIntent runs last so the launch intent's extras are handled the same way as an intent
     * delivered later to this running activity.
     */
    private void cancelTasks() {
        updateNewVersionBadge();
        checkHotfix();
        initPermissionChecker();
        requestEventInfo();
        // The version check and the evaluate prompt wait 1500 ms after creation and run through
        // the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppConfig.getInstance().checkNewVersion();
                AppConfig.getInstance().promptEvaluate();
            }
        }, 1500);
        // The heartbeat is scheduled only for a logged-in user; onDestroy stops it under the same
        // key.
        if (AppConfig.getInstance().isLoggedIn()) {
            HeartBeatManager.getInstance().scheduleTask("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
        }
        observeRecentContacts(true);
        onNewIntent(getIntent());
    }

    /**
     * Cancels any earlier event request still pending, so at most one response updates eventList
     * at a time.
     */
    private void requestEventInfo() {
        EventInforData reqData = new EventInforData();
        if (eventRequest != null) {
            eventRequest.cancelRequest();
        }
        eventRequest = ApiService.getInstance().getEventInfo(reqData, new BaseRequest.BaseResponseListener<EventInforData.EventInforBean>() {
            @Override
            public void onResponse(BaseRequestData reqData, int error, String message,
                                   BaseResponse<EventInforData.EventInforBean> response) {
                if (error == BaseResponse.RESPONSE_CODE_OK) {
                    EventInforData.EventInforBean data = response.data;
                    if (data != null) {
                        eventList = data.list;
                        if (eventList != null && eventList.length > 0) {
                            // Only a non-empty list goes on to message -1; an empty or missing
                            // list leaves the activity as it is.
                            handler.sendEmptyMessage(-1);
                        }
                    }
                }
            }
        });
        // Registered with the base activity's request list.
        addRequest(eventRequest);
    }

    /**
     * Saves the event image to the given cache file and then sends -2 to open the dialog; an empty
     * url or a failed write means no dialog is shown.
     */
    private void downloadEventImage(String url, final File file) {
        if (!TextUtils.isEmpty(url)) {
            addTask(HttpUtils.getInstance().requestGet(url, null, new HttpUtils.HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(byte[] bytes) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(bytes);
                        handler.sendEmptyMessage(-2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            }));
        }
    }

    /**
     * The watcher starts only if the storage permission is already granted; this method never asks
     * for it.
     */
    private void initPermissionChecker() {
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionChecker = ExternalStorageWatcher.create(this);
            permissionChecker.setCallback(new ExternalStorageWatcher.StorageCallback() {
                @Override
                public void onStoragePath(String s) {
                    // Dismisses any dialog from an earlier path first, so at most one of these
                    // dialogs is open.
                    if (patchDialog != null) {
                        patchDialog.dismiss();
                        patchDialog = null;
                    }
                    // The dialog is attached to whichever base activity is currently in front,
                    // which need not be this one, and only if that activity is neither destroyed
                    // nor finishing.
                    BaseActivity baseActivity = BaseActivity.currentActivity();
                    if (baseActivity != null && !baseActivity.destroyed && !baseActivity.isFinishing()) {
                        patchDialog = new ShareDialog(baseActivity, 8, s, "", -1L);
                        patchDialog.show();
                    }
                }
            });
            permissionChecker.start();
        }
    }

    /**
     * Called from onDestroy; if the permission was missing at start-up there is no watcher and
     * nothing is stopped.
     */
    private void releasePermissionChecker() {
        if (permissionChecker != null) {
            permissionChecker.stop();
        }
    }

    /**
     * Runs only in the release environment and sends the stored patch version (-1 when none is
     * saved) with the app version name.
     */
    private void checkHotfix() {
        if (AppConfig.isReleaseEnv) {
            HashMap<String, String> params = new HashMap<>();
            params.put("version", String.valueOf(SharedPrefs.getInstance().getInt2("patch_version", "patch_version_name", -1)));
            params.put("versionName", CommonUtils.getVersionName());
            addTask(HttpUtils.getInstance().requestGet(ApiService.hotfixUrl, params, new HttpUtils.HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(byte[] bytes) {
                    // Decoded with the platform default charset before being parsed as JSON.
                    String json = new String(bytes);
                    AppLogger.log("hotfix====" + json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int code = jsonObject.optInt("code", -1);
                        // Only code 0 is acted on; other codes, bad JSON and request errors are
                        // just logged.
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            String url = data.optString("url", "");
                            patchVersion = data.optInt("version", -1);
                            forceUpdate = data.optInt("force", 0);
                            // Hands on the patch url; an empty url ends the chain with no
                            // download.
                            showPermissionDialog(url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception exception) {
                    AppLogger.log("hotfix====" + exception.getMessage());
                }
            }));
        }
    }

    /**
     * Names the patch file by the MD5 of its url inside Tinker's patch directory, so a url seen
     * before reuses the saved file. For example, if the same url comes back on the next launch,
     * the file already exists and is passed to Tinker with no download.
     */
    private void showPermissionDialog(String url) {
        if (!TextUtils.isEmpty(url)) {
            final File sumFolder = SharePatchFileUtil.getPatchDirectory(MyApplication.getInstance().getApplication());
            // Creates the directory first so that opening the output stream can create the file
            // inside it.
            if (!sumFolder.exists()) {
                sumFolder.mkdirs();
            }
            final File pacthFile = new File(sumFolder.getAbsolutePath(), CommonUtils.md5(url));
            if (pacthFile.exists()) {
                TinkerInstaller.onReceiveUpgradePatch(MyApplication.getInstance().getApplication(), pacthFile.getAbsolutePath());
            } else {
                addTask(HttpUtils.getInstance().requestGet(url, null, new HttpUtils.HttpCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(pacthFile);
                            fileOutputStream.write(bytes);
                            // Tinker is given the path only after the whole body is written; if
                            // the write throws, no install is requested, and the stream is closed
                            // in finally either way.
                            TinkerInstaller.onReceiveUpgradePatch(MyApplication.getInstance().getApplication(), pacthFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                }));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any value of this extra other than the default -1 leads to the switch.
        if (intent.getIntExtra("fromTryStudy", -1) != -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms this clicks the second bottom-bar child, so the switch goes
                    // through the same listener as a tap and opens tab 1 unless it is already
                    // current.
                    bottomBar.getChildAt(1).performClick();
                }
            }, 500);
        }
    }

    /**
     * 监听最近联系人变化
     */
    private void observeRecentContacts(boolean register) {
        // Registered with true in cancelTasks and removed with false in onDestroy; an exception
        // from the messaging service is logged and skipped.
        try {
            NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentContactObserver, register);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindViews() {
        newVersionView = (ImageView) findViewById(R.id.newversion);
        newBoughtView = (ImageView) findViewById(R.id.newbought);
        newChatView = (ImageView) findViewById(R.id.new_chat);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // Each child's click listener captures its own index; tapping the tab that is already
        // current does nothing.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            final int index = i;
            bottomBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index != currentTab) {
                        switchTab(index);
                    }
                }
            });
        }
        tabImages[0] = (ImageView) findViewById(R.id.recommend_image);
        tabImages[1] = (ImageView) findViewById(R.id.my_image);
        tabImages[2] = (ImageView) findViewById(R.id.group_image);
        tabImages[3] = (ImageView) findViewById(R.id.settings_image);
        tabTexts[0] = (TextView) findViewById(R.id.recommend_text);
        tabTexts[1] = (TextView) findViewById(R.id.my_text);
        tabTexts[2] = (TextView) findViewById(R.id.group_text);
        tabTexts[3] = (TextView) findViewById(R.id.settings_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending tab from the intent takes priority; otherwise the current fragment is told it
        // is shown again, pairing with onPageHidden in onPause.
        if (pendingPosition > 0 && fragments != null && fragments.length > pendingPosition) {
            selectTab(pendingPosition);
            pendingPosition = -1; //重置
        } else {
            if (currentTab >= 0 && currentTab < fragments.length) {
                ((BaseFragment) fragments[currentTab]).onPageShown();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the visible fragment it is hidden, so each pause is matched by onPageShown or by a
        // tab switch when the activity resumes.
        if (currentTab >= 0 && currentTab < fragments.length) {
            ((BaseFragment) fragments[currentTab]).onPageHidden();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the contact observer, the receiver, the storage watcher and the heartbeat that
        // start-up added.
        observeRecentContacts(false);
        unregisterActionReceiver();
        releasePermissionChecker();
        HeartBeatManager.getInstance().stopTask("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
        // Cleared last so selectTab and updateBoughtBadge stop reaching this activity once it is
        // destroyed.
        instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void registerActionReceiver() {
        // The receiver object is created once and reused if this method runs again.
        if (actionReceiver == null) {
            actionReceiver = new AppActionReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.changeuser");
        intentFilter.addAction("com.welrovex.jdxk.hasnewversion");
        registerReceiver(actionReceiver, intentFilter);
    }

    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch down that reaches the activity while a view holds focus closes the soft keyboard
        // before the normal handling runs.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Clears the badge that belongs to the tab being opened, runs the fragment page callbacks only
     * when the tab really changes, then hides the current fragment and shows or first adds the
     * next one. For example, going from 0 to 2 for the first time hides the fragment tagged
     * recommend_course, adds the one tagged group, resets tab 0's icon and text and highlights tab
     * 2.
     */
    private void switchTab(int position) {
        if (position == 3) {
            // Copying the newest known version into last_show_version makes updateNewVersionBadge
            // compare that version with itself, so the badge stays off until a different new
            // version name is stored.
            String showVersion = SharedPrefs.getInstance().getString("last_login", "new_version_name", "1");
            SharedPrefs.getInstance().putString2("last_login", "last_show_version", showVersion);
            newVersionView.setVisibility(View.GONE);
        } else if (position == 2) {
            newChatView.setVisibility(View.GONE);
        }
        if (currentTab != position) {
            if (fragments[currentTab] instanceof BaseFragment) {
                ((BaseFragment) fragments[currentTab]).onPageHidden();
            }
            if (fragments[position] instanceof BaseFragment) {
                ((BaseFragment) fragments[position]).onPageShown();
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentByTag(tabTags[currentTab]);
        Fragment next = getSupportFragmentManager().findFragmentByTag(tabTags[position]);
        if (current != null) {
            transaction.hide(current);
        }
        if (next != null) {
            transaction.show(next);
        } else {
            transaction.add(R.id.layout_main, fragments[position], tabTags[position]);
        }
        transaction.commitAllowingStateLoss();
        // The old tab's icon and text colour are reset before currentTab changes, because both
        // lines use currentTab as the index.
        tabImages[currentTab].setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), tabIcons[currentTab]));
        tabTexts[currentTab].setTextColor(getResources().getColor(R.color.text_black));
        currentTab = position;
        tabImages[currentTab].setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), tabIconsSelected[position]));
        tabTexts[currentTab].setTextColor(getResources().getColor(R.color.selected));
    }

    /**
     * Left with an empty body, so this override adds nothing to either bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    /**
     * Also empty, so nothing is written to outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Starts the intent with request code 2; only the intent is used, and the result goes to
     * onActivityResult, which only calls super.
     */
    public void launchIntent(View v, Intent intent, int forResult, int ani, int autoFinish) {
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses 1500 ms apart end the process, while presses 2500 ms apart show the
            // toast again and restart the timer; either way the key is consumed.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Search history and categories are saved before every activity is finished and
                // the process exits.
                SearchHistory.getInstance().saveHistory();
                CategoryCache.getInstance().saveCategories();
                ActivityStack.getInstance().finishAll();
                System.exit(0);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Handles the two actions registered in registerActionReceiver; other actions fall through
     * both branches.
     */
    private class AppActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.jdxk.hasnewversion".equals(intent.getAction())) {
                String newVersionName = SharedPrefs.getInstance().getString("last_login", "new_version_name",  "1");
                int nowVersionComp = CommonUtils.compareVersion(CommonUtils.getVersionName(), newVersionName);
                // Reacts only while the installed version compares lower than the stored new
                // version; updateNewVersionBadge then also checks whether that version was already
                // shown.
                if (nowVersionComp < 0) {
                    updateNewVersionBadge();
                }
            } else if ("com.welrovex.jdxk.changeuser".equals(intent.getAction())) {
                // After a user change only the recommend tab is told to cancel its requests.
                if (fragments != null && fragments.length > 0 && fragments[0] != null && fragments[0] instanceof RecommendFragment) {
                    ((RecommendFragment) fragments[0]).cancelRequests();
                }
            }
        }
    }

    /**
     * Shows the badge only when both the installed version and the last shown version compare
     * lower than the stored new version. The defaults, "1" for the new version and "1.5" for the
     * last shown one, make the second comparison come out at or above zero when nothing is stored,
     * so the badge stays hidden.
     */
    private void updateNewVersionBadge() {
        String newVersionName = SharedPrefs.getInstance().getString("last_login", "new_version_name", "1");
        String showVersion = SharedPrefs.getInstance().getString("last_login", "last_show_version", "1.5");
        int showVersionComp = CommonUtils.compareVersion(showVersion, newVersionName);
        int nowVersionComp = CommonUtils.compareVersion(CommonUtils.getVersionName(), newVersionName);
        if (nowVersionComp < 0 && showVersionComp < 0) {
            newVersionView.setVisibility(View.VISIBLE);
        } else {
            newVersionView.setVisibility(View.GONE);
        }
    }

    private void updateNewChatBadge() {
        // No badge while the chat tab is open, since switching to tab 2 is what clears it, or once
        // the activity is gone.
        if (instance == null || currentTab == 2) {
            return;
        }
        newChatView.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            // INVISIBLE hides the badge but keeps its space in the layout, while the other badges
            // use GONE.
            case 0: //已购课程更新提示
                int update = message.arg1;
                if (instance != null) {
                    if (update > 0) {
                        instance.newBoughtView.setVisibility(View.VISIBLE);
                    } else {
                        instance.newBoughtView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case -1: //活动图片下载
                int[] screenSize = CommonUtils.getScreenSizeFromApp();
                // Asks for the first event's picture at the screen width less 60 dp; on a 1080 px
                // screen where 60 dp is 180 px, the width asked for is 900.
                String url = BitmapUtils.addImageWidthParam(eventList[0].pic, screenSize[0] - CommonUtils.dpToPx(60.0F));
                File file = ImageFetcher3.getInstance().getCacheFile(url);
                // A cached file skips the download and goes straight to the dialog message.
                if (file != null && file.exists()) {
                    handler.sendEmptyMessage(-2);
                } else {
                    downloadEventImage(url, file);
                }
                break;
            case -2: //显示活动内容
                showEventDialog();
                break;
        }
    }

    /**
     * Shows the dialog on whichever activity is in front and replaces any earlier one under the
     * same tag, so only one event dialog exists. commitNowAllowingStateLoss applies the change at
     * once, even after state was saved.
     */
    private void showEventDialog() {
        BaseActivity baseActivity = BaseActivity.currentActivity();
        if (baseActivity != null && !baseActivity.isFinishing() && eventList != null && eventList.length > 0) {
            FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("eventDialogFragment");
            if (fragment != null) {
                transaction.remove(fragment);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("eventList", eventList);
            EventDialogFragment dialogFragment = new EventDialogFragment();
            dialogFragment.setArguments(bundle);
            transaction.add(dialogFragment, "eventDialogFragment");
            transaction.commitNowAllowingStateLoss();
        }
    }

}
