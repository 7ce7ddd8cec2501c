/*
 * Unlike most requests here, this one passes its values through the parameter map and leaves the
 * query string empty. The reply, GiveShareMessageIdData, carries back a single id.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetGiveShareMessageIdData extends BaseRequestData {

    public long shareFreeId;
    public String quote;

    @Override
    public Class<?> getResponseDataClass() {
        return GiveShareMessageIdData.class;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String> params = new HashMap<>();
        params.put("shareFreeId", String.valueOf(shareFreeId));
        // quote is stored even when it is null, since HashMap accepts null values. shareFreeId was
        // turned into decimal text by String.valueOf on the line above.
        params.put("quote", quote);
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class GiveShareMessageIdData extends BaseResponseData {
        public long id;
    }

}
