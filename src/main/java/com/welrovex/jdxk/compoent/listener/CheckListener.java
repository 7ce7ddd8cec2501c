/*
 * Receives true when an item becomes checked and false when the check is cleared.
 */
package com.welrovex.jdxk.compoent.listener;

/**
 * 选择或者取消监听
 */
public interface CheckListener {
    public void onChecked(boolean checked);
}
