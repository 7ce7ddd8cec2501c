/*
 * Request data carrying one id, sent as its decimal text (42 becomes "42"). The reply parses as
 * plain BaseResponseData with no fields of its own.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DeleteCollectAlbumData extends BaseRequestData {
    public long id;

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + id);
        return map;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
