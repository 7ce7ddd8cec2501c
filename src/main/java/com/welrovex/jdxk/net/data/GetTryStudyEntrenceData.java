package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends id in the query string with an empty map. The reply, TryStudyEntrenceData, gathers the
 * entrance page's title, purchase flag, banner and cover, description, prices and status, and its
 * lists of live items, courses, groups, albums, teachers and private albums.
 */
public class GetTryStudyEntrenceData extends BaseRequestData {

    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return TryStudyEntrenceData.class;
    }

    @Override
    public String getStringParams() {
        return "?id=" + id;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class TryStudyEntrenceData extends BaseResponseData {
        /**
         * This response id is a separate field from the request's id.
         */
        public long id;
        public String title;
        public boolean hasBought;
        public String bannerUrl;
        /**
         * The element type is a nested class of GetLiveRecommedListData, so a change there also
         * changes the shape of this response.
         */
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] liveList;
        public Course[] courseList;
        public Group[] groupList;
        public String description;
        /**
         * Holds the description as Course.PageItem entries, the same element type that
         * GetTeacherDescData returns, alongside the plain description string.
         */
        public Course.PageItem[] descriptionJSON;
        public Album[] albumList;
        public Teacher[] teacherList;
        public String cover; // 大图url
        /**
         * Both prices are floats, so values such as 0.1 are not exact and need rounding when shown
         * or compared.
         */
        public float originPrice;//原价
        public float salePrice;//卖价
        public int status;
        public Album[] privateAlbumList;
    }
}
