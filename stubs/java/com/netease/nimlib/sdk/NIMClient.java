/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Starts a fresh client; with a LoginInfo it logs in with it, as a login() call would.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimCloud.init(context, info, options);
    }

    /**
     * Returns the one instance of the given service class.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("no service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return (T) service;
    }

    public static StatusCode getStatus() {
        return NimCloud.getStatus();
    }

    public static String getSdkStorageDirPath() {
        return NimCloud.storageDir().getPath();
    }
}
