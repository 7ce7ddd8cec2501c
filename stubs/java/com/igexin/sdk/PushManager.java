/*
 * Stand-in for the Getui push SDK, written for this project from the app's calls; it connects to
 * no push service and delivers no messages.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String PREFS = "push_stand_in";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final PushManager INSTANCE = new PushManager();

    private volatile boolean initialized;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Registers this device: a client id is made once and kept in the app's preferences. */
    public void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_CLIENT_ID, null) == null) {
            prefs.edit().putString(KEY_CLIENT_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        initialized = true;
    }

    /** The client id of this device, or null while the push service is not initialized. */
    public String getClientid(Context context) {
        if (!initialized || context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
    }
}
