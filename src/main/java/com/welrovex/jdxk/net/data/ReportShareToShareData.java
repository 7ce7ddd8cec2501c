/*
 * Reports a shared item in the query string with a null form map, expecting only the base
 * response.
 */
package com.welrovex.jdxk.net.data;

import android.text.TextUtils;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class ReportShareToShareData extends BaseRequestData {
    public long userId;
    public long itemId;//docId或者albumId
    public String itemType; //album, doc, note
    public String shareDest;//shareDest为分享出去的目的地,sina/wx_timeline/wx_chat/qq_chat/qq_zone

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        // shareDest is appended only when TextUtils.isEmpty finds it neither null nor empty.
        // Otherwise the suffix ends at itemType, as in "?userId=5&itemId=9&itemType=doc".
        return "?userId=" + userId + "&itemId=" + itemId + "&itemType=" + itemType + (TextUtils.isEmpty(shareDest) ? "" : ("&shareDest=" + shareDest));
    }
}
