/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

/**
 * Result of an asynchronous call, delivered on the main thread.
 */
public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
