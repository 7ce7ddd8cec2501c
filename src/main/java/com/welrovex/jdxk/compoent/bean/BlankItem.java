/*
 * Holds one blank-select item: its type, drawing rectangle, chosen answer, expected answer,
 * selection state and text.
 */
package com.welrovex.jdxk.compoent.bean;

import android.graphics.RectF;

import com.welrovex.jdxk.compoent.state.ItemState;

public class BlankItem {
    /**
     * BlankSelectQuestion.setBlankItems treats type 1 as a question blank.
     */
    public int type;
    public RectF rectf;
    public BlankAnswer answer;
    public String rightAnswer;
    public ItemState state;
    public String content;
}
