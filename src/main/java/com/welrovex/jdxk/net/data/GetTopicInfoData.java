package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Topic;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a query string with topicId under the key "id" and adds a URL-encoded interest when one
 * is set. It returns a null map and reads the reply into TopicInfoData, which wraps a single Topic
 * in the field project.
 */
public class GetTopicInfoData extends  BaseRequestData {
    public long topicId;
    public String interest;
    @Override
    public Class<?> getResponseDataClass() {
        return TopicInfoData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {

        String url;
        // Unlike GetTopicAlbumsData, a null interest or a failed encoding drops the interest key
        // entirely, so topicId=4 gives "?id=4".
        if (interest != null) {
            try {
                // Encoding keeps a '&' inside interest from splitting the query: "x&y" is sent as
                // "x%26y".
                url = "?id=" + topicId + "&interest=" + URLEncoder.encode(interest, "utf-8");
            } catch (Exception e) {
                url = "?id=" + topicId ;
            }
        } else {
            url = "?id=" + topicId ;
        }

        return url;
    }

    public static class TopicInfoData extends BaseResponseData {
        public Topic project;
    }
}
