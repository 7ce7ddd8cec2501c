/*
 * Builds a paged album request. All values travel in the query string and getParams returns an
 * empty map. The reply is read as AlbumDetailData, which wraps one Album.
 */
package com.welrovex.jdxk.net.data;

import android.text.TextUtils;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetAlbumDetailData extends BaseRequestData {
    public long    albumId;  //专辑id
    public long    id;   //加载从该原子id开始
    public int     pageSize; //要获取的原子数量
    public String  pvid;

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumDetailData.class;
    }

    @Override
    public String getStringParams() {
        // The field id is sent under the name orderId. pvid is appended only when
        // TextUtils.isEmpty is false, so albumId=5, id=0, pageSize=20 and pvid=null give
        // ?albumId=5&orderId=0&pageSize=20.
        return "?albumId=" + albumId + "&orderId=" + id + "&pageSize=" + pageSize + (TextUtils.isEmpty(pvid) ? "" : "&pvid=" + pvid);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        return params;
    }

    public static class AlbumDetailData extends BaseResponseData {
        public Album album;
    }
}
