package com.welrovex.jdxk.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the punch and live tests: login, intents, laid-out texts and toasts. */
abstract class SocialTest extends AppTest {

    static void login() {
        SharedPrefs.getInstance().putString2("last_login", "token", "tk1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 9L);
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
    }

    /** Runs the main looper with its clock moving on until the condition holds, for at most ten seconds. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * For screens that page on until the server gives an empty page: once the first request for the
     * path has its answer queued on the main looper, later requests get the empty page.
     */
    static void thenAnswer(String path, String later) {
        for (int i = 0; i < 500; i++) {
            if (apistub.ApiServer.last(path) != null && !org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        apistub.ApiServer.answer(path, later);
    }

    /**
     * Starts a paging list screen whose server answers every page alike: the screen is created (its
     * window not yet shown, so it cannot page on), its first page lands, and only then does the
     * stand-in give the empty page that ends the paging.
     */
    static <T extends Activity> T startPaged(Class<T> type, Intent intent, String path, String empty) {
        org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(type, intent).create();
        android.widget.ListView list = c.get().findViewById(com.welrovex.jdxk.R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        apistub.ApiServer.answer(path, empty);
        return c.start().postCreate(null).resume().visible().get();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static String ok(String data) {
        return "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}";
    }

    static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the screen's loading dialog (the app's toast with an icon). */
    static String popup(com.welrovex.jdxk.activity.base.BaseActivity a) {
        try {
            java.lang.reflect.Field f = com.welrovex.jdxk.widget.group.PopupDialogBase.class.getDeclaredField("popupWindow");
            f.setAccessible(true);
            android.widget.PopupWindow w = (android.widget.PopupWindow) f.get(a.loadingDialog);
            return w == null || !w.isShowing() ? null
                    : ((TextView) w.getContentView().findViewById(com.welrovex.jdxk.R.id.loading_text)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts shown once the screen is laid out on a phone-sized window (lists bind their rows). */
    static List<String> shown(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        return texts(a);
    }

    /** The shown view whose text contains the given one, or null. */
    static TextView find(Activity a, String text) {
        shown(a);
        return find(a.getWindow().getDecorView(), text);
    }

    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The texts of every row of a list, bound through its adapter. */
    static List<String> rows(android.widget.AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            collect(row, out);
        }
        return out;
    }

    /** The first list on the screen (pages of a view pager included), laid out. */
    static android.widget.AbsListView list(Activity a) {
        shown(a);
        return list(a.getWindow().getDecorView());
    }

    private static android.widget.AbsListView list(View v) {
        if (v instanceof android.widget.AbsListView) {
            return (android.widget.AbsListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.AbsListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Row i of a list as its adapter binds it (with its click listeners). */
    static View row(android.widget.AdapterView<?> list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return row;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static boolean has(List<String> texts, String part) {
        for (String t : texts) {
            if (t.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
