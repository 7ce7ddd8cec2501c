/*
 * Three callbacks, one per gesture, each passing the view and an integer tag.
 */
package com.welrovex.jdxk.compoent.listener;

import android.view.View;

/**
 * 视图操作监听，如长按，拖动，点击。
 */
public interface ItemActionListener {
    public void onItemClick(View v, int tag);

    public void onItemLongClick(View view, int tag);

    public void onItemDrag(View view, int tag);

}
