/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

/**
 * Receives the events that a service's observe* method was registered for, on the main thread.
 */
public interface Observer<T> {
    void onEvent(T t);
}
