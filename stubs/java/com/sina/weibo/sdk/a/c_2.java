/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.a;

import android.os.Bundle;

/** Told how a sign-in ended: with the token values, cancelled, or with an error. */
public interface c_2 {
    void a(Bundle values);

    void b();

    void a(com.sina.weibo.sdk.c.c_2 exception);
}
