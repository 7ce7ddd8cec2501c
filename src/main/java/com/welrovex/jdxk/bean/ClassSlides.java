/*
 * Slide list for a group, with an index from slide id text to array position. Call updateSlides
 * after slides change and before using getSlidePosition.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;
import java.util.HashMap;

public class ClassSlides extends BaseResponseData implements Serializable {

    public Slide[] slides;
    public long groupId;
    public int index;
    private HashMap<String, Integer> slideMaps = new HashMap<>();

    /**
     * 调用这个方法更新slides集合
     * 更新成功后调用getSlidePosition可以获取id对应的position，用于跳转到该slide
     */
    public void updateSlides() {
        // Clearing first drops positions left over from an earlier slides array. Null entries get
        // no position, and a repeated id keeps the last index.
        slideMaps.clear();
        if (slides != null && slides != null) {
            for (int index = 0; index < slides.length; index++) {
                Slide slide = slides[index];
                if (slide != null) {
                    slideMaps.put(slide.id + "", index);
                }
            }
        }
    }

    /**
     * Returns -1 for an id that updateSlides has not indexed; for example, slides with ids 7 and 9
     * map "9" to 1.
     */
    public int getSlidePosition(String sid) {
        if (slideMaps.get(sid) != null) {
            return slideMaps.get(sid);
        }
        return -1;
    }


    public static class Slide implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String name;
        public String content;
        public int type;
    }
}
