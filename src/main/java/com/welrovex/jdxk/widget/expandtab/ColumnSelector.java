/*
 * Contract for a column picker: reset, redraw, and report the current selection text.
 */
package com.welrovex.jdxk.widget.expandtab;

public interface ColumnSelector {

    public void reset();

    public void refresh();

    public String getSelectColumn();
}
