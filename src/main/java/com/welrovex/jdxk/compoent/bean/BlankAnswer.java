package com.welrovex.jdxk.compoent.bean;

import com.welrovex.jdxk.compoent.state.ItemAnimState;

/**
 * One answer chip of a blank-select question: its text and whether it is still free, moving
 * into a blank, or placed in one.
 */
public class BlankAnswer {
    private String content;
    private ItemAnimState state;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ItemAnimState getState() {
        return state;
    }

    public void setState(ItemAnimState state) {
        this.state = state;
    }
}
