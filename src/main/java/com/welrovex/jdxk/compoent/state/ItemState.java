/*
 * Three selection states for an item: unselected, selected and animating.
 */
package com.welrovex.jdxk.compoent.state;

public enum ItemState {
    unselect, selected, animating;
}
