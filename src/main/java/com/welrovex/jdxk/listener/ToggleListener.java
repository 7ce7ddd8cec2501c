/*
 * Callbacks for text with a focusable flag, removal by position, getList.
 */
package com.welrovex.jdxk.listener;

public interface ToggleListener {
    void onTextChanged(String text, boolean focusable);
    void removeItem(int position);
    void getList();
}
