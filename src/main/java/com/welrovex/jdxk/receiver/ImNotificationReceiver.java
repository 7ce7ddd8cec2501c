/*
 * Broadcast receiver that reacts only to an action built from the app's own package name.
 */
package com.welrovex.jdxk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the built string keeps a null intent action from throwing.
        if ((context.getPackageName() + ".ACTION.RECEIVE_CUSTOM_NOTIFICATION").equals(intent.getAction())) {

        }
    }
}
