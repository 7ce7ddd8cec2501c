/*
 * Callbacks for reset and for selecting or removing by position.
 */
package com.welrovex.jdxk.listener;

public interface ControlListener {
    void onReset();

    void onSelect(int position);

    void onRemove(int position);
}
