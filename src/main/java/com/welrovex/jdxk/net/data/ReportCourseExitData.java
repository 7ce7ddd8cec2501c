/*
 * Sends four values in the query string with a null form map, expecting only the base response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportCourseExitData extends BaseRequestData {
    public long userId;
    public int readType; // 3:直接读，5：闪读 6:领读 7:做题
    public long courseId; // 课程ID
    public long pageId;  // 课程内容页ID

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {

        // readType is sent under the key "readTye". For example, userId 5, readType 3, courseId 9
        // and pageId 2 give "?userId=5&readTye=3&courseId=9&pageId=2".
        return "?userId=" + userId + "&readTye=" + readType + "&courseId=" + courseId + "&pageId=" + pageId;
    }
}
