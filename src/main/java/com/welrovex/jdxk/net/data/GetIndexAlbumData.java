/*
 * Builds the home page query from a paging value, a page size and an interest string, and declares
 * the response with categories, banners, a daily recommendation, free items, ads and recommended
 * lives. The interest text is URL-encoded as UTF-8 before joining, with a fallback that drops it
 * if encoding throws.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.AdModule;
import com.welrovex.jdxk.bean.Banner;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.bean.DailyFrees;
import com.welrovex.jdxk.bean.DailyRecommends;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 主页数据对应的请求对象
 */

public class GetIndexAlbumData extends BaseRequestData {

    /**
     * Sent under the query name orderId, not id.
     */
    public long id;

    public int pageSize;

    public String interest;

    @Override
    public Class<?> getResponseDataClass() {
        return IndexAlbumData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String Data;
        try {
            // A null interest makes URLEncoder.encode throw, and the catch then builds the query
            // without it; e.g. id=5, pageSize=10, interest "a b" gives
            // ?orderId=5&pageSize=10&interest=a+b.
            Data = "?orderId=" + id + "&pageSize=" + pageSize + "&interest=" + URLEncoder.encode(interest, "utf-8");
        } catch (Exception e) {
            Data = "?orderId=" + id + "&pageSize=" + pageSize;
        }
        return Data;
    }


    public static class IndexAlbumData extends BaseResponseData {
        public Category[] categories;

        /**
         * 轮播图栏目
         */
        public Banner[] banners;

        /**
         * 每日推荐栏目
         */
        public DailyRecommends dailyRecommend;

        /**
         * 免费资源栏目
         */
        public DailyFrees[] dailyFrees;

        /**
         * 广告栏目
         */
        public AdModule[] adModules;

        /**
         * 直播推荐
         */
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] lives;
    }
}
