/*
 * Builds a request for one teacher by id, sent as "?teacherId=" plus the number, and reads the
 * reply as GetTeacherMsgData holding a single Teacher; getParams returns null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoGetTeacherMsgData extends BaseRequestData {

    public long teacherId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?teacherId=" + teacherId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetTeacherMsgData.class;
    }

    public static class GetTeacherMsgData extends BaseResponseData {
        public Teacher teacher;

    }
}
