/*
 * One recent check-in entry in a class diary, whose content field is a JSON string that is parsed
 * again on each call. getContent reads its text and getPictures its picture URLs. getPicturesInfo
 * builds one PhotoInfo per picture and then fills widths and heights from imageSizes by position.
 * Each method catches parse errors and returns a fallback instead of throwing.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.widget.photo.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级日记里面最近动态的实体
 */
public class ClockHistoryItem {
    public String avatar;
    public long createTime;
    public long groupId;
    public long id;
    public int likeCount;
    //点赞状态
    public int liked;
    public String nickname;
    //连续打卡几天没有打卡了
    public int noPunchedDays;
    public long orderId;
    public int punchOrder;
    //打卡时间
    public long punchTime;
    public long studentId;

    public String timeView;
    public String createTimeFormat;
    public String start;
    public String end;
    //JSON字符串，包含text、pictures、imageSizes
    public String content;
    //teacher是否喜欢
    public int teacherLiked;

    /**
     * Returns an empty string if content is null, is not valid JSON or lacks a text string; the
     * exception is printed, not rethrown.
     */
    public String getContent() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
            return jsonObject.getString("text");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * getJSONArray throws when pictures is missing or not an array, and that lands in the catch,
     * so the result is null rather than an empty array.
     */
    public String[] getPictures() {
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray array = jsonObject.getJSONArray("pictures");
            if (array != null) {
                String[] pictures = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    String url = array.getString(i);
                    pictures[i] = url;
                }
                return pictures;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //获取图片的实际宽高
    public List<PhotoInfo> getPicturesInfo(){
        List<PhotoInfo> infoList = new ArrayList<>();

        String[] pictures = getPictures();
        // When there are no pictures, the result is an empty list rather than null.
        if (pictures!=null && pictures.length >0) {
            for (int i = 0; i < pictures.length; i++) {
                String url = pictures[i];
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.url = url;
                infoList.add(photoInfo);
            }

            try {
                JSONObject jsonObject = new JSONObject(content);
                // Sizes are matched to pictures by index. For pictures [a, b] and imageSizes
                // [{width:100,height:50}], a gets 100 by 50 and b keeps whatever PhotoInfo starts
                // with. A missing imageSizes array throws into the catch, leaving URLs only.
                JSONArray array = jsonObject.getJSONArray("imageSizes");
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        // If imageSizes has more entries than there are pictures, get(j) throws
                        // IndexOutOfBoundsException into the catch, and the entries before it stay
                        // filled.
                        PhotoInfo photoInfo = infoList.get(j);
                        JSONObject object = array.getJSONObject(j);
                        // optInt gives 0 when width or height is missing or not a number.
                        photoInfo.width = object.optInt("width");
                        photoInfo.height = object.optInt("height");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return infoList;
    }
}
