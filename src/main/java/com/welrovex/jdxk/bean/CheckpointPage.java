/*
 * Serializable state for one checkpoint page: its items and duration, a finished flag, two answer
 * maps keyed by question id text, and a parent question id. putAnswer records into both maps, but
 * putAnswers merges only into the general map, so getMyAnswers holds only answers added one at a
 * time. getUnAnsweredPage starts a fresh attempt on the same content.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;
import java.util.HashMap;

public class CheckpointPage implements Serializable {

    public Course.PageItem[] items;
    public long duration;
    // 当前page下的总体答案情况及状态
    private boolean finished = false;
    private HashMap<String, Course.Answer> answers = new HashMap<>();
    private HashMap<String, Course.Answer> myAnswers = new HashMap<>();
    // 题目组
    private long parentQuestionId;

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The key is the id as decimal text, so 42 becomes "42"; a repeated id replaces the earlier
     * answer in both maps.
     */
    public void putAnswer(long questioId, Course.Answer answer) {
        answers.put(questioId + "", answer);
        myAnswers.put(questioId + "", answer);
    }

    public void putAnswers(HashMap<String, Course.Answer> answers) {
        // A null map is ignored; an incoming key that is already present overwrites the old
        // answer.
        if (answers != null) {
            this.answers.putAll(answers);
        }
    }

    public HashMap<String, Course.Answer> getAnswers() {
        return answers;
    }

    public HashMap<String, Course.Answer> getMyAnswers() {
        return myAnswers;
    }

    public void setParentQuestionId(long parentId) {
        this.parentQuestionId = parentId;
    }

    public long getParentQuestionId() {
        return parentQuestionId;
    }

    /**
     * The items array is shared with this page, not copied. The new page starts with empty answer
     * maps and finished set to false, so it can be answered afresh.
     */
    public CheckpointPage getUnAnsweredPage() {
        CheckpointPage page = new CheckpointPage();
        page.items = items;
        page.duration = duration;
        page.parentQuestionId = parentQuestionId;
        page.finished = false;
        return page;
    }
}
