package com.welrovex.jdxk.shell;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.widget.group.PopupDialogBase;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Base of the shell and account tests. */
public abstract class ShellTest extends AppTest {

    /**
     * The saved login outlives the test that wrote it (the prefs file stays cached), so each test starts from an empty
     * one. The app makes AppConfig on the main thread at the splash; its handler needs that looper.
     */
    @Before
    public void emptyPrefs() {
        RuntimeEnvironment.getApplication().getSharedPreferences("last_login", Context.MODE_PRIVATE).edit().clear().commit();
        AppConfig.getInstance();
    }

    /** How the system ranks the app's process (foreground or not). */
    static void process(int importance) {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = RuntimeEnvironment.getApplication().getPackageName();
        app.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(app));
    }

    static void login(long uid, String token) {
        SharedPrefs.getInstance().putString2("last_login", "token", token);
        SharedPrefs.getInstance().putLong2("last_login", "uid", uid);
    }

    /** The texts in the latest dialog that shows (the app's LoadingDialog shows its messages there). */
    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The message that the screen's LoadingDialog shows last (its popup keeps the text after it closes). */
    static String loading(BaseActivity activity) {
        try {
            Field popup = PopupDialogBase.class.getDeclaredField("popupWindow");
            popup.setAccessible(true);
            View content = ((PopupWindow) popup.get(activity.loadingDialog)).getContentView();
            return ((TextView) content.findViewById(R.id.loading_text)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
