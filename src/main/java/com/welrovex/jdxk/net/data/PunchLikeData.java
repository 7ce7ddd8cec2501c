/*
 * Sends punchId only in the query string and returns null for the form map. The reply is read as
 * the plain base response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class PunchLikeData extends BaseRequestData {
    public long punchId;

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
        // For a punchId of 15 the suffix is "?punchId=15".
        return "?punchId=" + punchId;
    }
}
