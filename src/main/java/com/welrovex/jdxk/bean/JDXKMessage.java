/*
 * Wraps a chat-room message from one of two sources behind one set of getters.
 * initWithChatroomMessage copies fields from an SDK ChatRoomMessage and keeps it in message;
 * parseMsgBody builds the same fields from the public msgType, body and fromAccount, leaving
 * message null. Status, unread checks and audio download then branch on message: with it they
 * defer to the SDK message and its attachment state, without it they use the local status, the
 * file at path and TaskManager. For image and audio, path is a file named by the attachment md5
 * under the SDK storage directory.
 */
package com.welrovex.jdxk.bean;

import android.text.TextUtils;

import com.welrovex.jdxk.manager.TaskManager;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JDXKMessage implements Serializable {

    private String fromNick; //发送者的昵称
    private String fromAvator; //发送者的头像
    private MsgDirectionEnum msgDirection; //消息的方向 In Out
    private MsgAttachment attachment; // 获取消息附件，这是一个成员变量
    private String attach; //消息内容
    private Map<String, Object> ext; // 获取消息的远程扩展字段
    private MsgTypeEnum imMsgType;

    /**
     * Set only by initWithChatroomMessage; null means the message came from parseMsgBody and the
     * local fields are the source of truth.
     */
    private IMMessage message;

    /**
     * Inputs for parseMsgBody, filled before it runs: msgType picks the branch, body is the JSON
     * text, and fromAccount decides direction.
     */
    public String msgType;
    public long fromAccount;
    public long msgTimestamp;
    public long roomId;
    public long groupId;
    public String body;

    /**
     * Remote attachment address; path below is the local file derived from its md5, both set only
     * for image and audio.
     */
    private String url;
    private String path;
    /**
     * Local status used when no SDK message is wrapped; starts unread.
     */
    private MsgStatusEnum status = MsgStatusEnum.unread;
    /**
     * Copies sender, time, content, extension, attachment, direction, session and status from msg
     * and keeps msg for later status and download calls. fromAccount and roomId are parsed as
     * long, so a non-numeric account or session id throws NumberFormatException; an empty account
     * leaves fromAccount unchanged.
     */
    public void initWithChatroomMessage(ChatRoomMessage msg) {
        MsgTypeEnum type = msg.getMsgType();
        imMsgType = type;
        if (!TextUtils.isEmpty(msg.getFromAccount())) {
            fromAccount = Long.parseLong(msg.getFromAccount());
        }
        msgTimestamp = msg.getTime();
        if (msg.getChatRoomMessageExtension() != null) {
            fromNick = msg.getChatRoomMessageExtension().getSenderNick();
            fromAvator = msg.getChatRoomMessageExtension().getSenderAvatar();
        }
        ext = msg.getRemoteExtension();
        attach = msg.getContent();
        attachment = msg.getAttachment();
        msgDirection = msg.getDirect();
        roomId = Long.parseLong(msg.getSessionId());
        status = msg.getStatus();
        this.message = msg;

        // The attachment is cast to the SDK type matching the message type; url and path are
        // filled only when it carries an md5, e.g. image md5 ab12 gives path <sdk
        // storage>/image/ab12.
        if (type == MsgTypeEnum.image) {
            ImageAttachment imageAttachment = (ImageAttachment) attachment;
            String md5 = imageAttachment.getMd5();
            if (md5 != null) {
                url = ((ImageAttachment) attachment).getUrl();
                path = getOriginPath(md5);
            }
        } else if (type == MsgTypeEnum.audio) {
            AudioAttachment audioAttachment = (AudioAttachment) attachment;
            String md5 = audioAttachment.getMd5();
            if (md5 != null) {
                path = getAudioPath(md5);
                url = ((AudioAttachment) attachment).getUrl();
            }
        }
    }


    /**
     * Fills the message from body and msgType and returns true only for a supported shape: TEXT,
     * PICTURE, AUDIO, or CUSTOM with ext type 103, 104, 206 or 208. Any other msgType or custom
     * type, or a body or attach that is not valid JSON, returns false, and fields set before that
     * point stay set.
     */
    public boolean parseMsgBody() {
        try {
            // Direction is Out when fromAccount equals the uid saved under last_login, else In;
            // with no saved uid the default -1 only matches an account of -1.
            if (SharedPrefs.getInstance().getLong("last_login", "uid", -1L) == fromAccount) {
                msgDirection = MsgDirectionEnum.Out;
            } else {
                msgDirection = MsgDirectionEnum.In;
            }

            JSONObject obj = new JSONObject(body);
            fromNick = obj.optString("fromNick");
            attach = obj.optString("attach");
            fromAvator = obj.optString("fromAvator");

            JSONObject extObj = null;
            // ext is itself a JSON string inside body; a parse failure is caught here so the
            // message still parses, only without extension data.
            try {
                extObj = new JSONObject(obj.optString("ext"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The extension map is rebuilt on every call and keeps userType only when ext has it.
            ext = new HashMap<>();
            if (extObj != null && extObj.has("userType")) {
                ext.put("userType", extObj.optInt("userType"));
            }
            if ("TEXT".equals(msgType)) {
                imMsgType = MsgTypeEnum.text;
                return true;
            } else if ("PICTURE".equals(msgType)) {
                imMsgType = MsgTypeEnum.image;
                ImageAttachment imageAttachment = new ImageAttachment();
                JSONObject attObj = new JSONObject(attach);
                // The md5 gets the jdxk_ prefix before it names the local file, so md5 ab12 gives
                // path <sdk storage>/image/jdxk_ab12, which is also set on the attachment.
                imageAttachment.setMd5("jdxk_" + attObj.optString("md5"));
                imageAttachment.setUrl(attObj.optString("url"));
                imageAttachment.setSize(attObj.optInt("size"));
                imageAttachment.setWidth(attObj.optInt("w"));
                imageAttachment.setHeight(attObj.optInt("h"));

                path = getOriginPath(imageAttachment.getMd5());
                imageAttachment.setPath(path);
                url = imageAttachment.getUrl();

                attachment = imageAttachment;
                return true;
            } else if ("AUDIO".equals(msgType)) {
                imMsgType = MsgTypeEnum.audio;
                AudioAttachment audioAttachment = new AudioAttachment();
                JSONObject attObj = new JSONObject(attach);
                // Same prefixing as for images, with the file under the audio directory and dur
                // read as the duration.
                audioAttachment.setMd5("jdxk_" + attObj.optString("md5"));
                audioAttachment.setDuration(attObj.optInt("dur"));
                audioAttachment.setUrl(attObj.optString("url"));
                audioAttachment.setSize(attObj.optInt("size"));

                // A slideId under ext.audio is kept as a one-entry map under the audio key.
                if (extObj != null && extObj.has("audio")) {
                    JSONObject audioObj = extObj.optJSONObject("audio");
                    HashMap<String, String> audio = new HashMap<>();
                    audio.put("slideId", audioObj.optString("slideId"));
                    ext.put("audio", audio);
                }

                path = getAudioPath(audioAttachment.getMd5());
                audioAttachment.setPath(path);
                url = audioAttachment.getUrl();

                attachment = audioAttachment;
                return true;
            } else if ("CUSTOM".equals(msgType)) {
                imMsgType = MsgTypeEnum.custom;
                if (extObj != null) {
                    int type = extObj.optInt("type");
                    // Types 103 and 104 carry name, id and cover; 206 and 208 carry only msg; each
                    // also stores its type in ext.
                    if (type == 103 || type == 104) {
                        ext.put("type", type);
                        ext.put("name", extObj.optString("name"));
                        ext.put("id", extObj.optLong("id"));
                        ext.put("cover", extObj.optString("cover"));
                        return true;
                    } else if (type == 206 || type == 208) {
                        ext.put("type", type);
                        ext.put("msg", extObj.optString("msg"));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getContent() {
        return attach;
    }
    public String getFromAccount() {
        return String.valueOf(fromAccount);
    }
    public MsgTypeEnum getMsgType() {
        return imMsgType;
    }
    public MsgDirectionEnum getDirect() {
        return msgDirection;
    }
    public String getFromNick() {
        return fromNick;
    }
    public String getFromAvator() {
        return fromAvator;
    }
    public Map<String, Object> getRemoteExtension() {
        return ext;
    }
    public MsgAttachment getAttachment() {
        return attachment;
    }
    /**
     * Also updates the wrapped SDK message, and recomputes url and path from the new attachment's
     * md5 when it has one.
     */
    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
        if (message != null) {
            message.setAttachment(attachment);
        }
        // When the new attachment has no md5, url and path keep their old values.
        if (attachment instanceof ImageAttachment) {
            ImageAttachment imageAttachment = (ImageAttachment) attachment;
            String md5 = imageAttachment.getMd5();
            if (md5 != null) {
                url = imageAttachment.getUrl();
                path = getOriginPath(md5);
            }
        } else if (attachment instanceof AudioAttachment) {
            String md5 = ((AudioAttachment) attachment).getMd5();
            if (md5 != null) {
                path = getAudioPath(md5);
                url = ((AudioAttachment) attachment).getUrl();
            }
        }
    }
    public long getTime() {
        return msgTimestamp;
    }
    public long getSessionId() {
        return roomId;
    }
    public MsgStatusEnum getStatus() {
        // A wrapped SDK message's status wins over the local field, so status changes made by the
        // SDK show here.
        return message != null ? message.getStatus() : status;
    }
    /**
     * Writes both the local field and the wrapped message so either source returns the new status.
     */
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
        if (message != null) {
            message.setStatus(status);
        }
    }

    public IMMessage getMessage() {
        return message;
    }

    //=========== Audio =========//
    public boolean isUnreadAudioMessage() {
        // Without an SDK message, unread means not outgoing and not read, with no type check; with
        // one, it must be an incoming audio message not yet read.
        return message == null ? msgDirection != MsgDirectionEnum.Out && status != MsgStatusEnum.read 
                : message.getMsgType() == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.In && message.getStatus() != MsgStatusEnum.read;
    }
    public boolean isOriginAudioHasDownloaded() {
        // Without an SDK message, true when the file at path exists; with one, when the attachment
        // is transferred and its audio path is non-empty.
        return message == null ? new File(path).exists() :
                message.getAttachStatus() == AttachStatusEnum.transferred && !TextUtils.isEmpty(((AudioAttachment)message.getAttachment()).getPath());
    }

    public boolean isOriginAudioDownloading() {
        // Without an SDK message, a download counts as running while TaskManager.clearItems()
        // still holds one for url; with one, while the attachment state is transferring.
        return message == null ? TaskManager.clearItems().getDownload(url) != null :  message.getAttachStatus() == AttachStatusEnum.transferring;
    }

    public void downAudioAttachMent(RequestCallback callback) {
        // Parsed messages download url into path through TaskManager; wrapped ones ask the SDK
        // message service to fetch the attachment. Either way callback receives the result.
        if (message == null) {
            TaskManager.clearItems().startDownload(url, path).setCallback(callback);
        } else {
            NIMClient.getService(MsgService.class).downloadAttachment(message, false).setCallback(callback);
        }
    }
    //=========== Audio =========//



    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    private String getAudioPath(String md5) {
        // Creates the audio directory when missing, so the returned path sits in an existing
        // folder.
        File dir = new File(NIMClient.getSdkStorageDirPath() + "/audio");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = childOf(dir, md5);
        return file.getPath();
    }

    private String getThumbPath(String md5) {
        File dir = new File(NIMClient.getSdkStorageDirPath() + "/thumb");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = childOf(dir, md5);
        return file.getPath();
    }

    private String getOriginPath(String md5) {
        File dir = new File(NIMClient.getSdkStorageDirPath() + "/image");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = childOf(dir, md5);
        return file.getPath();
    }

    /**
     * Resolves name inside dir and throws IllegalArgumentException when its canonical path falls
     * outside dir, e.g. a name with ../ segments, or when canonical paths cannot be computed.
     */
    private static File childOf(File dir, String name) {
        File file = new File(dir, name);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }
}
