/*
 * Requests one page of comments for the item given by id. The query string carries pageNo,
 * pageSize and id, and getParams returns an empty map. CommentData returns a Comment array plus
 * count and pageCount.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Comment;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetCommentsData extends BaseRequestData {

    public int pageNo;
    public int pageSize;
    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return CommentData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // For example, pageNo=2, pageSize=15 and id=9 yield ?pageNo=2&pageSize=15&id=9.
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize + "&id=" + id;
    }

    public static class CommentData extends BaseResponseData {
        public Comment[] data;
        public int count;
        public int pageCount;
    }
}
