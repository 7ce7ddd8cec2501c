package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.BoughtAlbumUpdateInfo;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries no parameters: an empty map and an empty query string. The reply, StudetnAlertData,
 * holds a message count, a BoughtAlbumUpdateInfo and a nested ShareFreeReceiveAlert record.
 */
public class GetStudentAlertData  extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return StudetnAlertData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class StudetnAlertData extends BaseResponseData{

        public int msgCount;

        public BoughtAlbumUpdateInfo boughtAlbumUpdateInfo;

        public ShareFreeReceiveAlert shareFreeReceiveAlert;

        /**
         * A static nested class, so Java does not tie an instance to an enclosing StudetnAlertData
         * object. It holds only the public fields type, id and name.
         */
        public static class ShareFreeReceiveAlert{
            public int type;
            public long id;
            public String name;
        }
    }
}
