/*
 * Sends a query word and a type value in the query string, with a null form map, and reads the
 * reply as an array of suggestion strings.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QuerySuggestData extends BaseRequestData {
    public String qw;
    public int type; //0:从输入框，1：从搜索页面

    @Override
    public Class<?> getResponseDataClass() {
        return QuerySuggestResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String stringParams = "";
        try {
            // qw must be non-null, since URLEncoder.encode does not accept null. With type 0, a qw
            // of "a b" becomes "?qw=a+b&type=0".
            stringParams = "?qw=" + URLEncoder.encode(qw, "utf-8") + "&type=" + type;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the UTF-8 encoder is reported missing, the stack trace is printed and qw is sent
            // unencoded.
            stringParams = "?qw=" + qw + "&type=" + type;
        }
        return stringParams;
    }

    public static class QuerySuggestResponse extends BaseResponseData {
        public String[] list;
    }
}
