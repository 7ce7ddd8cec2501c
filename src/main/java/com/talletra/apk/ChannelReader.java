/*
 * Reads channel metadata stored in an APK's signing block under id 0x71777777. readPayload decodes
 * that block's bytes as UTF-8 JSON text. readChannelMap parses the JSON into a flat string map.
 * readChannel then takes the "channel" entry out of the map and builds a ChannelInfo from it plus
 * the remaining keys. Each stage returns null when the stage beneath it fails.
 */
package com.talletra.apk;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {
    /**
     * 读取渠道号信息
     * 
     * @param apkFile
     *            安装包
     * @return 渠道信息，读取失败时为 null
     */
    public static ChannelInfo readChannel(File apkFile) {
        Map<String, String> map = readChannelMap(apkFile);
        if (map == null) {
            return null;
        }
        // A JSON object without a "channel" key gives null here, while ChannelInfo still receives
        // all the other entries.
        String channle = map.get("channel");

        // Removing the key leaves only the extra entries in the map passed to ChannelInfo.
        map.remove("channel");
        return new ChannelInfo(channle, map);
    }

    public static Map<String, String> readChannelMap(File apkFile) {
        try {
            String json = readPayload(apkFile);
            if (json == null) {
                return null;
            }
            // Malformed JSON throws JSONException, so the caller gets null rather than a partial
            // map.
            JSONObject jb = new JSONObject(json);
            Iterator<?> it = jb.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (it.hasNext()) {
                String key = it.next().toString();
                // An exception for any single key discards the whole map, and the method returns
                // null.
                String value = jb.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * 读取渠道号信息
     * 
     * @param apkFile
     *            安装包
     * @return 渠道数据的 JSON 字符串，读取失败时为 null
     */
    public static String readPayload(File apkFile) {
        byte[] id = SigningBlockReader.readBlock(apkFile, 0x71777777);
        if (id != null) {
            try {
                return new String(id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
