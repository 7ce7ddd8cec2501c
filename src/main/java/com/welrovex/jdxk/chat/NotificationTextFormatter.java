/*
 * Builds display text for team notification attachments such as invites, kicks, ownership
 * transfers, manager changes, team updates and mute toggles. notificationText records the session
 * id in a per-thread holder, dispatches on the attachment type to one describe method, then clears
 * the holder. Each describe method combines fixed phrases with display names from
 * memberDisplayName. That method checks the logged-in uid, team nicknames and cached user info,
 * and requests a fetch for missing users without waiting. Lists of target accounts are joined by
 * joinTargetNames, which catches its own failures and returns "".
 */
package com.welrovex.jdxk.chat;

import android.text.TextUtils;

import com.welrovex.jdxk.utils.SharedPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.MuteMemberAttachment;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationTextFormatter {
    /**
     * Per-thread session id, holding the team id only while a notificationText call runs and reset
     * to null at its end.
     */
    private static ThreadLocal<String> currentSessionId = new ThreadLocal<>();

    /**
     * Takes the session id and sender from the message; its attachment must be a
     * NotificationAttachment or the cast throws.
     */
    public static String messageNotificationText(IMMessage message) {
        return notificationText(message.getSessionId(), message.getFromAccount(),
                (NotificationAttachment) message.getAttachment());
    }

    public static String notificationText(String sessionId, String fromAccount, NotificationAttachment notice) {
        currentSessionId.set(sessionId);
        String msgText = describeNotification(sessionId, fromAccount, notice);
        // Cleared after describing so the holder keeps no session id between calls on the same
        // thread.
        currentSessionId.set(null);
        return msgText;
    }

    /**
     * @param sessionId team id
     * @return text describing the team notification
     */
    private static String describeNotification(String sessionId, String fromAccount, NotificationAttachment notice) {
        String msgText = "";
        // A null attachment gives "" before any lookup is done.
        if (notice == null) {
            return msgText;
        }
        // Each listed type casts the attachment to the subclass it carries; types not handled
        // produce "unknown message".
        switch (notice.getType()) {
            case InviteMember:
                MemberChangeAttachment attachment = (MemberChangeAttachment) notice;
                // The inviting account (fromAccount) is left out of the joined names.
                msgText = describeJoinTeam(attachment, fromAccount, sessionId);
                break;
            case KickMember:
                MemberChangeAttachment attachment1 = (MemberChangeAttachment) notice;
                msgText = describeKickMember(attachment1, sessionId);
                break;
            case LeaveTeam:
                msgText = describeLeaveTeam(fromAccount, sessionId);
                break;
            case DismissTeam:
                msgText = describeDismissTeam(fromAccount, sessionId);
                break;
            case UpdateTeam:
                UpdateTeamAttachment attachment2 = (UpdateTeamAttachment) notice;
                msgText = describeUpdateTeam(sessionId, fromAccount, attachment2);
                break;
            case PassTeamApply:
                MemberChangeAttachment attachment3 = (MemberChangeAttachment) notice;
                msgText = describePassTeamApply(attachment3, sessionId);
                break;
            case TransferOwner:
                MemberChangeAttachment attachment4 = (MemberChangeAttachment) notice;
                msgText = describeTransferOwner(fromAccount, attachment4, sessionId);
                break;
            case AddTeamManager:
                MemberChangeAttachment attachment5 = (MemberChangeAttachment) notice;
                msgText = describeAddManager(attachment5, sessionId);
                break;
            case RemoveTeamManager:
                MemberChangeAttachment attachment6 = (MemberChangeAttachment) notice;
                msgText = describeRemoveManager(attachment6, sessionId);
                break;
            case AcceptInvite:
                MemberChangeAttachment attachment7 = (MemberChangeAttachment) notice;
                msgText = describeAcceptInvite(fromAccount, attachment7, sessionId);
                break;
            case MuteTeamMember:
                MuteMemberAttachment attachment8 = (MuteMemberAttachment) notice;
                msgText = describeMuteMember(fromAccount, attachment8, sessionId);
                break;
            default:
                msgText = "unknown message";
                break;
        }
        return msgText;
    }

    /**
     * @param account member account
     * @param tid     team id
     * @return display name of the member
     */
    private static String memberDisplayName(String account, String tid) {
        // Resolution order: the logged-in user gets a fixed label. Next is a team member's
        // non-empty team nickname, then the cached user name. When nothing is cached, a fetch is
        // requested and the result is "". account must not
        // be null.
        String showName = "";
        // uid defaults to -1 when absent, so the equality then tests against "-1".
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        if (account.equals("" + uid)) {
            // the current user
            showName = "\u4f60";
        } else {
            // Blocking lookup of the account within the team given by tid.
            TeamMember member = NIMClient.getService(TeamService.class).queryTeamMemberBlock(tid, account);
            if (member != null) {
                boolean isEmpty = TextUtils.isEmpty(member.getTeamNick());
                if (isEmpty) {
                    // no team nickname: fall back to the user's name, fetching it if not cached
                    NimUserInfo nimUserInfo = NIMClient.getService(UserService.class).getUserInfo(account);
                    if (nimUserInfo != null) {
                        return nimUserInfo.getName();
                    }

                    ArrayList<String> accounts = new ArrayList<String>();
                    accounts.add(account);
                    // The fetch does not wait, so this call still returns ""; a later call can
                    // find the name in the cache.
                    NIMClient.getService(UserService.class).fetchUserInfo(accounts);
                }
                // This line is also reached after a fetch request above, in which case it returns
                // "".
                showName = isEmpty ? "" : member.getTeamNick();
            } else {
                // Non-members follow the same cache-then-fetch path, returning "" on a miss.
                NimUserInfo nimUserInfo = NIMClient.getService(UserService.class).getUserInfo(account);
                if (nimUserInfo != null) {
                    return nimUserInfo.getName();
                }
                ArrayList<String> accounts = new ArrayList<String>();
                accounts.add(account);
                NIMClient.getService(UserService.class).fetchUserInfo(accounts);
                return "";
            }
        }

        return showName;
    }

    /**
     * @param accounts       target accounts
     * @param ignoredAccount account left out of the list
     * @param tid            team id
     * @return comma-separated display names
     */
    private static String joinTargetNames(List<String> accounts, String ignoredAccount, String tid) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String account : accounts) {
                // Accounts equal to a non-empty ignoredAccount are skipped; a null or empty
                // ignoredAccount keeps every account.
                if (!TextUtils.isEmpty(ignoredAccount) && ignoredAccount.equals(account)) {
                    continue;
                }
                // Each name is followed by a comma, and a name resolving to "" still leaves its
                // comma, e.g. targets a, b, c with b ignored and a uncached give ",nameC" after
                // the trim.
                sb.append(memberDisplayName(account, tid)).append(",");
            }
            // Drops the trailing comma; when no name was appended the index is -1, the call
            // throws, and the catch leaves "". A null list ends the same way through the loop.
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static String describeJoinTeam(MemberChangeAttachment attachment, String fromAccount, String tid) {
        StringBuilder sb = new StringBuilder();
        try {
            String targets = joinTargetNames(attachment.getTargets(), fromAccount, tid);
            sb.append(targets);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Appended even when no names resolved, so the text can consist of the phrase alone.
        sb.append("\u52a0\u5165\u4e86\u5b66\u4e60\u7fa4");
        return sb.toString();
    }

    private static String describeKickMember(MemberChangeAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        try {
            // Targets are listed without excluding the operator.
            String target = joinTargetNames(attachment.getTargets(), null, tid);
            sb.append(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(" \u9000\u51fa\u4e86\u5b66\u4e60\u7fa4");
        return sb.toString();
    }

    private static String describeLeaveTeam(String fromAccount, String tid) {
        StringBuilder sb = new StringBuilder();
        // Names the operator from fromAccount, looked up within the team.
        sb.append(memberDisplayName(fromAccount, tid)).append(" \u9000\u51fa\u4e86\u5b66\u4e60\u7fa4");
        return sb.toString();
    }

    private static String describeDismissTeam(String fromAccount, String tid) {
        StringBuilder sb = new StringBuilder();
        sb.append(memberDisplayName(fromAccount, tid)).append(" \u89e3\u6563\u4e86\u7fa4");
        return sb.toString();
    }

    private static String describeUpdateTeam(String tid, String fromAccount, UpdateTeamAttachment attachment) {
        StringBuilder sb = new StringBuilder();
        Map<TeamFieldEnum, Object> fields = attachment.getUpdatedFields();
        // Only the Name field contributes text, but every entry appends a CR LF pair.
        for (Map.Entry<TeamFieldEnum, Object> field : fields.entrySet()) {
            TeamFieldEnum teamFieldEnum = field.getKey();
            if (teamFieldEnum == TeamFieldEnum.Name) {
                sb.append(
                        "\u540d\u79f0\u88ab\u66f4\u65b0\u4e3a " + field.getValue());
            }
            sb.append("\r\n");
        }
        // Removes the final CR LF pair. Updating only Name to X gives the phrase, a space and X; a
        // single non-Name field leaves just the pair, which this trims to "".
        if (sb.length() >= 2) {
            sb.delete(sb.length() - 2, sb.length());
        }

        return sb.toString();
    }

    private static String describePassTeamApply(MemberChangeAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        // A null or empty target list gives "" from joinTargetNames, leaving the two fixed phrases
        // around an empty name.
        String target = joinTargetNames(attachment.getTargets(), null, tid);
        sb.append("\u7ba1\u7406\u5458\u901a\u8fc7\u7528\u6237 ").append(target).append(" \u7684\u5165\u7fa4\u7533\u8bf7");
        return sb.toString();
    }

    private static String describeTransferOwner(String fromAccount, MemberChangeAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        // Operator name first, then the phrase, then the target names.
        sb.append(memberDisplayName(fromAccount, tid)).append(" \u5c06\u7fa4\u8f6c\u79fb\u7ed9 ");
        try {
            String targets = joinTargetNames(attachment.getTargets(), null, tid);
            sb.append(targets);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    private static String describeAddManager(MemberChangeAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        try {
            // Targets are joined with no exclusion, and the fixed phrase follows even if the list
            // came back empty.
            String target = joinTargetNames(attachment.getTargets(), null, tid);
            sb.append(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(" \u88ab\u4efb\u547d\u4e3a\u7ba1\u7406\u5458");
        return sb.toString();
    }

    private static String describeRemoveManager(MemberChangeAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        try {
            // Same joining as describeAddManager, followed by a different fixed phrase.
            String target = joinTargetNames(attachment.getTargets(), null, tid);
            sb.append(target);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sb.append(" \u88ab\u64a4\u9500\u7ba1\u7406\u5458\u8eab\u4efd");
        return sb.toString();
    }

    private static String describeAcceptInvite(String fromAccount, MemberChangeAttachment attachment,
                                               String tid) {
        StringBuilder sb = new StringBuilder();
        // fromAccount's name leads, then the target names placed between two fixed phrases.
        sb.append(memberDisplayName(fromAccount, tid));
        try {
            String target = joinTargetNames(attachment.getTargets(), null, tid);
            sb.append(" \u63a5\u53d7\u4e86 ").append(target).append(" \u7684\u5165\u7fa4\u9080\u8bf7");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    private static String describeMuteMember(String fromAccount, MuteMemberAttachment attachment, String tid) {
        StringBuilder sb = new StringBuilder();
        sb.append(memberDisplayName(fromAccount, tid));
        // isMute() true selects the first text and false the second; both follow the operator's
        // name with no space between.
        if (attachment.isMute()) {
            sb.append("\u5f00\u542f\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u53ea\u6709\u8001\u5e08\u548c\u52a9\u6559\u53ef\u53d1\u8a00");
        } else {
            sb.append("\u5173\u95ed\u4e86\u5168\u4f53\u7981\u8a00\uff0c\u5927\u5bb6\u53ef\u4ee5\u81ea\u7531\u53d1\u8a00");
        }
        return sb.toString();
    }
}
