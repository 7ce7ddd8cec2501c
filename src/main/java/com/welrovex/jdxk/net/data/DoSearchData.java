/*
 * Builds a paged search request and reads back SearchResponseData, which holds arrays of groups,
 * albums, private albums, teachers, courses and live entries, plus group, teacher and live counts.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class DoSearchData extends BaseRequestData {
    public String qw;
    public int type;
    public int pageNo;
    public int pageSize;
    public long requestTime;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String result;
        try {
            // qw is URL-encoded as UTF-8, so "a b" with type 1, page 2 and size 10 becomes
            // "?qw=a+b&type=1&pageNo=2&pageSize=10"; requestTime is not part of the string.
            result = "?qw=" + URLEncoder.encode(qw, "utf-8") + "&type=" + type + "&pageNo=" + pageNo +
                "&pageSize=" + pageSize;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the encoding is rejected, qw is appended unencoded alongside the same other
            // values.
            result = "?qw=" + qw + "&type=" + type + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
        }
        return result;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return SearchResponseData.class;
    }


    public static class SearchResponseData extends BaseResponseData {

        public Group[] groupList;

        public Album[] albumList;

        public int groupCount;

        public int teacherCount;

        public int liveCount;

        public Teacher[] teacherList;

        public Course[] courseList;

        public Album[] privateAlbumList;
        /**
         * The live entries reuse the LiveListBean type nested in GetLiveRecommedListData.
         */
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] liveList;
    }

}
