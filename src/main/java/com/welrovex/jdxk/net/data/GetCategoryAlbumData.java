/*
 * Requests albums in a category, paged by lastId and limit, optionally sorted by column and order
 * and filtered by labelList. The same values are offered both as a query string and as a map, but
 * the two differ: the map never carries labelList and always holds column and order, even when
 * they are null. The reply, CategoryAlbumData, bundles a CategoryPackage, two advert lists and
 * attribute groups whose labels nest as AttrVoListBean, then LabelsBean.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.CategoryPackage;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GetCategoryAlbumData extends BaseRequestData {
    public long categoryId;
    public long lastId;
    public int limit;
    /**
     * Defaults to empty, so the query string carries labelList= with no value instead of the text
     * null.
     */
    public String labelList = "";
    public String column;
    public String order;

    @Override
    public Class<?> getResponseDataClass() {
        return CategoryAlbumData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("categoryId", "" + categoryId);
        params.put("lastId", "" + lastId);
        params.put("limit", "" + limit);
        // HashMap accepts null values, so an unset column or order is stored here as a null entry
        // rather than left out.
        params.put("column", column);
        params.put("order", order);
        return params;
    }

    @Override
    public String getStringParams() {
        // Sorting is sent only when both column and order are non-null; if either is missing, both
        // are dropped. For example, categoryId=2, lastId=0, limit=10 and column=null give
        // ?categoryId=2&lastId=0&limit=10&labelList=.
        if (column != null && order != null) {
            return "?categoryId=" + categoryId + "&lastId=" + lastId
                + "&limit=" + limit + "&column=" + column
                + "&order=" + order + "&labelList=" + labelList;
        } else {
            return "?categoryId=" + categoryId + "&lastId=" + lastId
                + "&limit=" + limit + "&labelList=" + labelList;
        }
    }

    public static class CategoryAlbumData extends BaseResponseData {
        public CategoryPackage category;
        public String[] sortedAdIdList;
        public Advert[]       singleAdList;
        public Advert[]       doubleAdList;
        public AttrVoListBean[] attrVoList;

        public static class AttrVoListBean implements Serializable{

            public int id;
            public String name;
            public LabelsBean[] labels;

            /**
             * labels is printed through Arrays.toString, which shows null for a missing array and
             * otherwise each LabelsBean's own toString inside brackets.
             */
            @Override
            public String toString() {
                return "AttrVoListBean{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", labels=" + Arrays.toString(labels) +
                    '}';
            }

            public static class LabelsBean implements Serializable{

                public int id;
                public String name;

                @Override
                public String toString() {
                    return "LabelsBean{" +
                        "id=" + id +
                        ", name='" + name + '\'' +
                        '}';
                }
            }
        }

    }
}
