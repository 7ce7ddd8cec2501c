/*
 * Paired callbacks for a timer's start and stop, each given a duration.
 */
package com.welrovex.jdxk.compoent.listener;

/**
 * 计时监听
 */
public interface TimerListener {
    public void onStart(long duration);

    public void onStop(long duration);
}
