/*
 * Requests the details of one live session by groupId and maps the reply to a wrapper holding a
 * single PubLiveDetailResultBean. That bean carries pricing, timing, membership and purchase
 * flags, admin ids and a list of related lives, and implements Serializable so it can be passed
 * whole through Java serialization.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetLiveDetailData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveDetailData.class;
    }

    @Override
    public String getStringParams() {
        // e.g. groupId=42 gives ?groupId=42.
        return "?groupId=" + groupId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class LiveDetailData extends BaseResponseData {

        public PubLiveDetailResultBean pubLiveDetailResult;

        /**
         * Serializing this bean also serializes relatedPubLiveList, which works because
         * LiveListBean implements Serializable too; a new field of a non-serializable type would
         * break that.
         */
        public static class PubLiveDetailResultBean implements Serializable {
            public long groupId;

            public String name;

            public String categoryName;

            public String description;

            public long startTime;

            public long endTime;

            public String cover;

            public float price;

            public int type;

            public int status;

            public String teacherName;

            public int memberCount;

            public int isMember;

            public long currentUserId;

            public long shareFreeId;

            public int isBought;

            public long creatorId;

            public String[] adminIdList;

            public int isDescEditable;

            public String descStr;

            public GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] relatedPubLiveList;
        }
    }
}
