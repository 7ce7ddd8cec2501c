/*
 * Stand-in for the QQ open SDK, written for this project from the app's calls; no QQ client is
 * present, so a share reports the error with no message (which the app shows as "install QQ").
 */
package com.tencent.tauth;

/** The listener of a QQ call (the obfuscated twin of IUiListener): cancel, complete, error. */
public interface b_2 {
    void a();

    void a(Object response);

    void a(d error);
}
