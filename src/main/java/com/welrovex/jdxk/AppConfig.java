/*
 * Holds process-wide app settings and the logged-in student's state, kept in the "last_login"
 * preferences group. A static initializer picks the service URLs from the environment constant and
 * can rewrite their hosts from a system property. The lazily created singleton saves and clears
 * profile data, uploads the push device token and interests, and checks for a newer version.
 * Network callbacks post messages to a Handler, which runs ImLoginManager login or the upgrade
 * prompt on the looper thread that built the singleton. The evaluate and new-version dialogs share
 * pending flags, so a dialog that cannot appear while the other is showing is opened from the
 * other's dismiss listener.
 */
package com.welrovex.jdxk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.SelectInterestActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImLoginManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoCheckNewVersionData;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.net.data.UploadDevicetokenData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.igexin.sdk.PushManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;

import org.json.JSONArray;

public class AppConfig
{
    private static AppConfig instance;
    /**
     * Captured once when the singleton is built, as the millisecond clock in decimal, so every
     * getSessionId call in the process returns the same value.
     */
    private final String sessionId = System.currentTimeMillis() + "";

    public static int lastStatus = -1;
    /**
     * Written by CrashHandler.install from the mounted state of external storage; it stays false
     * until install runs, and while false no crash log file is written.
     */
    public static boolean isExternalStorageEnabled = false;

    public static int flavorIndex = 0;
    public static boolean isReleaseEnv = true;
    /**
     * Evaluated once at class initialization from flavorIndex's initial value 0, so it starts
     * false and does not follow later assignments to flavorIndex.
     */
    public static boolean isDebugEnv = flavorIndex != 0;

    // 0 = release, 1 = test, 2 = dev
    private static int environment = 0;

    /**
     * Assigned in the static initializer below according to environment, then optionally rewritten
     * by the jdxk.server property.
     */
    public static String apiBaseUrl;
    public static String statBaseUrl;
    public static String shareBaseUrl;
    public static String groupsWebUrl;
    public static String shareContentUrl;
    public static String shareReportUrl;
    public static String livesWebUrl;
    public static String packagesWebUrl;
    public static String shareCheckesUrl;
    public static String giftsWebUrl;
    public static String profitWebUrl;
    public static String groupsShareUrl;

