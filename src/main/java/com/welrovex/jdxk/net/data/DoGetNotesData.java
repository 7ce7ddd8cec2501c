/*
 * Builds a paged note request and reads back NotePage entries through GetNotesData; the values are
 * offered two ways, as a parameter map and as a query string.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class DoGetNotesData extends BaseRequestData{

    public long note_book_id;
    public long order_id;
    public int page_size;
    public int type;
    public String objId;

    @Override
    public Map<String, String> getParams() {
        HashMap<String,String>map=new HashMap<>();
        map.put("noteBookId",note_book_id+"");
        map.put("orderId",order_id+"");
        map.put("pageSize",page_size+"");
        map.put("type",type+"");
        // objId is added only when set, so the map holds four or five entries.
        if(objId!=null){
            map.put("objId",objId);
        }
        return map;
    }

    @Override
    public String getStringParams() {
        // The query string carries only noteBookId, orderId and pageSize, e.g.
        // "?noteBookId=1&orderId=0&pageSize=20".
        return "?noteBookId="+note_book_id+"&orderId="+order_id+"&pageSize="+page_size;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetNotesData.class;
    }

    public static class GetNotesData extends BaseResponseData{
        public NotePage[] pages;
    }
}
