/*
 * Builds a JSON-based request that adds no fields to the inherited jsonObject; both parameter
 * methods return null, and the reply is read as AddNotebookData holding a long id.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseResponseData;

import java.util.Map;

public class DoAddNotebookData extends BaseJsonRequestData{

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getStringParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return AddNotebookData.class;
    }

    public static class AddNotebookData extends BaseResponseData {
        public long id;
    }
}
