/*
 * Stand-in for the QQ open SDK, written for this project from the app's calls; no QQ client is
 * present, so a share reports the error with no message (which the app shows as "install QQ").
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
