/*
 * Requests the gift albums of one group, with groupId sent in the query string and getParams
 * returning null. GroupGiftData returns them as a GiftAlbum array.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class GetGroupGiftListData extends BaseRequestData {

    public long groupId;

    @Override
    public Class<?> getResponseDataClass() {
        return GroupGiftData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return "?groupId=" + groupId;
    }

    public static class GroupGiftData extends BaseResponseData {
        public GiftAlbum[] list;
    }
}
