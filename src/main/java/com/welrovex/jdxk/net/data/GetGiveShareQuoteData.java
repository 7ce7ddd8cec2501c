/*
 * Requests the quote for one shareFreeId, which is passed in the query string with an empty
 * parameter map. GiveShareQuoteData returns the quote text and an editable flag.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetGiveShareQuoteData extends BaseRequestData {

    public long shareFreeId;

    @Override
    public Class<?> getResponseDataClass() {
        return GiveShareQuoteData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?shareFreeId=" + shareFreeId;
    }

    public static class GiveShareQuoteData extends BaseResponseData {

        public String quote;
        public boolean editable;

    }
}
