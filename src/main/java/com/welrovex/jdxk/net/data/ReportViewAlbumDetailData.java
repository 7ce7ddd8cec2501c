/*
 * Sends userId and albumId in the query string, such as "?userId=5&albumId=8", with a null form
 * map, expecting only the base response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportViewAlbumDetailData extends BaseRequestData {
    public long userId;
    public long albumId;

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
        return "?userId=" + userId + "&albumId=" + albumId;
    }
}
