package com.welrovex.jdxk.compoent.listener;

/**
 * 视图提交监听
 */
public interface SubmitListener {
    /**
     * 提交视图回调
     */
    public void onSubmit();
}
