package com.welrovex.jdxk.compoent.bean;

/**
 * What every question of a course page has: its id, under which its answer is stored.
 */
public class BaseQuestion {
    private long questionId;

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }
}
