/*
 * Looks up a gift by an id passed in the query string, returning null for the form map and reading
 * the reply as a Gift.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.net.BaseRequestData;

import java.util.Map;

public class QueryGroupPresentData extends BaseRequestData {
    public long giftId;

    @Override
    public Class<?> getResponseDataClass() {
        return Gift.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // A giftId of 7 gives "?giftId=7".
        return "?giftId=" + giftId;
    }
}
