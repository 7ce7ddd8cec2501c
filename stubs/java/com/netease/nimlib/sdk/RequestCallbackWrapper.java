/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

/**
 * Folds the three outcomes into one call: code 200 with the result on success, the failure code
 * with a null result, or NimCloud.CODE_EXCEPTION with the exception.
 */
public abstract class RequestCallbackWrapper<T> implements RequestCallback<T> {

    public abstract void onResult(int code, T result, Throwable exception);

    @Override
    public void onSuccess(T param) {
        onResult(NimCloud.CODE_OK, param, null);
    }

    @Override
    public void onFailed(int code) {
        onResult(code, null, null);
    }

    @Override
    public void onException(Throwable exception) {
        onResult(NimCloud.CODE_EXCEPTION, null, exception);
    }
}
