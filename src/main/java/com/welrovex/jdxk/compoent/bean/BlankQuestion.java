/*
 * Holds one blank question: its id, shape and candidate answer strings, the integer picks the user
 * made, and correct, error and help content kept as raw JSON arrays.
 */
package com.welrovex.jdxk.compoent.bean;

import org.json.JSONArray;

public class BlankQuestion {
    private long questionId;
    private JSONArray correctFeedback;
    private JSONArray errorFeedback;
    private JSONArray help;
    private int[] myAnswer;
    private String[] answers;
    private String shape;

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public JSONArray getCorrectFeedback() {
        return correctFeedback;
    }

    public void setCorrectFeedback(JSONArray correctFeedback) {
        this.correctFeedback = correctFeedback;
    }

    public JSONArray getErrorFeedback() {
        return errorFeedback;
    }

    public void setErrorFeedback(JSONArray errorFeedback) {
        this.errorFeedback = errorFeedback;
    }

    public JSONArray getHelp() {
        return help;
    }

    public void setHelp(JSONArray help) {
        this.help = help;
    }

    public int[] getMyAnswer() {
        return myAnswer;
    }

    public void setMyAnswer(int[] myAnswer) {
        this.myAnswer = myAnswer;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getShape() {
        return shape;
    }

    public void setAnswers(String[] answers) {
        this.answers = answers;
    }

    /**
     * Returns a copy of the array, so a caller that changes the result leaves the stored answers
     * as they were; setAnswers, by contrast, keeps the caller's own array.
     */
    public String[] getAnswers() {
        return answers.clone();
    }
}
