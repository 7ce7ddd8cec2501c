/*
 * Builds the form parameters for a request on one album, sending albumId as its decimal string.
 * The reply is read as the plain base response, and the query suffix is empty.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class RemindAlbumData extends BaseRequestData {
    public long albumId;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("albumId", "" + albumId);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
