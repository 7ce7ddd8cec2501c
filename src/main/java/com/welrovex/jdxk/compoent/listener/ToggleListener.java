/*
 * Callback reporting a switch's new state, with true meaning on.
 */
package com.welrovex.jdxk.compoent.listener;

/**
 * 切换监听
 */
public interface ToggleListener {
    public void onToggle(boolean on);
}
