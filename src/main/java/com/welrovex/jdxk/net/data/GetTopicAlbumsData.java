package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a query string with topicId under the key "id", pageNo, and a URL-encoded interest. It
 * returns a null map and reads the reply into TopicAlbumsData, an array of Album.
 */
public class GetTopicAlbumsData extends BaseRequestData {

    public long topicId;
    /**
     * A long, so it is concatenated as a decimal with no suffix.
     */
    public long pageNo;
    public String interest;
    @Override
    public Class<?> getResponseDataClass() {
        return TopicAlbumsData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {

        String url;
        // Every branch writes all three keys. A null interest, or an encoding failure, sends
        // "interest=" with an empty value.
        if (interest != null) {
            try {
                // URLEncoder with UTF-8 turns a space into "+" and other special characters into
                // %XX bytes. topicId=4, pageNo=1 and interest "a b" give
                // "?id=4&pageNo=1&interest=a+b".
                url = "?id=" + topicId + "&pageNo=" + pageNo + "&interest=" + URLEncoder.encode(interest, "utf-8");
            } catch (Exception e) {
                url = "?id=" + topicId + "&pageNo=" + pageNo + "&interest=";
            }
        } else {
            url = "?id=" + topicId + "&pageNo=" + pageNo + "&interest=";
        }

        return url;
    }

    public static class TopicAlbumsData extends BaseResponseData {
        public Album[] albums;
    }

}
