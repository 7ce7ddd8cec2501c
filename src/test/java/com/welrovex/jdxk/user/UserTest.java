/*
 * Holds the helpers the user-screen tests share on top of AppTest: stored login state, starting a
 * screen with extras, bounded waiting on a condition, and reading what a screen showed or started.
 * Every wait goes through until, which returns a boolean for the test to assert instead of
 * blocking without end.
 */
package com.welrovex.jdxk.user;

import android.app.Activity;
import android.content.Intent;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

/** Shared set-up of the user-screen tests: a logged-in user, screens started as the app starts them. */
abstract class UserTest extends AppTest {

    /**
     * Every helper goes through the SharedPrefs singleton, so values written here are the ones the
     * screens read.
     */
    static SharedPrefs prefs() {
        return SharedPrefs.getInstance();
    }

    static void login() {
        // Token tok-1 and uid 42 are the values later asserts expect, such as the web page's token
        // header.
        prefs().putString2("last_login", "token", "tok-1");
        prefs().putLong2("last_login", "uid", 42);
    }

    /**
     * extras come as key, value pairs: open(X.class, "liveId", 77L) puts a long extra. Integers
     * and longs keep their type, and anything else goes in as String.valueOf(v), so null becomes
     * "null". An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    static <T extends Activity> T open(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) v);
            } else if (v instanceof Long) {
                intent.putExtra((String) extras[i], (Long) v);
            } else {
                intent.putExtra((String) extras[i], String.valueOf(v));
            }
        }
        return start(type, intent);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Like waitFor, but lets the app's clock run on, so that animations (pull-to-refresh) come to their end. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each run(100), with at most 100 runs, so a condition
        // already true returns without running. The final check gives the answer, so a condition
        // that turns true during the last run still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    static boolean toastShown(String text) {
        return until(() -> ShadowToast.showedToast(text));
    }

    static boolean answered(String path) {
        // Returns true once ApiServer has recorded a request to path.
        return until(() -> ApiServer.last(path) != null);
    }

    /** The texts on the screen's loading popup (its toasts with an icon and its loading messages). */
    static java.util.List<String> popupTexts(com.welrovex.jdxk.activity.base.BaseActivity activity) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            // popupWindow is a private field of PopupDialogBase, read from the activity's
            // loadingDialog. A missing field becomes an AssertionError, so the test fails at this
            // point.
            java.lang.reflect.Field field = com.welrovex.jdxk.widget.group.PopupDialogBase.class.getDeclaredField("popupWindow");
            field.setAccessible(true);
            collect(((android.widget.PopupWindow) field.get(activity.loadingDialog)).getContentView(), out);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /**
     * Walks the views depth first, in child order, and adds only TextViews whose text is not
     * empty.
     */
    private static void collect(android.view.View view, java.util.List<String> out) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The class name of the next screen the given one started, without starting it. */
    static String started(Activity from) {
        // getNextStartedActivity takes the intent off its queue, so a second call sees the next
        // one. Screens started through the application context are queued on the application,
        // which is why the lookup falls back to it.
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Returns null when nothing was started or when the intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
