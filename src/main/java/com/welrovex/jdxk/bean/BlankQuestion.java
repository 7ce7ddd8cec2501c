/*
 * Holds one fill-in-the-blank practice item: its id, shape, standard answers, the learner's
 * answers as ints, and hint and feedback lists kept as raw JSON arrays. It only stores values and
 * checks none of them.
 */
package com.welrovex.jdxk.bean;

import org.json.JSONArray;

/**
 * 练习的填空题
 */
public class BlankQuestion {
    /**
     * 题目id
     */
    private long questionId;

    /**
     * 题目的形状类型
     */
    private String shape;

    /**
     * 标准答案
     */
    private String[] answers;

    /**
     * 我的答案
     */
    private int[] myAnswer;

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

    /**
     * Returns a copy of the array, so callers cannot change the stored answers; it throws if no
     * array has been set. The other getters return their stored objects directly.
     */
    public String[] getAnswers() {
        return answers.clone();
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

    public long getQuestionId() {
        return questionId;
    }

    public String getShape() {
        return shape;
    }

    public void setAnswers(String[] answers) {
        this.answers = answers;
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

    /**
     * Takes an int, which widens into the long field.
     */
    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
}
