/*
 * Reports a cost value in the query string with a null form map, expecting only the base response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.util.Map;

public class ReportCourseCostData extends BaseRequestData {
    public long userId;
    public long cost;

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
        // The userId sent here is read through SharedPrefs under "last_login" and "uid", with -1
        // as the fallback, and is not taken from the userId field. A uid of 5 and a cost of 120
        // give "?userId=5&cost=120".
        return "?userId=" + SharedPrefs.getInstance().getLong("last_login", "uid", -1l) + "&cost=" + cost;
    }
}
