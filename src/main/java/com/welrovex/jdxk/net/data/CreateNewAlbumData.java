/*
 * Builds the request that creates an album by name, and reads back the new album id through the
 * nested NewAlbumData.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class CreateNewAlbumData extends BaseRequestData {
    public String albumName;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        String result;

        try {
            // The name is URL-encoded as UTF-8, so "My Album" becomes "?albumName=My+Album".
            result = "?albumName=" + URLEncoder.encode(albumName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the encoding is rejected, the raw name is appended as it stands.
            result = "?albumName=" + albumName;
        }

        return result;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return NewAlbumData.class;

    }

    public static class NewAlbumData extends BaseResponseData {
        public int albumId;

    }
}
