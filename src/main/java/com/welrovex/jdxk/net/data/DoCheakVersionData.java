/*
 * Builds a version check request that sends the int version as "?version=" plus its number, and
 * reads the reply as CheckVersionData, which holds an upgrade flag and a message.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoCheakVersionData extends BaseRequestData {

    public int version;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?version=" + version;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return CheckVersionData.class;
    }

    public static class CheckVersionData extends BaseResponseData {

        public boolean upgrade;
        public String msg;
    }
}