    /**
     * Each dialog field keeps the most recently built dialog, so isShowing checks and
     * dismissDialogs can reach it; a new dialog object is created on every show.
     */
    private AlertDialog evaluateDialog;
    private AlertDialog newVersionDialog;
    private AlertDialog networkErrorDialog;
    /**
     * Set as soon as a prompt is requested and cleared only when that dialog is actually built; a
     * true value means the prompt waits for the other dialog's dismissal.
     */
    private boolean pendingNewVersionDialog = false;
    private boolean pendingEvaluateDialog = false;
    static
    {
        // Environment 0 uses the https production hosts, 1 the http test hosts, and 2 the dev API
        // host with test hosts for the rest; for any other value no URL is assigned here.
        if (environment == 0)
        {
            apiBaseUrl = "https://student.eduapp.example";
            statBaseUrl = "https://stat.eduapp.example";
            shareBaseUrl = "https://touch.eduapp.example/share/";
            groupsWebUrl = "https://touch.eduapp.example/static/touch/index.html#!/groups/";
            shareContentUrl = "https://touch.eduapp.example/static/touch/index.html#!/share/content";
            shareReportUrl = "https://touch.eduapp.example/static/touch/index.html#!/share/report";
            livesWebUrl = "https://touch.eduapp.example/static/touch/index.html#!/lives/";
            packagesWebUrl = "https://touch.eduapp.example/static/touch/index.html#!/packages/";
            shareCheckesUrl = "https://touch.eduapp.example/static/touch/index.html#!/share/checkes/";
            giftsWebUrl = "https://touch.eduapp.example/static/touch/index.html#!/gifts/";
            profitWebUrl = "https://touch.eduapp.example/static/profit";
            groupsShareUrl = "https://touch.eduapp.example/static/touch/index.html#!/groups/";
        }
        else if (environment == 1)
        {
            apiBaseUrl = "http://test.student.eduapp.example";
            statBaseUrl = "http://test.stat.eduapp.example";
            shareBaseUrl = "http://test.touch.eduapp.example/share/";
            groupsWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/groups/";
            shareContentUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/share/content";
            shareReportUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/share/report";
            livesWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/lives/";
            packagesWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/packages/";
            shareCheckesUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/share/checkes/";
            giftsWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/gifts/";
            // profitWebUrl points at the https production host in every branch.
            profitWebUrl = "https://touch.eduapp.example/static/profit";
            groupsShareUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/groups/";
        }
        else if (environment == 2)
        {
            // Only the API base moves to the dev host; statistics and web pages stay on the test
            // hosts.
            apiBaseUrl = "http://dev.student.eduapp.example";
            statBaseUrl = "http://test.stat.eduapp.example";
            shareBaseUrl = "http://test.touch.eduapp.example/share/";
            groupsWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/groups/";
            shareContentUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/share/content";
            shareReportUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/share/report";
            livesWebUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/lives/";
            profitWebUrl = "https://touch.eduapp.example/static/profit";
            groupsShareUrl = "http://test.touch.eduapp.example/static/touch/index.html#!/groups/";
        }
        // The "jdxk.server" system property (such as http://127.0.0.1:8080) points every host above at that server.
        String server = System.getProperty("jdxk.server");
        if (server != null)
        {
            String host = "^https?://[^/]+";
            apiBaseUrl = apiBaseUrl.replaceFirst(host, server);
            statBaseUrl = statBaseUrl.replaceFirst(host, server);
            shareBaseUrl = shareBaseUrl.replaceFirst(host, server);
            groupsWebUrl = groupsWebUrl.replaceFirst(host, server);
            shareContentUrl = shareContentUrl.replaceFirst(host, server);
            shareReportUrl = shareReportUrl.replaceFirst(host, server);
            livesWebUrl = livesWebUrl.replaceFirst(host, server);
            packagesWebUrl = packagesWebUrl.replaceFirst(host, server);
            shareCheckesUrl = shareCheckesUrl.replaceFirst(host, server);
            giftsWebUrl = giftsWebUrl.replaceFirst(host, server);
            profitWebUrl = profitWebUrl.replaceFirst(host, server);
            groupsShareUrl = groupsShareUrl.replaceFirst(host, server);
        }
    }

    private AppConfig()
    {
    }

