/*
 * Callbacks for a boolean toggle with time, and list/item ids.
 */
package com.welrovex.jdxk.listener;

public interface PairListener {
    void onToggled(boolean isChecked, long time);

    void onItemChanged(int listId, long itemId);
}
