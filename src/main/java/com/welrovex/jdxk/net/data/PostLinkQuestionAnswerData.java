/*
 * A BaseJsonRequestData subclass with an empty form map and an empty query suffix. Its reply is
 * read as LinkQuestionAnswerResponseData, which holds the question and course ids, participant
 * entries named best and mine, and an array of participants.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class PostLinkQuestionAnswerData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return LinkQuestionAnswerResponseData.class;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    public static class LinkQuestionAnswerResponseData extends BaseResponseData {
        public long questionId;
        public long courseId;
        public QuestionLinkPartcipant best;
        public QuestionLinkPartcipant mine;
        public QuestionLinkPartcipant[] list;
    }

    /**
     * One participant row in that reply: nickname, avatar, rank and the time spent on the
     * question.
     */
    public static class QuestionLinkPartcipant {
        public String nick;
        public String avatar;
        public int rank;
        public long duration;//做题时长
    }
}
