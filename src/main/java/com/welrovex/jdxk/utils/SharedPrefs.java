/*
 * Implements PrefsStore as a lazily created singleton over Android SharedPreferences, using the
 * application context from MyApplication. Each method opens the named file in private mode, and
 * writes use commit, so they are written synchronously before the method returns. Static helpers
 * save, read and clear a token object in a separate "com_weibo_sdk_android" file and take their
 * own Context. getLong also converts values that were stored as int.
 */
package com.welrovex.jdxk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovex.jdxk.MyApplication;

public class SharedPrefs implements PrefsStore {

    Context context;

    private static SharedPrefs instance;

    private SharedPrefs(Context c) {
        this.context = c;
        this.instance = this;
    }

    public static SharedPrefs getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new SharedPrefs(MyApplication.getInstance().getApplication());
            return instance;
        }
    }

    /**
     * Copies four getter results of the token into that file under the keys shown. A null context
     * or token leaves the file unchanged.
     */
    public static void saveWeiboToken(Context context, com.sina.weibo.sdk.a.b_2 oauth2AccessToken) {
        if (context == null || oauth2AccessToken == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android",
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uid", oauth2AccessToken.b());
        editor.putString("access_token", oauth2AccessToken.c());
        editor.putString("refresh_token", oauth2AccessToken.d());
        editor.putLong("expries_In", oauth2AccessToken.e());
        editor.commit();
    }

    /**
     * Never returns null when context is non-null: keys missing from the file leave "" strings and
     * 0l in the new token.
     */
    public static com.sina.weibo.sdk.a.b_2 readWeiboToken(Context context) {
        if (context == null) {
            return null;
        }
        com.sina.weibo.sdk.a.b_2 token = new com.sina.weibo.sdk.a.b_2();
        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android",
                Context.MODE_APPEND);
        token.a(pref.getString("uid", ""));
        token.b(pref.getString("access_token", ""));
        token.c(pref.getString("refresh_token", ""));
        token.a(pref.getLong("expries_In", 0l));
        return token;
    }

    /**
     * Removes every key in that file.
     */
    public static void clearWeiboToken(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android",
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns "" rather than def if the read throws, for example when the key holds a non-string
     * value.
     */
    @Override
    public String getString(String sharedName, String key, String def) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        String res = "";
        try {
            res = pref.getString(key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void putString2(String sharedName, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value).commit();
    }

    /**
     * Unlike getString, this falls back to def if the read throws.
     */
    @Override
    public boolean getBoolean(String sharedName, String key, boolean def) {
        boolean res = def;
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        try {
            res = pref.getBoolean(key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void putBoolean2(String sharedName, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value).commit();
    }

    @Override
    public void putInt2(String sharedName, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value).commit();
    }

    @Override
    public int getInt2(String sharedName, String key, int def) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        int res = pref.getInt(key, def);
        return res;
    }

    @Override
    public void putLong2(String sharedName, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value).commit();
    }

    /**
     * A value stored as int makes getLong throw, and it is then read with getInt using -1 as the
     * default. For key "uid", a positive value such as 57 is saved back as long 57 under
     * "last_login", so later reads of that uid take the getLong path.
     */
    @Override
    public long getLong(String sharedName, String key, long def) {
        long res = 0;
        SharedPreferences pref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        try {
            res = pref.getLong(key, def);
        } catch (Exception e) {
            res = pref.getInt(key, -1);//兼容以前存储的int类型
            if ("uid".equals(key)) {//把以前存储的int的userId自动改为long存储
                if (res > 0l) {
                    SharedPrefs.getInstance().putLong2("last_login", "uid", res);
                }
            }
        }
        return res;
    }

}
