/*
 * Three animation states for an item: unselected, animating and selected.
 */
package com.welrovex.jdxk.compoent.state;

public enum ItemAnimState {
    unselect, animing, selected;
}
