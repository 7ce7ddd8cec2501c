/*
 * Static helpers for the screens, grouped by concern: display sizes and units, view measuring and
 * touch handling, string and number formatting, version reading and comparison, network and app
 * state, device id, image file paths, a re-login dialog, and stream reading. Helpers that take no
 * Context read resources, packages and settings through appContext(), so they need MyApplication's
 * instance to be ready before they are called. setListViewHeightByChildren defers itself through a
 * layout listener until the list has a width, then sizes the list with getListViewContentHeight.
 * getDeviceId keeps its fallback id in SharedPrefs under "last_login", so that value lives across
 * calls.
 */
package com.welrovex.jdxk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.listener.VolumeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens: sizes, formatting, versions, network state and streams.
 */
public class CommonUtils {

    /**
     * Helpers without a Context parameter get resources, the package manager and the content
     * resolver from here.
     */
    private static Context appContext() {
        return MyApplication.getInstance().getApplication();
    }

    public static int dpToPx(float dp) {
        float density = appContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(float px) {
        float density = appContext().getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 28 px at density 2.75 is about 10.18, plus 0.5, which
        // truncates to 10 dp.
        return (int) (px / density + 0.5f);
    }

    public static int ceilToInt(float value) {
        // Rounds toward positive infinity, so 2.1 gives 3 and -2.1 gives -2.
        return (int) Math.ceil(value);
    }

    /**
     * {width, height} of the screen in pixels, read from the application's resources.
     */
    public static int[] getScreenSizeFromApp() {
        DisplayMetrics dm = appContext().getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int[] getScreenSize() {
        // Uses the application's display metrics, not those of any particular Activity.
        return getScreenSizeFromApp();
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name; getIdentifier returns 0 when it is not found,
        // and the method then falls back to a 25 dp estimate.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return dpToPx(25.0F);
    }

    /**
     * Bounds of child in the coordinates of parent (child must lie inside parent).
     */
    public static Rect getRelativeRect(View parent, View child) {
        int[] parentLoc = new int[2];
        int[] childLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        child.getLocationInWindow(childLoc);
        // Both locations are window coordinates, so the difference is child's offset from parent's
        // top-left corner. Example: parent at (0, 200) and a 100x40 child at (30, 260) give
        // Rect(30, 60, 130, 100).
        int left = childLoc[0] - parentLoc[0];
        int top = childLoc[1] - parentLoc[1];
        return new Rect(left, top, left + child.getWidth(), top + child.getHeight());
    }

    public static GradientDrawable createRoundedBackground(String color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException on anything else, which propagates to the caller.
        drawable.setColor(android.graphics.Color.parseColor(color));
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    /**
     * Sum of the heights of all rows and dividers, measured from the adapter.
     */
    public static int getListViewContentHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // AT_MOST with the list's current width lets each row wrap its content without growing
        // wider than the list; at width 0, before layout, rows would be squeezed, which is why
        // setListViewHeightByChildren waits for a width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks the adapter for a new row instead of reusing one.
            View item = adapter.getView(i, null, listView);
            // Rows built without layout params get match_parent width and wrap_content height
            // before they are measured.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // UNSPECIFIED height lets each row report its full natural height.
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        // Dividers sit only between rows, so n rows add n-1 dividers, and Math.max keeps an empty
        // adapter at 0. Example: 3 rows of 48 px with a 2 px divider give 144 + 4 = 148.
        total += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        return total;
    }

    public static void setListViewHeightByChildren(ListView listView) {
        if (listView.getAdapter() == null) {
            return;
        }
        // Before the first layout the width is 0 and rows can't be measured against it, so the
        // work is postponed until a layout gives the list a positive width.
        if (listView.getWidth() == 0) {
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left > 0) {
                        // The listener removes itself on the first layout with a width, so each
                        // deferral sets the height once. Posting runs the remeasure after the
                        // current layout pass instead of changing layout params in the middle of
                        // it.
                        v.removeOnLayoutChangeListener(this);
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                setListViewHeightByChildren((ListView) v);
                            }
                        });
                    }
                }
            });
            return;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Padding is added because the content height covers only rows and dividers. The list must
        // already have layout params, as a view added to a parent does.
        params.height = getListViewContentHeight(listView) + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    public static void disallowParentIntercept(View v) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            // Keeps the parent, such as a scrolling container, from taking over the current
            // gesture; the request is passed up through the ancestors. allowParentIntercept undoes
            // it.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public static void allowParentIntercept(View v) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Sends one empty message to the looper once its queue is idle, so a dismissed dialog's
     * last message is not kept referenced by an idle thread.
     */
    public static void keepLooperAlive(final Looper looper) {
        if (looper == null) {
            return;
        }
        final Handler handler = new Handler(looper);
        // Posting makes run execute on the looper's own thread, so Looper.myQueue() there is that
        // looper's queue and the idle handler is registered on it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        // The empty message has no what or target code of its own, so handling it
                        // does nothing. Returning false removes the idle handler after its first
                        // call, so each call of this method sends one message.
                        handler.sendMessageAtFrontOfQueue(handler.obtainMessage());
                        return false;
                    }
                });
            }
        });
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String md5(String str) {
        if (str == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encodes the input as UTF-8 before hashing, so equal strings always give the same
            // digest.
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and padded to two hex digits, giving 32 lowercase
                // hex characters on success. For example, byte 0x0A gives "a", which is padded to
                // "0a".
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            // If the digest can't be computed, the decimal hashCode is returned instead, which has
            // a different form and length than the hex digest.
            return String.valueOf(str.hashCode());
        }
    }

    public static String boolToString(boolean value) {
        return value ? "1" : "0";
    }

    public static int nextPowerOfTwo(int value) {
        int result = 1;
        // Doubles until it reaches value, giving the smallest power of two not below it. Example:
        // 5 goes 1, 2, 4, 8, so the result is 8, while 8 stays 8. Values of 1 or less, including 0
        // and negatives, give 1.
        while (result < value) {
            result <<= 1;
        }
        return result;
    }

    public static String formatTwoDecimals(double value) {
        // DecimalFormat takes its symbols from the default locale and rounds half-even, so 0.125
        // gives "0.12".
        return new DecimalFormat("0.00").format(value);
    }

    public static String formatDecimal(double value) {
        return new DecimalFormat("0.0").format(value);
    }

    public static String formatPrice(double value) {
        // Rounds to two places first, then trims. For example, 12.499 gives "12.50" and then
        // "12.5", and 3.004 gives "3.00" and then "3".
        return trimTrailingZeros(new DecimalFormat("0.00").format(value));
    }

    /**
     * "12.50" gives "12.5", "3.00" gives "3"; a string without a point is returned as is.
     */
    public static String trimTrailingZeros(String number) {
        if (number == null || number.indexOf('.') < 0) {
            return number;
        }
        // Zeros are stripped only after a point has been found, so "100" is never cut to "1".
        // "10.0" becomes "10." and then "10".
        number = number.replaceAll("0+$", "");
        if (number.endsWith(".")) {
            number = number.substring(0, number.length() - 1);
        }
        return number;
    }

    /**
     * Seconds as "mm:ss", or "HH:mm:ss" when withHours is true. Negative values count as 0.
     */
    public static String formatDuration(long seconds, boolean withHours) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        // Without hours, minutes are not wrapped at 60: 3725 s gives "62:05", while with hours it
        // gives "01:02:05". The fixed locale keeps the format independent of the device's locale.
        long m = withHours ? (seconds % 3600) / 60 : seconds / 60;
        long s = seconds % 60;
        if (withHours) {
            return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.CHINA, "%02d:%02d", m, s);
    }

    public static String getVersionName() {
        try {
            Context context = appContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A manifest without a version name gives "", the same as a failed lookup.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            Context context = appContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // 0 means the package lookup failed.
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Compares dotted versions part by part: negative when v1 is older than v2, 0 when equal,
     * positive when newer. Missing parts count as 0.
     */
    public static int compareVersion(String v1, String v2) {
        if (v1 == null) {
            v1 = "";
        }
        if (v2 == null) {
            v2 = "";
        }
        // split takes a regex, so the point is escaped. A null or empty version splits to one
        // empty part, which parses as 0, so null compares equal to "0".
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int x = i < a.length ? parseIntSafe(a[i]) : 0;
            int y = i < b.length ? parseIntSafe(b[i]) : 0;
            if (x != y) {
                // Parts are compared as numbers, not text: "1.10" against "1.9" compares 10 with 9
                // and returns 1. "2.0" against "2" returns 0 because the missing part counts as 0.
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * True when newVersion is newer than current.
     */
    public static boolean isNewerVersion(String current, String newVersion) {
        // Example: current "1.2.9" and new "1.10" give a negative comparison, so the result is
        // true.
        return compareVersion(current, newVersion) < 0;
    }

    private static int parseIntSafe(String s) {
        try {
            // Every non-digit is stripped before parsing, so "3-beta" reads as 3 and "1a2" as 12.
            // "rc", "" and digit runs beyond int range fail to parse and give 0.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any connected network counts, including type 0 (neither wifi nor mobile).
        return getNetworkType(context) != -1;
    }

    /**
     * 1 for wifi, 2 for mobile data, 0 for any other connection, -1 for none.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but isn't connected yet counts as no network.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String name = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process whose name equals the package name is checked, and the first match
            // decides. Processes with a different name are not considered.
            if (name.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device's Android id, or a random id kept in the preferences when there is none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // If the Android id is null or empty, a previously stored id is reused. A random UUID is
        // created and stored only when none was saved, so the fallback stays the same across calls
        // until the preferences are cleared.
        if (TextUtils.isEmpty(id)) {
            id = SharedPrefs.getInstance().getString("last_login", "device_id", "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                SharedPrefs.getInstance().putString2("last_login", "device_id", id);
            }
        }
        return id;
    }

    public static File createImageFile(Context context) {
        // getExternalFilesDir returns null when shared storage isn't available, and the internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Only a path is returned and nothing is written. The name has one-second resolution, so
        // two calls within the same second give the same file.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
        return new File(dir, name);
    }

    /**
     * Tells the user that the signed-in account differs from the WeChat one; confirming signs out
     * and opens the login screen, where WeChat login switches the account.
     */
    public static void showReloginDialog(final Activity activity, String message) {
        // No dialog is built for a missing Activity or one that is already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("微信登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Login info is cleared before the login screen is started. The current
                        // Activity isn't finished, so it stays below the login screen.
                        AppConfig.getInstance().clearLoginInfo();
                        Intent intent = new Intent(activity, LoginFirstActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Closing a ByteArrayOutputStream has no effect. The input stream isn't closed here, so
        // the caller still owns it.
        out.close();
        return out.toByteArray();
    }

    /**
     * Reads the whole stream, reporting the percentage read (0 to 100) to listener when the
     * total length is known.
     */
    public static byte[] readStreamWithProgress(InputStream is, int totalLength, VolumeListener listener) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        long read = 0;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            read += len;
            if (listener != null && totalLength > 0) {
                // Reports after every chunk read, as a float: 2048 of 8192 bytes gives 25.0. A
                // totalLength of 0 or less, such as an unknown length, turns reporting off.
                listener.onVolumeChanged(read * 100f / totalLength);
            }
        }
        out.close();
        return out.toByteArray();
    }

    public static byte[] readStreamBuffered(InputStream is, int totalLength, VolumeListener listener) throws IOException {
        // Neither the buffered wrapper nor the stream passed in is closed here.
        return readStreamWithProgress(new java.io.BufferedInputStream(is), totalLength, listener);
    }
}
