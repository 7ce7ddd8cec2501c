/*
 * Declares a settings store that addresses each value by a named preferences file plus a key.
 * Getters take a default for absent keys, and SharedPrefs implements it over Android
 * SharedPreferences.
 */
package com.welrovex.jdxk.utils;

public interface PrefsStore {

    String getString(String sharedName, String key, String def);

    void putString2(String sharedName, String key, String value);

    /**
     * 获取指定的布尔值
     *
     * @param def 默认值
     * @return 存储的布尔值
     */
    boolean getBoolean(String sharedName, String key, boolean def);

    /**
     * 存入指定布尔值
     */
    void putBoolean2(String sharedName, String key, boolean value);

    void putInt2(String sharedName, String key, int value);

    int getInt2(String sharedName, String key, int def);

    void putLong2(String sharedName, String key, long value);

    long getLong(String sharedName, String key, long def);
}
