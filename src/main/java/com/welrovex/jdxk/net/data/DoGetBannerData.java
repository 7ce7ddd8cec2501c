/*
 * Builds the banner list request, which has no parameters: getParams returns a new empty map
 * rather than null, the query string is empty, and the reply is GetBannerData with a Banner array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Banner;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoGetBannerData extends BaseRequestData {

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetBannerData.class;
    }

    public static class GetBannerData extends BaseResponseData {
        public Banner[] banners;

    }
}
