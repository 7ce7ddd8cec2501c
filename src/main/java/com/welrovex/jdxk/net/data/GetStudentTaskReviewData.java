package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends groupId and timestamp in the query string with an empty map. The reply,
 * GiveStudentTaskReviewData, holds two arrays of the same MyTaskBean type: the user's own tasks
 * and the excellent tasks. Each entry carries an avatar, a nick, a voice URL and duration, a
 * score, the voice text and a teacher review. StudentReviewTitle is a separate record holding only
 * a date string.
 */
public class GetStudentTaskReviewData extends BaseRequestData {

    public long groupId;

    public long timestamp;

    @Override
    public Class<?> getResponseDataClass() {
        return GiveStudentTaskReviewData.class;
    }

    @Override
    public String getStringParams() {
        // timestamp is sent as its raw long value. For example, groupId=3 and timestamp=0 give
        // "?groupId=3&timestamp=0".
        return "?groupId=" + groupId +
                "&timestamp=" + timestamp;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * Both arrays share MyTaskBean, so code that reads an entry works the same on either list.
     */
    public static class GiveStudentTaskReviewData extends BaseResponseData {
        public MyTaskBean[] myTask;
        public MyTaskBean[] excellentTask;

        /**
         * MyTaskBean extends BaseResponseData, so each entry also carries whatever fields the base
         * type declares.
         */
        public static class MyTaskBean extends BaseResponseData {
            public String avatar;
            public String nick;
            public String voiceUrl;
            public int voiceDuration;
            public int score;

            public String voiceText;

            public String teacherReview;
        }
    }


    public static class StudentReviewTitle extends BaseResponseData{
        public String dataString;
    }
}
