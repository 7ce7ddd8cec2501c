/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

/**
 * Handle of an asynchronous call. The call runs whether or not a callback is set; a callback set
 * after the call finished still gets the result.
 */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
