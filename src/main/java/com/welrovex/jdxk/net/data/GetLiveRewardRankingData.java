/*
 * Requests a live group's reward ranking by groupId; the reply carries a timestamp, the total
 * reward and a LiveRewardRanking array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.LiveRewardRanking;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetLiveRewardRankingData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return LiveRewardRankingResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        StringBuilder sb = new StringBuilder();
        // Only groupId is sent, e.g. ?groupId=9; no paging fields are included.
        sb.append("?groupId=").append(groupId);
        return sb.toString();
    }

    public static class LiveRewardRankingResponse extends BaseResponseData {

        public long timestemp;

        public int totalReward;

        public LiveRewardRanking[] ranking;
    }
}
