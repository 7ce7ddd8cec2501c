package com.welrovex.jdxk.compoent.listener;

/**
 * 时间监听(用于需要计时的场景)
 */
public interface TimeListener {
    /**
     * 监听计时状态信息变化时回调
     */
    public void onTimeChanged(long time);
}
