/*
 * Requests the items linked to one couponId, which is sent in the query string with an empty
 * parameter map. CouponListResponse holds several item kinds in separate arrays. It reuses the
 * bean types nested in GetLiveRecommedListData and GetTryStudyEntrenceData, so changing those
 * nested classes changes the shape of this reply.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetCouponCourseRequest extends BaseRequestData {

    public long couponId;

    @Override
    public Class<?> getResponseDataClass() {
        return CouponListResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "?couponId=" + couponId;
    }

    public static class CouponListResponse extends BaseResponseData {
        /**
         * Boxed Integer elements, unlike int, can hold null.
         */
        public Integer[] itemOrder;
        public Album[] pubAlbumResults;
        public Group[] pubGroups;
        public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] pubLiveResults;
        public GetTryStudyEntrenceData.TryStudyEntrenceData[] packageResults;
    }
}
