/*
 * Stand-in for the QQ open SDK, written for this project from the app's calls; no QQ client is
 * present, so a share reports the error with no message (which the app shows as "install QQ").
 */
package com.tencent.tauth;

/** An error of a QQ call (the obfuscated twin of UiError). */
public class d {
    public final int a;
    public final String b;
    public final String c;

    public d(int code, String message, String detail) {
        this.a = code;
        this.b = detail;
        this.c = message;
    }
}
