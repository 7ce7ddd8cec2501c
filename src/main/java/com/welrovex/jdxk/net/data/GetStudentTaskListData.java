/*
 * Sends groupId and today in the query string with an empty map, and reads the reply into
 * GiveStudentTaskListData, an array of GroupTask. GetStudentTaskListHistoryData reuses that
 * response class. StudentTaskTitle is a separate record with a timestamp, a date string, task and
 * finished counts, and a type.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetStudentTaskListData extends BaseRequestData {

    public long groupId;

    public long today;

    @Override
    public Class<?> getResponseDataClass() {
        return GiveStudentTaskListData.class;
    }

    @Override
    public String getStringParams() {
        // today is concatenated as a raw long: groupId=2 and today=0 give "?groupId=2&today=0".
        return "?groupId=" + groupId +
                "&today=" + today;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GiveStudentTaskListData extends BaseResponseData {
        public GroupTask[] data;
    }

    public static class StudentTaskTitle extends BaseResponseData {
        public long timestamp;
        public String dataString;
        public int taskCount;
        public int taskFinishCount;
        public int type;
    }
}
