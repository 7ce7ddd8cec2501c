/*
 * Requests pages of share records, sending pageNo and pageSize in the query string with an empty
 * parameter map. GiveShareRecordListData returns an array of DataBean entries with count and
 * pageCount, and each DataBean lists its RecordsBean children. DataBean extends BaseResponseData,
 * which lets GetGiveShareRecordDetailData use it alone as its whole reply.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetGiveShareRecordListData extends BaseRequestData {

    public int pageNo;
    /**
     * Defaults to 10, so setting only pageNo=1 gives ?pageNo=1&pageSize=10.
     */
    public int pageSize = 10;

    @Override
    public Class<?> getResponseDataClass() {
        return GiveShareRecordListData.class;
    }

    @Override
    public String getStringParams() {
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public static class GiveShareRecordListData extends BaseResponseData {

        public DataBean[] data;
        public int pageCount;
        public int count;

        public static class DataBean extends BaseResponseData{
            public long shareFreeId;
            public long id;
            public int type;
            public String cover;
            public long target;
            public String name;
            public int count;
            public int price;
            public long expireDate;
            public long createTime;
            public String quote;
            public String teacherName;
            public RecordsBean[] records;

            public static class RecordsBean extends BaseResponseData{
                /**
                 * 头像
                 */
                public String avatar;

                /**
                 * 获赠时间
                 */
                public long createTime;

                /**
                 * 昵称
                 */
                public String nick;
            }
        }
    }
}
