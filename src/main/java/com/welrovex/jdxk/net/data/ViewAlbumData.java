/*
 * Request that sends albumId only as a query suffix, with no form map; the reply uses the bare
 * BaseResponseData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ViewAlbumData extends BaseRequestData {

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
        // For albumId 15 the suffix is "?albumId=15".
        return "?albumId="+albumId;
    }


}
