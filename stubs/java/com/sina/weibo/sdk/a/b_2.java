/*
 * Stand-in for the Weibo SDK (kept under the obfuscated names the app calls), written for this
 * project from the app's calls; no Weibo client is present, so sign-in and sharing do not happen.
 */
package com.sina.weibo.sdk.a;

import android.os.Bundle;
import android.text.TextUtils;

/** A sign-in token: user id, access token, refresh token and the time (ms) it expires. */
public class b_2 {
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public b_2() {
    }

    /** Reads a token from the values a sign-in answers with (expires_in is in seconds). */
    public static b_2 a(Bundle values) {
        if (values == null) {
            return null;
        }
        b_2 accessToken = new b_2();
        accessToken.a(values.getString("uid", ""));
        accessToken.b(values.getString("access_token", ""));
        accessToken.c(values.getString("refresh_token", ""));
        String expiresIn = values.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                accessToken.a(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            } catch (NumberFormatException e) {
                accessToken.a(0L);
            }
        }
        return accessToken;
    }

    /** Whether the token is there and has not expired. */
    public boolean a() {
        return !TextUtils.isEmpty(token) && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
    }

    public String b() {
        return uid;
    }

    public String c() {
        return token;
    }

    public String d() {
        return refreshToken;
    }

    public long e() {
        return expiresTime;
    }

    public void a(String uid) {
        this.uid = uid;
    }

    public void b(String token) {
        this.token = token;
    }

    public void c(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void a(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
