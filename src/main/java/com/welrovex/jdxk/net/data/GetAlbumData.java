/*
 * Builds a paged album list request and reads back an Album array through AlbumData; getParams
 * returns an empty map, so values travel in the query string.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

public class GetAlbumData extends BaseRequestData {
    public long id;
    public int pageSize;

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // The id field is sent under the key orderId, so id 12 with pageSize 20 gives
        // "?orderId=12&pageSize=20".
        return "?orderId=" + this.id + "&pageSize=" + this.pageSize;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumData.class;
    }

    public static class AlbumData extends BaseResponseData {
        public Album[] albumList;

    }
}
