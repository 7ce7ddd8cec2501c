/*
 * A BaseJsonRequestData subclass that holds schedule fields. Its own getParams returns a fresh
 * empty map and getStringParams an empty string, so none of these fields is placed in either, and
 * the reply is read as the plain base response.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SaveGroupSheduleData extends BaseJsonRequestData {
    public long id;
    public String name;  // 课程表标题
    public long groupId; // 群ID
    public int type;
    public JSONArray period;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
