/*
 * Builds a parameterless request, with a new empty map and an empty query string, and reads back
 * EventInforBean, whose list holds entries with id, pic, title, target and type.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class EventInforData extends BaseRequestData{

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String,String>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    @Override
    public Class<?> getResponseDataClass() {
        return EventInforBean.class;
    }
    public static class EventInforBean extends BaseResponseData{

        public ListBean[] list;

        /**
         * The entries extend BaseResponseData too, so each carries whatever that base class
         * declares.
         */
        public static class ListBean extends BaseResponseData{
            public long id;
            public String pic;
            public String title;
            public String target;
            public int type;
        }
    }
}
