/*
 * Callbacks the list relays when a row slides open or closed.
 */
package com.welrovex.jdxk.widget.list;

public interface SlideItemListener {
    public void onItemOpened(int position, boolean toRight);

    public void onItemClosed(int position, boolean fromRight);
}
