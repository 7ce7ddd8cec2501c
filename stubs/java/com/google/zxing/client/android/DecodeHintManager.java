/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;

/** Reads decode hints from a scan intent: each extra named after a DecodeHintType is one hint. */
public final class DecodeHintManager {
    private DecodeHintManager() {
    }

    /** The hints the intent gives; null when it gives none. */
    public static Map<DecodeHintType, ?> parseDecodeHints(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        for (DecodeHintType type : DecodeHintType.values()) {
            if (!extras.containsKey(type.name())) {
                continue;
            }
            Object value = extras.get(type.name());
            if (type.getValueType().equals(Void.class)) {
                hints.put(type, Boolean.TRUE);
            } else if (value != null && type.getValueType().isInstance(value)) {
                hints.put(type, value);
            } else if (value instanceof String && type.getValueType().equals(Boolean.class)) {
                hints.put(type, Boolean.valueOf((String) value));
            } else if (value instanceof String && type.getValueType().equals(String.class)) {
                hints.put(type, value);
            }
        }
        return hints.isEmpty() ? null : hints;
    }
}