    /**
     * 静态工厂方法
     */
    public static synchronized AppConfig getInstance()
    {
        // The Handler field is created inside this constructor with Handler's no-arg form, which
        // binds it to the calling thread's Looper, so the first call must come from a thread that
        // has one.
        if (instance == null)
        {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void openDownloadPage(Activity context)
    {
        // Opens the fixed download page through whichever app handles ACTION_VIEW for that http
        // URI, started from the given activity.
        Uri uri = Uri.parse("http://touch.eduapp.example/download/origin");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void checkNewVersion()
    {
        // Sends the installed version name; the reply's latest version decides between an optional
        // prompt, a forced prompt and nothing.
        DoCheckNewVersionData data = new DoCheckNewVersionData();
        data.currentVersion = CommonUtils.getVersionName();
        ApiService.getInstance().checkNewVersion(data, new BaseRequest.BaseResponseListener<DoCheckNewVersionData.CheckVersionData>()
        {
            @Override
            public void onResponse(BaseRequestData rep, int status, String msg, BaseResponse<DoCheckNewVersionData.CheckVersionData> response)
            {
                // Any failed status, missing body or missing version name ends the check silently.
                if (status == BaseResponse.RESPONSE_CODE_OK && response != null && response.data != null && response.data.lastedVersion
                        != null)
                {
                    String name = response.data.lastedVersion;
                    // The comparison is against the last announced name stored in preferences,
                    // default "1" when none, not against the installed version, so each newer
                    // server version is announced once.
                    int result = CommonUtils.compareVersion(SharedPrefs.getInstance().getString(
                            "last_login", "new_version_name", "1"), name);
                    if (result < 0)
                    {
                        SharedPrefs.getInstance().putString2("last_login",
                                "new_version_name", name);
                        // The name is recorded first, but the prompt and broadcast (message 1) are
                        // only sent when the installed version is older than the server's.
                        if (CommonUtils.isNewerVersion(CommonUtils
                                .getVersionName(), name))
                        {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    else if (result == 0 && response.data.forceUpgrade)
                    {
                        SharedPrefs.getInstance().putString2("last_login", "new_version_name", name);
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Counts calls per installed version and shows the rating dialog on the stored counts 1, 4 and
     * 9: a first call after an update stores count 1 without a dialog, call 2 shows it, calls 5
     * and 10 show it again, and later calls only increment.
     */
    public void promptEvaluate()
    {
        String currentVersion = SharedPrefs.getInstance().getString("last_login", "current_version", "");
        // A missing, empty or different stored version restarts the count at 1 for the installed
        // version.
        if (currentVersion != null && currentVersion.length() >= 1 && currentVersion.equals(CommonUtils.getVersionName()))
        {
            int count = SharedPrefs.getInstance().getInt2("last_login",
                    "evaluate_time", 0);
            // Reached only when the stored version matches but the count is absent or zero; this
            // call starts counting without prompting.
            if (count == 0)
            {
                SharedPrefs.getInstance().putInt2("last_login",
                        "evaluate_time", 1);
            }
            else if (count == 1 || count == 4 || count == 9)
            {
                showEvaluateDialog();
                SharedPrefs.getInstance().putInt2("last_login",
                        "evaluate_time", count + 1);
            }
            else
            {
                SharedPrefs.getInstance().putInt2("last_login",
                        "evaluate_time", count + 1);
            }
        }
        else
        {
            SharedPrefs.getInstance().putString2("last_login",
                    "current_version", CommonUtils.getVersionName());
            SharedPrefs.getInstance().putInt2("last_login", "evaluate_time", 1);
        }
    }

    public void uploadDeviceToken()
    {
        // The upload only makes sense for a logged-in user, so an empty stored token ends the
        // method.
        String Token = SharedPrefs.getInstance().getString("last_login", "token", "");
        if (Token != null && Token.length() >= 1)
        {
            String deviceToken = PushManager.getInstance().getClientid(
                    MyApplication.getInstance().getApplication());
            // Skips when the push client id is null or empty, or when need_upload_device_token
            // (default true) is already false.
            if (deviceToken != null
                    && deviceToken.length() >= 1
                    && SharedPrefs.getInstance().getBoolean("last_login",
                    "need_upload_device_token", true))
            {
                UploadDevicetokenData data = new UploadDevicetokenData();
                data.devicetoken = deviceToken;
                ApiService.getInstance().uploadDevicetoken(data, new BaseRequest.BaseResponseListener<BaseResponseData>()
                {
                    @Override
                    public void onResponse(BaseRequestData rep, int status, String msg, BaseResponse<BaseResponseData> response)
                    {
                        if (status == BaseResponse.RESPONSE_CODE_OK)
                        {
                            // Clearing the flag stops later calls from uploading again; a failed
                            // request leaves it true, so the next call retries.
                            SharedPrefs.getInstance().putBoolean2(
                                    "last_login",
                                    "need_upload_device_token",
                                    false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Both a uid other than -1 and a non-empty token are required; clearLoginInfo resets both,
     * after which this returns false.
     */
    public boolean isLoggedIn()
    {
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        String token = SharedPrefs.getInstance().getString("last_login", "token", "");
        return uid != -1 && token != null && token.length() > 0;
    }

    /**
     * Sent only for message 1, a newly announced version, as an app-defined action to registered
     * receivers.
     */
    private void sendNewVersionBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.hasnewversion");
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }

    /**
     * Message 3 runs ImLoginManager login; every other value shows the new-version dialog, and 1
     * also sends the broadcast. Posting here moves that work onto the Handler's looper thread
     * whatever thread the response listener ran on.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 3)
            {
                ImLoginManager.instance.login2();
            }
            else
            {
                showNewVersionDialog();
                if (msg.what == 1)
                {
                    sendNewVersionBroadcast();
                }
            }
        }
    };


    /**
     * A null student is ignored. Numeric fields are written only when positive, so a reply
     * carrying 0 keeps the earlier stored value.
     */
    public void saveStudentInfo(Student student, boolean isLogin)
    {
        if (student != null)
        {
            // The IM login is requested only for a login save and only while the client is not
            // already connecting, which avoids starting a second attempt.
            if (NIMClient.getStatus() != StatusCode.CONNECTING && isLogin)
            {
                handler.sendEmptyMessage(3);
            }
            // Runs on every save; its own flag decides whether anything is sent.
            uploadDeviceToken();
            SharedPrefs.getInstance().putString2(
                    "last_login", "avatar", student.avatar);
            if (student.credit > 0)
            {
                SharedPrefs.getInstance().putLong2("last_login",
                        "student_credit", student.credit);
            }
            SharedPrefs.getInstance().putString2("last_login",
                    "name", student.nick);
            if (student.monthlyStudyCount > 0)
            {
                SharedPrefs.getInstance().putInt2("last_login",
                        "study_count_month",
                        student.monthlyStudyCount);
            }
            if (student.latestStudyTime > 0)
            {
                // The time is stored as text; an unparsable value, such as the "" written by
                // clearLoginInfo, counts as 0, so the next positive time is stored. After that it
                // only moves forward: stored 500 with incoming 400 keeps 500.
                String latestStudyTime = SharedPrefs.getInstance().getString("last_login",
                        "latest_study_time", "0");
                long savedTime = 0;
                try
                {
                    savedTime = Long.parseLong(latestStudyTime);
                }
                catch (Exception e)
                {
                }
                if (student.latestStudyTime > savedTime)
                {
                    SharedPrefs.getInstance().putString2(
                            "last_login",
                            "latest_study_time",
                            student.latestStudyTime + "");
                }
            }
            if (student.gender > 0)
            {
                SharedPrefs.getInstance().putInt2("last_login", "sex", student.gender);
            }
            if (student.commentName != null && student.commentName.length() > 0)
            {
                SharedPrefs.getInstance().putString2("last_login", "comment_name", student.commentName);
            }
            // When interests_state is 1 the locally stored list is kept; any other state,
            // including 2 after an upload, lets the server's list overwrite it.
            int interestsState = SharedPrefs.getInstance().getInt2("last_login",
                    "interests_state", 0);
            if (interestsState != 1)
            {
                String[] interesting = student.interesting;
                if (interesting != null)
                {
                    // Stored as JSON array text, the format uploadInterests parses back.
                    JSONArray jsonArray = new JSONArray();
                    for (int index = 0; index < interesting.length; index++)
                    {
                        jsonArray.put(interesting[index]);
                    }
                    SharedPrefs.getInstance().putString2("last_login",
                            "interesting", jsonArray.toString());
                }
            }
            // Written unconditionally, unlike the guarded fields above.
            SharedPrefs.getInstance().putLong2("last_login", "teacher_id", student.teacherId);
        }
    }

    /**
     * Resets each per-user key to its empty form: strings to "", counts to 0, uid and teacher_id
     * to -1. need_upload_device_token, interests_state, evaluate_time, current_version and
     * new_version_name are not touched here.
     */
    public void clearLoginInfo()
    {
        SharedPrefs.getInstance().putString2("last_login", "token", "");
        SharedPrefs.getInstance().putLong2("last_login", "uid", -1);
        SharedPrefs.getInstance().putString2("last_login", "avatar", "");
        SharedPrefs.getInstance().putLong2("last_login", "student_credit", 0);
        SharedPrefs.getInstance().putString2("last_login", "name", "");
        SharedPrefs.getInstance().putString2("last_login", "comment_name", "");
        SharedPrefs.getInstance().putInt2("last_login",
                "show_name_set_dialog", 0);
        SharedPrefs.getInstance().putInt2("last_login", "study_count_month", 0);
        SharedPrefs.getInstance().putString2("last_login",
                "latest_study_time", "");
        SharedPrefs.getInstance().putInt2("last_login", "sex", 0);
        SharedPrefs.getInstance().putString2("last_login", "wxUnionId", "");
        SharedPrefs.getInstance().putString2("last_login", "interesting", "");
        SharedPrefs.getInstance().putLong2("last_login", "teacher_id", -1);
    }

    public void uploadInterests()
    {
        String interests = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try
        {
            // Text that is not a JSON array, such as the empty default, makes this constructor
            // throw; the catch below swallows it and nothing is sent.
            JSONArray jsonArray = new JSONArray(interests);
            if (jsonArray != null && jsonArray.length() > 0)
            {
                StringBuilder labels = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    if (i > 0)
                    {
                        labels.append("、");
                    }
                    labels.append(jsonArray.getString(i));
                }
            }

            // Only a non-empty list is posted; success sets interests_state to 2, and a failed
            // status leaves it unchanged.
            if (jsonArray.length() > 0)
            {
                PostStudentProfile data = new PostStudentProfile();
                data.interesting = jsonArray;
                ApiService.getInstance().postStudentProfile(data, new
                        BaseRequest.BaseResponseListener<PostStudentProfile.StudentProfileData>()
                        {
                            @Override
                            public void onResponse(BaseRequestData req, int status, String statusText, BaseResponse<PostStudentProfile.StudentProfileData> result)
                            {
                                if (status == BaseResponse.RESPONSE_CODE_OK)
                                {
                                    SharedPrefs.getInstance().putInt2("last_login",
                                            "interests_state", 2);
                                }
                            }
                        });
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Marks the prompt pending first; with no current activity, or while the version dialog is
     * showing, it returns and the version dialog's dismiss listener calls it again.
     */
    private void showEvaluateDialog()
    {
        pendingEvaluateDialog = true;
        if (BaseActivity.currentActivity() == null || (newVersionDialog != null && newVersionDialog.isShowing()))
        {
            return;
        }
        final Activity context = BaseActivity.currentActivity();
        if (context != null)
        {
            try
            {
                pendingEvaluateDialog = false;
                View view = LayoutInflater.from(context).inflate(
                        R.layout.dialog_evaluate, null);
                evaluateDialog = new AlertDialog.Builder(context).create();
                // Not cancelable, so back and outside touches do not close it; only the three
                // buttons do.
                evaluateDialog.setCancelable(false);
                // show comes before setContentView because AlertDialog installs its default layout
                // while showing; setting the content afterwards replaces it, and the width from
                // dialog_width is applied last.
                evaluateDialog.show();
                evaluateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // A new-version prompt queued while this dialog was open is shown now.
                        CommonUtils.keepLooperAlive(handler.getLooper());
                        if (pendingNewVersionDialog) showNewVersionDialog();
                    }
                });


                view.findViewById(R.id.evaluate).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                // 1000 moves the counter past 1, 4 and 9, so promptEvaluate no
                                // longer prompts for this version; an update resets the count to
                                // 1.
                                SharedPrefs.getInstance().putInt2("last_login",
                                        "evaluate_time", 1000);
                                evaluateDialog.dismiss();
                                try
                                {
                                    // 打开应用商店
                                    Uri uri = Uri.parse("market://details?id="
                                            + context.getPackageName());
                                    Intent intent1 = new Intent(Intent.ACTION_VIEW,
                                            uri);
                                    context.startActivity(intent1);

                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    anfe.printStackTrace();
                                    // Without an app that handles market URIs, startActivity
                                    // throws ActivityNotFoundException and the user gets a toast
                                    // instead.
                                    ToastHelper.showToast(context, "找不到应用市场");
                                }
                            }
                        });

                view.findViewById(R.id.contact).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                SharedPrefs.getInstance().putInt2("last_login",
                                        "evaluate_time", 1000);
                                evaluateDialog.dismiss();
                                Intent intent = new Intent(context, FeedbackActivity.class);
                                context.startActivity(intent);

                            }
                        });

                view.findViewById(R.id.cancle).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                // Cancel leaves evaluate_time as it is, so the next threshold can
                                // prompt again.
                                evaluateDialog.dismiss();
                            }
                        });

                evaluateDialog.setContentView(view);
                Window dialogWindow = evaluateDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int) context.getResources().getDimension(R.dimen.dialog_width);
                dialogWindow.setAttributes(lp);
            }
            catch (Exception e)
            {
                // Build failures are printed and ignored; pendingEvaluateDialog was already
                // cleared above.
                e.printStackTrace();
            }
        }

    }

    /**
     * Mirrors showEvaluateDialog: marks itself pending, waits while the evaluate dialog is
     * showing, and otherwise builds a non-cancelable dialog.
     */
    public void showNewVersionDialog()
    {
        pendingNewVersionDialog = true;
        if (BaseActivity.currentActivity() == null || (evaluateDialog != null && evaluateDialog.isShowing()))
        {
            return;
        }
        final Activity context = BaseActivity.currentActivity();
        if (context != null)
        {
            try
            {
                pendingNewVersionDialog = false;
                View view = LayoutInflater.from(context).inflate(
                        R.layout.dialog_new_version, null);
                newVersionDialog = new AlertDialog.Builder(context).create();
                newVersionDialog.setCancelable(false);
                newVersionDialog.show();
                newVersionDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        CommonUtils.keepLooperAlive(handler.getLooper());
                        // An evaluate prompt queued while this dialog was open is shown now.
                        if (pendingEvaluateDialog) showEvaluateDialog();
                    }
                });

                view.findViewById(R.id.cancle).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                newVersionDialog.dismiss();
                            }
                        });

                view.findViewById(R.id.sure).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                // Opens the same download page as openDownloadPage; a missing
                                // handler is printed, not shown.
                                newVersionDialog.dismiss();
                                try
                                {
                                    Uri uri = Uri
                                            .parse("http://touch.eduapp.example/download/origin");
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            uri);
                                    context.startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                newVersionDialog.setContentView(view);
                TextView tv = (TextView) view.findViewById(R.id.message);
                // The version text is the name checkNewVersion stored before posting the message,
                // or "1" if none was stored.
                tv.setText("发现新版本V"
                        + SharedPrefs.getInstance().getString("last_login", "new_version_name", "1")
                        + "可升级，建议升级到最新版本，功能越来越多，体验越来越好。");
                Window dialogWindow = newVersionDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int) context.getResources().getDimension(R.dimen.dialog_width);
                dialogWindow.setAttributes(lp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dismisses whichever dialogs have been built, showing or not; the pending flags are left as
     * they are.
     */
    public void dismissDialogs()
    {
        if (evaluateDialog != null) evaluateDialog.dismiss();
        if (newVersionDialog != null) newVersionDialog.dismiss();
        if (networkErrorDialog != null) networkErrorDialog.dismiss();
    }

    /**
     * At most one network dialog is shown at a time; it is also skipped when the current activity
     * is finishing or lacks window focus.
     */
    public void showNetworkErrorDialog()
    {
        if (BaseActivity.currentActivity() == null || (networkErrorDialog != null && networkErrorDialog.isShowing()))
        {
            return;
        }
        final Activity activity = BaseActivity.currentActivity();
        if (activity.isFinishing() || !activity.hasWindowFocus()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every button closes the dialog first, then acts on its id.
                networkErrorDialog.dismiss();
                switch (v.getId())
                {
                    case R.id.tv_network_setting:
                        activity.startActivity(new Intent(
                                Settings.ACTION_WIFI_SETTINGS));

                        break;
                    // Outstanding requests are cancelled only when the activity is a
                    // SelectInterestActivity; elsewhere this button just closes the dialog.
                    case R.id.tv_network_normal:
                        if (activity instanceof SelectInterestActivity)
                            ((SelectInterestActivity) activity).cancelRequests();
                        break;
                    default:
                        break;
                }
            }
        };
        networkErrorDialog = builder.create();
        View dialogView = View.inflate(activity, R.layout.dialog_network_error, null);
        TextView tv_network_setting = (TextView) dialogView.findViewById(R.id.tv_network_setting);
        TextView tv_network_normal = (TextView) dialogView.findViewById(R.id.tv_network_normal);
        tv_network_setting.setOnClickListener(listener);
        tv_network_normal.setOnClickListener(listener);
        networkErrorDialog.show();
        networkErrorDialog.setContentView(dialogView);
        Window dialogWindow = networkErrorDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
    }
}
