/*
 * Sends lastId as its only query parameter and returns a null map. The reply, IndexAlbumData,
 * carries arrays of Category and CategoryPackage.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.bean.CategoryPackage;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetRecommendAlbumData extends BaseRequestData {

    /**
     * Sent unchanged, so the default 0 gives "?lastId=0".
     */
    public long lastId;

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
        return "?lastId=" + lastId;
    }

    public static class IndexAlbumData extends BaseResponseData {
        public Category[] categories;

        public CategoryPackage[] categoryPackageList;
    }
}
