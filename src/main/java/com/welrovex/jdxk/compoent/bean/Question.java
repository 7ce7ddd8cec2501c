/*
 * Holds a choice question on top of BaseQuestion: the question text, a shape, option strings,
 * correct and error feedback and help as raw JSON arrays, and three separate answer fields. Every
 * accessor stores or returns the value unchanged.
 */
package com.welrovex.jdxk.compoent.bean;

import org.json.JSONArray;

public class Question extends BaseQuestion {

    /**
     * 问题
     */
    private String question;
    private String shape;
    /**
     * 选项
     */
    private String[] options;

    /**
     * 正确的反馈
     */
    private JSONArray correctFeedback;
    /**
     * 错误的反馈
     */
    private JSONArray errorFeedback;
    /**
     * 帮助
     */
    private JSONArray help;
    /**
     * answer is a single int, while myAnswer and corrcetAnswer are arrays; the shown setters keep
     * the three independent, so setting one never updates the others.
     */
    private int answer;
    private int[] myAnswer;
    private int[] corrcetAnswer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Returns the stored array itself, unlike BlankQuestion.getAnswers, so edits made through the
     * result change this question's options.
     */
    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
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

    public int[] getCorrcetAnswer() {
        return corrcetAnswer;
    }

    public void setCorrcetAnswer(int[] corrcetAnswer) {
        this.corrcetAnswer = corrcetAnswer;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getShape() {
        return shape;
    }
}
