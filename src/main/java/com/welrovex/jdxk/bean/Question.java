/*
 * Holds one multiple-choice practice item: id, shape, question text, options, a single int answer,
 * int arrays for the learner's answers and for corrcetAnswer, and hint and feedback lists as raw
 * JSON arrays. Values are only stored and returned; nothing here ties answer, corrcetAnswer and
 * options to each other.
 */
package com.welrovex.jdxk.bean;

import org.json.JSONArray;

/**
 * 练习的选择题
 */
public class Question {
    /**
     * 题目id
     */
    private long questionId;

    /**
     * 题目的形状类型
     */
    private String shape;

    /**
     * 问题
     */
    private String question;

    /**
     * 标准答案
     */
    private int answer;

    /**
     * 我的答案
     */
    private int[] myAnswer;

    /**
     * 正确答案
     */
    private int[] corrcetAnswer;

    /**
     * 选项列表
     */
    private String[] options;

    /**
     * 提示信息列表
     */
    private JSONArray help;

    /**
     * 正确反馈
     */
    private JSONArray correctFeedback;

    /**
     * 错误反馈
     */
    private JSONArray errorFeedback;

    public int getAnswer() {
        return answer;
    }

    /**
     * Arrays and JSON arrays are returned by reference, so any change a caller makes to them shows
     * up in this object.
     */
    public int[] getCorrcetAnswer() {
        return corrcetAnswer;
    }

    public JSONArray getCorrectFeedback() {
        return correctFeedback;
    }

    public JSONArray getErrorFeedback() {
        return errorFeedback;
    }

    public JSONArray getHelp() {
        return help;
    }

    public int[] getMyAnswer() {
        return myAnswer;
    }

    public String[] getOptions() {
        return options;
    }

    public String getQuestion() {
        return question;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getShape() {
        return shape;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    /**
     * The parameter is named correctAnswer, but it sets the field corrcetAnswer, which
     * getCorrcetAnswer reads.
     */
    public void setCorrcetAnswer(int[] correctAnswer) {
        this.corrcetAnswer = correctAnswer;
    }

    public void setCorrectFeedback(JSONArray correctFeedback) {
        this.correctFeedback = correctFeedback;
    }

    public void setErrorFeedback(JSONArray errorFeedback) {
        this.errorFeedback = errorFeedback;
    }

    public void setHelp(JSONArray help) {
        this.help = help;
    }

    public void setMyAnswer(int[] myAnswer) {
        this.myAnswer = myAnswer;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Takes an int, which widens into the long field, so ids beyond the int range cannot be set
     * here.
     */
    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
}
