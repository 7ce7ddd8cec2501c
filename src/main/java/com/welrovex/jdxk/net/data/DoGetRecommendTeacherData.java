/*
 * Builds a paged teacher request whose reply, GetRecommendTeacherData, holds two Teacher arrays;
 * every value goes into the query string and getParams returns null.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.net.URLEncoder;
import java.util.Map;

public class DoGetRecommendTeacherData extends BaseRequestData {
    public long orderId;
    public int pageSize;
    public String interest;
    public long categoryId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String result;
        // When set, interest is URL-encoded as UTF-8 and placed before categoryId; a null
        // interest, or any exception while encoding, drops the interest key and keeps the other
        // three, e.g. "?orderId=0&pageSize=10&categoryId=3".
        if (this.interest != null) {
            try {
                result =
                    "?orderId=" + orderId + "&pageSize=" + pageSize + "&interest=" + URLEncoder.encode(
                        interest, "utf-8") + "&categoryId=" + categoryId;
            } catch (Exception e) {
                result = "?orderId=" + orderId + "&pageSize=" + pageSize + "&categoryId=" + categoryId;
            }
        } else {
            result =
                "?orderId=" + orderId + "&pageSize=" + pageSize + "&categoryId=" + categoryId;
        }
        return result;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetRecommendTeacherData.class;
    }

    public static class GetRecommendTeacherData extends BaseResponseData {

        public Teacher[] teacherList;
        public Teacher[] recommendList;
    }
}
