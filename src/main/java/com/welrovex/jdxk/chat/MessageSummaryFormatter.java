/*
 * Turns a recent-contact entry or a single chat message into a one-line preview string. Both
 * public entry points follow the same path: an empty prefix from the placeholder method, then a
 * switch on the message type. Media kinds get a bracketed label, text messages their raw text,
 * team notifications go to NotificationTextFormatter, and custom messages are decoded from a JSON
 * body keyed by an integer "type". The recent-contact and message halves mirror each other,
 * differing only in the source object and in how empty custom content is handled. Sender names in
 * the custom mute texts come from the stored login uid and a blocking team member lookup.
 */
package com.welrovex.jdxk.chat;

import android.text.TextUtils;

import com.welrovex.jdxk.utils.SharedPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MessageSummaryFormatter {
    /**
     * Prefix plus type-specific content; since the prefix is empty the result equals
     * recentContactContent's output, e.g. a text entry whose content is "hi" yields "hi".
     */
    public static String recentContactSummary(RecentContact recent) {
        String content = recentContactPlaceholder(recent);
        StringBuilder out = new StringBuilder();
        CharSequence text = recentContactContent(recent, content);
        out.append(text);
        return out.toString();
    }


    /**
     * Same path as recentContactSummary, built from an IMMessage instead of a recent-contact
     * entry.
     */
    public static String messageSummary(IMMessage message) {
        String content = messagePlaceholder(message);
        StringBuilder out = new StringBuilder();
        CharSequence text = messageContent(message, content);
        out.append(text);
        return out.toString();
    }

    /**
     * Prefix placed before a recent contact's summary; currently always empty.
     *
     * @param recent recent contact
     * @return prefix text
     */
    public static String recentContactPlaceholder(RecentContact recent) {
        String content = "";
        return content;
    }


    /**
     * Prefix placed before a message's summary; currently always empty.
     *
     * @param message message
     * @return prefix text
     */
    public static String messagePlaceholder(IMMessage message) {
        String content = "";
        return content;
    }


    /**
     * Text and labels are appended to the incoming prefix, while the notification and custom
     * branches replace it entirely, so a prefix would only survive on the appending branches.
     */
    private static String recentContactContent(RecentContact recent, String content) {
        switch (recent.getMsgType()) {
            case text:
                content += recent.getContent();
                break;
            case image:
                content += "[\u56fe\u7247]";
                break;
            case video:
                content += "[\u89c6\u9891]";
                break;
            case audio:
                content += "[\u8bed\u97f3\u6d88\u606f]";
                break;
            case location:
                content += "[\u4f4d\u7f6e]";
                break;
            case file:
                content += "[\u6587\u4ef6]";
                break;
            case tip:
                content += "[\u901a\u77e5\u63d0\u9192]";
                break;
            case notification:
                // For this type the attachment must be a NotificationAttachment or the cast
                // throws; the contact id serves as the team id for the name lookups done there.
                content = NotificationTextFormatter.notificationText(recent.getContactId(),
                        recent.getFromAccount(), (NotificationAttachment) recent.getAttachment());
                break;
            case custom:
                content = customRecentContent(recent, recent.getContent());
                break;
            // Any type not listed above gets the same fixed bracketed label.
            default:
                content += "[\u81ea\u5b9a\u4e49\u6d88\u606f]";
                break;
        }

        return content;
    }

    /**
     * Same branches as recentContactContent; only the source of type, content, sender and team id
     * differs, with the session id used as the team id.
     */
    private static String messageContent(IMMessage message, String content) {
        switch (message.getMsgType()) {
            case text:
                content += message.getContent();
                break;
            case image:
                content += "[\u56fe\u7247]";
                break;
            case video:
                content += "[\u89c6\u9891]";
                break;
            case audio:
                content += "[\u8bed\u97f3\u6d88\u606f]";
                break;
            case location:
                content += "[\u4f4d\u7f6e]";
                break;
            case file:
                content += "[\u6587\u4ef6]";
                break;
            case tip:
                content += "[\u901a\u77e5\u63d0\u9192]";
                break;
            case notification:
                content = NotificationTextFormatter.notificationText(message.getSessionId(),
                        message.getFromAccount(), (NotificationAttachment) message.getAttachment());
                break;
            case custom:
                content = customMessageContent(message, message.getContent());
                break;
            default:
                content += "[\u81ea\u5b9a\u4e49\u6d88\u606f]";
                break;
        }

        return content;
    }

    /**
     * Decodes the custom JSON body, where the integer "type" picks the text; a type not matched
     * below leaves content as the raw JSON string. Any parse failure, missing key or exception
     * thrown by the sender lookup is caught and yields "", as does null input.
     */
    private static String customRecentContent(RecentContact recent, String content) {
        //decode custom msg
        try {
            if (content != null) {
                // An empty string reaches the parser here and throws, so it ends as "" through the
                // catch block.
                JSONObject jsonObject = new JSONObject(content);
                int type = jsonObject.getInt("type");
                if (type == 202 || type == 203) {
                    content = jsonObject.getString("msg");
                } else if (type == 102 || type == 104 || type == 103 || type == 101) {
                    // Types 101 to 104 share one text: the sender's nickname followed by a fixed
                    // phrase.
                    content = recent.getFromNick() + "\u5206\u4eab\u4e86\u4e00\u4e2a\u8bfe\u7a0b";
                } else if (type == 200) {
                    // Both times are epoch milliseconds formatted as HH:mm in the device's default
                    // time zone; values falling at 08:00 and 08:30 local time give the fixed
                    // phrase followed by "08:00-08:30".
                    long signin_start_time = jsonObject.getLong("signin_start_time");
                    long signin_end_time = jsonObject.getLong("signin_end_time");
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    content = "\u4eca\u65e5\u6253\u5361\u5df2\u5f00\u59cb,\u6253\u5361\u65f6\u95f4:" + format.format(new Date(signin_start_time)) + "-" + format.format(new Date(signin_end_time));
                } else if (type == 201) {
                    content = "\u4eca\u65e5\u6253\u5361\u5df2\u7ed3\u675f";
                } else if (type == 204) {
                    content = "\u7fa4\u7ec4\u4e0a\u8bfe\u6a21\u5f0f\u5df2\u5f00\u542f";
                } else if (type == 205) {
                    content = "\u7fa4\u7ec4\u4e0a\u8bfe\u6a21\u5f0f\u5df2\u7ed3\u675f";
                } else if (type == 206) {
                    content = jsonObject.getString("msg");
                } else if (type == 208) {
                    // A mute value of 0 picks the first text and any other value the second; a
                    // missing mute key throws and ends as "".
                    if (jsonObject.getInt("mute") == 0) {
                        content = recentSenderName(recent) + "\u5f00\u542f\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u53ea\u6709\u8001\u5e08\u548c\u52a9\u6559\u53ef\u53d1\u8a00";
                    } else {
                        content = recentSenderName(recent) + "\u5173\u95ed\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u5927\u5bb6\u53ef\u4ee5\u81ea\u7531\u53d1\u8a00";
                    }
                }
            }

            // Null input skips parsing and is turned into "" here.
            if (content == null) {
                content = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = "";
        }
        return content;
    }

    /**
     * Same decoding as customRecentContent, except an empty string is checked before parsing and
     * returned unchanged as "" without passing through the catch block.
     */
    private static String customMessageContent(IMMessage message, String content) {
        //decode custom msg
        try {
            if (content != null && content.length() > 0) {
                JSONObject jsonObject = new JSONObject(content);
                int type = jsonObject.getInt("type");
                if (type == 202 || type == 203) {
                    content = jsonObject.getString("msg");
                } else if (type == 102 || type == 104 || type == 103 || type == 101) {
                    content = message.getFromNick() + "\u5206\u4eab\u4e86\u4e00\u4e2a\u8bfe\u7a0b";
                } else if (type == 200) {
                    long signin_start_time = jsonObject.getLong("signin_start_time");
                    long signin_end_time = jsonObject.getLong("signin_end_time");
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    content = "\u4eca\u65e5\u6253\u5361\u5df2\u5f00\u59cb,\u6253\u5361\u65f6\u95f4:" + format.format(new Date(signin_start_time)) + "-" + format.format(new Date(signin_end_time));
                } else if (type == 201) {
                    content = "\u4eca\u65e5\u6253\u5361\u5df2\u7ed3\u675f";
                } else if (type == 204) {
                    content = "\u7fa4\u7ec4\u4e0a\u8bfe\u6a21\u5f0f\u5df2\u5f00\u542f";
                } else if (type == 205) {
                    content = "\u7fa4\u7ec4\u4e0a\u8bfe\u6a21\u5f0f\u5df2\u7ed3\u675f";
                } else if (type == 206) {
                    content = jsonObject.getString("msg");
                } else if (type == 208) {
                    if (jsonObject.getInt("mute") == 0) {
                        content = messageSenderName(message) + "\u5f00\u542f\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u53ea\u6709\u8001\u5e08\u548c\u52a9\u6559\u53ef\u53d1\u8a00";
                    } else {
                        content = messageSenderName(message) + "\u5173\u95ed\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u5927\u5bb6\u53ef\u4ee5\u81ea\u7531\u53d1\u8a00";
                    }
                }
            }

            if (content == null) {
                content = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = "";
        }
        return content;
    }

    /**
     * Resolves the sender's name for the mute texts. A sender account equal to the stored login
     * uid gets a fixed label; the uid is read with default -1, so with none stored it is compared
     * with "-1". Otherwise a blocking team member lookup by contact id supplies the team nickname,
     * falling back to the sender's nickname when that is empty.
     */
    private static String recentSenderName(RecentContact recent) {
        String nick = "";
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        if (recent.getFromAccount().equals("" + uid)) {
            nick = "\u4f60";
        } else {
            TeamMember member = NIMClient.getService(TeamService.class).queryTeamMemberBlock(recent.getContactId(), recent.getFromAccount());
            if (member != null) {
                boolean isEmpty = TextUtils.isEmpty(member.getTeamNick());
                if (isEmpty) {
                    nick = recent.getFromNick();
                } else {
                    nick = member.getTeamNick();
                }
            } else {
                // No member found: a team member query is issued, its result is not used here, and
                // the name stays "", so the text starts directly with the fixed phrase.
                NIMClient.getService(TeamService.class).queryTeamMember(recent.getContactId(), recent.getFromAccount());
            }
        }
        return nick;
    }

    /**
     * Same resolution as recentSenderName, using the message's session id as the team id.
     */
    private static String messageSenderName(IMMessage message) {
        String nick = "";
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        if (message.getFromAccount().equals("" + uid)) {
            nick = "\u4f60";
        } else {
            TeamMember member = NIMClient.getService(TeamService.class).queryTeamMemberBlock(message.getSessionId(), message.getFromAccount());
            if (member != null) {
                boolean isEmpty = TextUtils.isEmpty(member.getTeamNick());
                if (isEmpty) {
                    nick = message.getFromNick();
                } else {
                    nick = member.getTeamNick();
                }
            } else {
                NIMClient.getService(TeamService.class).queryTeamMember(message.getSessionId(), message.getFromAccount());
            }
        }
        return nick;
    }

}
