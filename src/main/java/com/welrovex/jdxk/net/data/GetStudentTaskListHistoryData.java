/*
 * A paged form of the task-list request. It sends groupId, today, pageNo and pageSize in the query
 * string and reads the reply into GetStudentTaskListData.GiveStudentTaskListData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetStudentTaskListHistoryData extends BaseRequestData {

    public long groupId;

    public long today;
    
    public int pageNo;

    /**
     * Defaults to 10, while pageNo defaults to 0. groupId=1 and today=0 therefore give
     * "?groupId=1&today=0&pageNo=0&pageSize=10".
     */
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return GetStudentTaskListData.GiveStudentTaskListData.class;
    }

    @Override
    public String getStringParams() {
        return "?groupId=" + groupId +
                "&today=" + today +
                "&pageNo=" + pageNo +
                "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

}
