package com.welrovex.jdxk.content;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the content tests: login, intents, laid-out texts, toasts and started screens. */
abstract class ContentTest extends AppTest {

    /** The app's in-memory paid and collected marks outlive a test in the same sandbox: each test starts clean. */
    @org.junit.Before
    public void forgetMarks() {
        com.welrovex.jdxk.manager.PayManager.getInstance().clearAll();
        com.welrovex.jdxk.manager.CollectManager.getInstance().clearCollected();
    }

    private static final List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    /** Starts a screen as AppTest does, and keeps it so that it is closed when the test ends. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> screen = org.robolectric.Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /**
     * Closes the test's screens, which cancels their requests: a late answer must not reach a screen of a finished
     * test (its dialogs belong to a looper that Robolectric has reset).
     */
    @org.junit.After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that already finished, or failed to start, has nothing left to close
            }
        }
        screens.clear();
    }

    static void login() {
        SharedPrefs.getInstance().putString2("last_login", "token", "tk1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 9L);
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The texts shown once the screen is laid out on a phone-sized window (lists bind their rows). */
    static List<String> shown(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        return texts(a);
    }

    /** The texts of every row of a list, bound through its adapter (rows off screen included). */
    static List<String> rows(android.widget.AdapterView<?> list) {
        List<String> out = new java.util.ArrayList<>();
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            collectTexts(row, out);
        }
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Every list on the screen, in layout order (pages of a view pager included). */
    static List<android.widget.AbsListView> lists(Activity a) {
        shown(a);
        List<android.widget.AbsListView> out = new java.util.ArrayList<>();
        collectLists(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectLists(View v, List<android.widget.AbsListView> out) {
        if (v instanceof android.widget.AbsListView) {
            out.add((android.widget.AbsListView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Waits until some list on the screen has a row showing the text, and returns that list. */
    static android.widget.AbsListView listWith(Activity a, String text) {
        android.widget.AbsListView[] found = new android.widget.AbsListView[1];
        waitFor(() -> {
            for (android.widget.AbsListView l : lists(a)) {
                if (rows(l).contains(text)) {
                    found[0] = l;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the row of the list that shows the text, as the user would. */
    static void tapRow(android.widget.AbsListView list, String text) {
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> t = new java.util.ArrayList<>();
            View row = adapter.getView(i, null, list);
            collectTexts(row, t);
            if (t.contains(text)) {
                // A touch first maps its point to a row (the app's OverscrollListView accepts taps only then).
                list.pointToPosition(0, 0);
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row of the list that shows the text, as the user would. */
    static void longPressRow(android.widget.AbsListView list, String text) {
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> t = new java.util.ArrayList<>();
            View row = adapter.getView(i, null, list);
            collectTexts(row, t);
            if (t.contains(text)) {
                list.pointToPosition(0, 0);
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clears a process-wide singleton of the app so that the next getInstance() starts afresh. */
    static void forget(Class<?> type) {
        forget(type, "instance");
    }

    static void forget(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view whose text is the given one, or null. */
    static android.widget.TextView find(Activity a, String text) {
        shown(a);
        return find(a.getWindow().getDecorView(), text);
    }

    private static android.widget.TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return (android.widget.TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.TextView t = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity a, String... words) {
        return waitFor(() -> shown(a).containsAll(java.util.Arrays.asList(words)));
    }

    /** The message the screen's loading dialog shows (the screens' showToast puts its text there). */
    static String tip(Activity activity) {
        try {
            Object dialog = activity.getClass().getField("loadingDialog").get(activity);
            java.lang.reflect.Field popup = Class.forName("com.welrovex.jdxk.widget.group.PopupDialogBase").getDeclaredField("popupWindow");
            popup.setAccessible(true);
            android.widget.PopupWindow window = (android.widget.PopupWindow) popup.get(dialog);
            return ((android.widget.TextView) window.getContentView().findViewById(com.welrovex.jdxk.R.id.loading_text)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets a second of real time pass: the app's ThrottledClickListener drops a second tap within one. */
    static void afterThrottle() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the latest toast that carries its own view (the app's CollectToast). */
    static String viewToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) {
            return null;
        }
        android.widget.TextView msg = t.getView().findViewById(com.welrovex.jdxk.R.id.msg);
        return msg == null ? null : msg.getText().toString();
    }

    /** Whether any toast of the test showed the text (a later failure toast of another part may follow it). */
    static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    /** The intent of the screen that the given one started, or null. */
    static Intent started(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String startedName(Activity from) {
        Intent i = started(from);
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** The first request received for a path (later ones may be further pages), or null. */
    static ApiServer.Request firstRequest(String path) {
        for (ApiServer.Request r : ApiServer.requests()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }

    static String ok(String data) {
        return "{\"code\":0,\"data\":" + data + "}";
    }

    static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }
}
