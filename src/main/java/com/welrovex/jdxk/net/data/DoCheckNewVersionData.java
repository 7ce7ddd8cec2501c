/*
 * Builds a version check request from a version string, appended unencoded after
 * "?currentVersion=", and reads the reply as its own nested CheckVersionData with lastedVersion,
 * downloadUrl and forceUpgrade fields.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoCheckNewVersionData extends BaseRequestData {

    public String currentVersion;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?currentVersion=" + currentVersion;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return CheckVersionData.class;
    }

    public static class CheckVersionData extends BaseResponseData {

        public String lastedVersion;
        public String downloadUrl;
        public boolean forceUpgrade;
    }
}
