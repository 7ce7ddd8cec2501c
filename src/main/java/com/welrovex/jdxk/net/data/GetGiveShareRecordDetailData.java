/*
 * Fetches one record by id, sent in the query string. The reply is read straight into
 * GetGiveShareRecordListData's DataBean, so a single record has the same shape as a list entry.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetGiveShareRecordDetailData extends BaseRequestData {

    public long id;

    @Override
    public Class<?> getResponseDataClass() {
        return GetGiveShareRecordListData.GiveShareRecordListData.DataBean.class;
    }

    @Override
    public String getStringParams() {
        return "?id=" + id;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }
}
