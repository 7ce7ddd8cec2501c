/*
 * Reports whether a component type is one of fourteen known names; matching is exact and
 * case-sensitive, and null returns false.
 */
package com.welrovex.jdxk.compoent.util;

public class ComponentTypes {
    public static boolean isKnownType(String type) {
        return "title".equals(type) || "star".equals(type) || "image".equals(type) || "voice".equals(type) || "text".equals(type)
                || "rectangle".equals(type) || "circle".equals(type) || "dialog".equals(type) || "question".equals(type)
                || "blank_question".equals(type) || "voice_review".equals(type) || "group".equals(type) || "video".equals(type)
                || "composing".equals(type);
    }
}
