/*
 * Builds the query for a paged list of live sessions filtered by typeList and category, and
 * defines LiveListBean, the live record that other requests in this package reuse for their lists.
 * The query always holds all four fields, with pageSize preset to 10. Each LiveListBean carries
 * timing, pricing, teacher and membership data; updateStatusName derives a display status from
 * startTime and endTime, and toString gives a readable dump of most fields.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.utils.CalendarUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetLiveRecommedListData extends BaseRequestData {

    public int typeList;

    public int category;

    public int pageNo;

    /**
     * Defaults to 10, so callers that set only pageNo still send a page size.
     */
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveRecommedListData.class;
    }


    @Override
    public String getStringParams() {
        // e.g. typeList=1, category=0, pageNo=1 gives ?typeList=1&category=0&pageNo=1&pageSize=10.
        return "?typeList=" + typeList + "&category=" + category + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class LiveRecommedListData extends BaseResponseData {

        public LiveListBean[] liveList;


        /**
         * Implements Serializable so instances can be carried by Java serialization, including
         * inside PubLiveDetailResultBean's related list.
         */
        public static class LiveListBean implements Serializable {

            public String categoryName;

            public String cover;

            public long endTime;

            public long groupId;

            public int memberCount;

            public String name;

            public long orderId;

            public long roomid;

            public float price;

            public long startTime;

            public int status;

            public String teacherAvatar;

            public int teacherId;

            public float teacherIncome;

            public String teacherName;

            public int isMember;

            public long creatorId;

            public String[] adminIds;

            public String statusName;

            /**
             * statusName is not kept in step by itself; call this after startTime and endTime hold
             * their final values, or it keeps its current value, which is null for a new object.
             */
            public void updateStatusName() {
                statusName = CalendarUtils.getLiveState(startTime, endTime);
            }

            @Override
            public String toString() {
                // creatorId and adminIds are left out of this text.
                return "LiveListBean{" +
                        "categoryName='" + categoryName + '\'' +
                        ", cover='" + cover + '\'' +
                        ", endTime=" + endTime +
                        ", groupId=" + groupId +
                        ", memberCount=" + memberCount +
                        ", name='" + name + '\'' +
                        ", orderId=" + orderId +
                        ", roomid=" + roomid +
                        ", price=" + price +
                        ", startTime=" + startTime +
                        ", status=" + status +
                        ", teacherAvatar='" + teacherAvatar + '\'' +
                        ", teacherId=" + teacherId +
                        ", teacherIncome=" + teacherIncome +
                        ", teacherName='" + teacherName + '\'' +
                        ", isMember=" + isMember +
                        ", statusName='" + statusName + '\'' +
                        '}';
            }
        }
    }
}
