/*
 * Holds a blank-select question's id, font size, answer list and full item list. When the items
 * are set, it also keeps a second list of only the type-1 items, so readers can get the question
 * blanks without filtering again.
 */
package com.welrovex.jdxk.compoent.bean;

import java.util.ArrayList;

public class BlankSelectQuestion {

    private long questionId;

    /**
     * Returns the type-1 subset built by setBlankItems, or null if that setter has not run yet.
     */
    public ArrayList<BlankItem> getQuestionBlankItems() {
        return questionBlankItems;
    }

    private ArrayList<BlankItem> questionBlankItems;

    private ArrayList<BlankItem> blankItems;
    private ArrayList<BlankAnswer> blankAnswers;
    private int fontSize;

    public void setBlankAnswers(ArrayList<BlankAnswer> blankAnswers) {
        this.blankAnswers = blankAnswers;
    }

    public ArrayList<BlankAnswer> getBlankAnswers() {
        return blankAnswers;
    }

    /**
     * The list passed in must not be null, because the loop walks it. The filter keeps the
     * original order: items of types 1, 0, 1 give a two-item list, and calling again replaces that
     * list rather than adding to it.
     */
    public void setBlankItems(ArrayList<BlankItem> blankItems) {
        this.blankItems = blankItems;
        ArrayList<BlankItem> qBlankItems = new ArrayList<>();
        for (BlankItem item : blankItems) {
            if (item.type == 1) {
                qBlankItems.add(item);
            }
        }
        this.questionBlankItems = qBlankItems;
    }

    public ArrayList<BlankItem> getBlankItems() {
        return blankItems;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
