/*
 * Builds a course detail request and reads back a Course plus a this_time value through
 * MirrorCourseDetailData; getParams returns a new empty map, so the values travel only in the
 * query string.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoGetMirrorCourseData extends BaseRequestData {
    public long id;
    public long time;
    public long last_time;
    public int status;
    public String shareType;
    public int type;
    public long album_id;

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // Only id, time, last_time and status are sent, with last_time under the key lastTime; id
        // 5, time 100, last_time 90 and status 1 give "?id=5&time=100&lastTime=90&status=1".
        return "?id=" + this.id + "&time=" + this.time + "&lastTime=" + this.last_time + "&status=" + this
            .status;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return MirrorCourseDetailData.class;
    }

    public static class MirrorCourseDetailData extends BaseResponseData {
        public Course course;
        public long this_time;
    }
}
