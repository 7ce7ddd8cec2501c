/*
 * Reports a finished link-question answer: whether it is correct, the answer, whether the learner
 * is best, and both the learner's and the best participant's data.
 */
package com.welrovex.jdxk.compoent.listener;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;

/**
 * 连线题作答监听
 */
public interface LinkAnswerListener {
    public void onLinkAnswer(boolean correct, Course.Answer answer, boolean bestLearner,
                             PostLinkQuestionAnswerData.QuestionLinkPartcipant myParticipant,
                             PostLinkQuestionAnswerData.QuestionLinkPartcipant bestParticipant);
}
