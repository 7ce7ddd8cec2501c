/*
 * Answer-update callback; CheckpointItemView implements it and acts only on the first flag.
 */
package com.welrovex.jdxk.compoent.listener;

import com.welrovex.jdxk.bean.Course;

import java.util.HashMap;

public interface AnswerListener {
    public void onAnswerUpdated(boolean exist, HashMap<String, Course.Answer> answer, boolean correct);
}
