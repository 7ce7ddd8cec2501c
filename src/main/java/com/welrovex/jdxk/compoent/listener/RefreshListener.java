package com.welrovex.jdxk.compoent.listener;

/**
 * 视图刷新监听
 */
public interface RefreshListener {
    /**
     * 刷新视图回调
     */
    public void onRefresh();
}
