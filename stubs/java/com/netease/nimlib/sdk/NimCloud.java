/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessageExtension;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory IM that the services act on: login state, team sessions with their messages,
 * recent contacts, teams and members, user profiles, chat rooms and the registered observers.
 * State changes happen under one lock; callbacks and observer events are posted to the main
 * looper, in the order they happen.
 *
 * Files: an uploaded attachment is copied to cloud/ below the storage folder and its url is that
 * copy's file: URL; an upload keeps, and a download makes, a copy in image/ or audio/ named by
 * md5; image thumbnails go to thumb/ named by md5.
 *
 * For tests: receiveMessage / receiveNotification / receiveCustomNotification deliver what
 * another account sends; addTeam, addTeamMember and putUser fill teams and profiles;
 * changeStatus sets the login state (e.g. NET_BROKEN, KICKOUT); getMessages returns what a
 * session holds; reset empties messages, contacts, teams, profiles and rooms.
 */
public final class NimCloud {
    public static final int CODE_OK = 200;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_UNLOGIN = 401;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_EXCEPTION = 1000;

    public static final String EVENT_ONLINE_STATUS = "onlineStatus";
    public static final String EVENT_LOGIN_SYNC = "loginSync";
    public static final String EVENT_RECEIVE = "receive";
    public static final String EVENT_MSG_STATUS = "msgStatus";
    public static final String EVENT_CUSTOM_NOTIFICATION = "customNotification";
    public static final String EVENT_RECENT = "recent";
    public static final String EVENT_RECENT_DELETED = "recentDeleted";
    public static final String EVENT_ROOM_RECEIVE = "roomReceive";
    public static final String EVENT_ROOM_MSG_STATUS = "roomMsgStatus";
    public static final String EVENT_ROOM_ONLINE = "roomOnline";

    private static final Object LOCK = new Object();
    private static Context context;
    private static SDKOptions options = new SDKOptions();
    private static StatusCode status = StatusCode.INVALID;
    private static String account;
    private static String chattingKey;
    private static int logins;
    private static long lastTime;
    private static final Map<String, List<IMMessage>> sessions = new HashMap<>();
    private static final Map<String, RecentContact> recents = new HashMap<>();
    private static final Map<String, Team> teams = new HashMap<>();
    private static final Map<String, Map<String, TeamMember>> members = new HashMap<>();
    private static final Map<String, NimUserInfo> users = new HashMap<>();
    private static final Map<String, Room> rooms = new HashMap<>();
    private static final Map<String, List<Observer>> observers = new HashMap<>();

    private NimCloud() {
    }

    private static class Room {
        final List<ChatRoomMessage> messages = new ArrayList<>();
        final Map<String, ChatRoomMember> members = new LinkedHashMap<>();
        final Set<String> online = new LinkedHashSet<>();
    }

    /**
     * The future every asynchronous call returns. The outcome is fixed once; the callback gets
     * it on the main looper, whether it was set before or after.
     */
    private static class Result<T> implements InvocationFuture<T> {
        private boolean done;
        private boolean ok;
        private T value;
        private int code;
        private RequestCallback<T> callback;

        @Override
        public void setCallback(RequestCallback<T> callback) {
            synchronized (this) {
                this.callback = callback;
                if (!done) {
                    return;
                }
            }
            deliver();
        }

        Result<T> success(T value) {
            synchronized (this) {
                done = true;
                ok = true;
                this.value = value;
                if (callback == null) {
                    return this;
                }
            }
            deliver();
            return this;
        }

        Result<T> fail(int code) {
            synchronized (this) {
                done = true;
                ok = false;
                this.code = code;
                if (callback == null) {
                    return this;
                }
            }
            deliver();
            return this;
        }

        private void deliver() {
            final RequestCallback<T> target;
            final boolean success;
            final T result;
            final int failure;
            synchronized (this) {
                target = callback;
                success = ok;
                result = value;
                failure = code;
                callback = null;
            }
            if (target == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        target.onSuccess(result);
                    } else {
                        target.onFailed(failure);
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- client and login

    public static void init(Context context, LoginInfo info, SDKOptions options) {
        synchronized (LOCK) {
            NimCloud.context = context == null ? null : context.getApplicationContext();
            NimCloud.options = options == null ? new SDKOptions() : options;
            observers.clear();
            // Init empties every message, contact, team, profile and room, and nothing here
            // outlives the process, unlike the NIM SDK, which keeps messages and recent contacts
            // in a local database for each account across launches.
            clearData();
            account = null;
            chattingKey = null;
            status = StatusCode.UNLOGIN;
        }
        if (info != null) {
            login(info);
        }
    }

    public static StatusCode getStatus() {
        synchronized (LOCK) {
            return status;
        }
    }

    /**
     * The account of the current login (also while it is connecting), or null.
     */
    public static String getAccount() {
        synchronized (LOCK) {
            return account;
        }
    }

    /**
     * The storage folder from SDKOptions (the app's files folder plus "/nim" when none), made if
     * missing.
     */
    public static File storageDir() {
        File dir;
        synchronized (LOCK) {
            if (options.sdkStorageRootPath != null) {
                dir = new File(options.sdkStorageRootPath);
            } else if (context != null) {
                dir = new File(context.getFilesDir(), "nim");
            } else {
                dir = new File(System.getProperty("java.io.tmpdir"), "nim");
            }
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Any non-empty account logs in: the account is set and the state goes to CONNECTING at once,
     * then on the main looper to LOGINED (online-status observers), the callback, and BEGIN_SYNC
     * and SYNC_COMPLETED to the login-sync observers. A logout or another login in between makes
     * this one fail.
     */
    public static InvocationFuture<LoginInfo> login(final LoginInfo info) {
        final Result<LoginInfo> result = new Result<>();
        // Only the account is checked and the token is never read, so any password logs in, where
        // the NIM SDK has the server check the token and fails the login on a wrong one.
        if (info == null || info.getAccount() == null || info.getAccount().length() == 0) {
            return result.fail(CODE_BAD_REQUEST);
        }
        final int attempt;
        synchronized (LOCK) {
            account = info.getAccount();
            status = StatusCode.CONNECTING;
            attempt = ++logins;
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (attempt != logins) {
                        result.fail(CODE_UNLOGIN);
                        return;
                    }
                    // The state goes from CONNECTING straight to LOGINED, so the LOGINING state
                    // that the NIM SDK reports in between never reaches the online-status
                    // observers here.
                    status = StatusCode.LOGINED;
                }
                emit(EVENT_ONLINE_STATUS, StatusCode.LOGINED);
                result.success(info);
                emit(EVENT_LOGIN_SYNC, LoginSyncStatus.BEGIN_SYNC);
                emit(EVENT_LOGIN_SYNC, LoginSyncStatus.SYNC_COMPLETED);
            }
        });
        return result;
    }

    public static void logout() {
        synchronized (LOCK) {
            logins++;
            account = null;
            status = StatusCode.UNLOGIN;
        }
        emit(EVENT_ONLINE_STATUS, StatusCode.UNLOGIN);
    }

    /**
     * For tests: sets the login state and reports it to the online-status observers.
     */
    public static void changeStatus(StatusCode code) {
        synchronized (LOCK) {
            status = code;
        }
        emit(EVENT_ONLINE_STATUS, code);
    }

    // ---------------------------------------------------------------- observers

    public static void observe(String event, Observer<?> observer, boolean register) {
        synchronized (LOCK) {
            List<Observer> list = observers.get(event);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(event, list);
            }
            list.remove(observer);
            if (register) {
                list.add(observer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void emit(final String event, final Object value) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Observer> list;
                synchronized (LOCK) {
                    list = observers.get(event) == null ? new ArrayList<Observer>() : new ArrayList<>(observers.get(event));
                }
                for (Observer observer : list) {
                    observer.onEvent(value);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---------------------------------------------------------------- team messages

    /**
     * A time after every time handed out before, so messages never share one.
     */
    public static long nextTime() {
        synchronized (LOCK) {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            return lastTime;
        }
    }

    public static void setChatting(String sessionId, SessionTypeEnum sessionType) {
        RecentContact cleared = null;
        synchronized (LOCK) {
            chattingKey = sessionType == SessionTypeEnum.None ? null : key(sessionId, sessionType);
            RecentContact contact = chattingKey == null ? null : recents.get(chattingKey);
            if (contact != null && contact.getUnreadCount() > 0) {
                contact.setUnreadCount(0);
                cleared = contact;
            }
        }
        if (cleared != null) {
            emit(EVENT_RECENT, listOf(cleared));
        }
    }

    public static InvocationFuture<Void> sendMessage(final IMMessage message) {
        final Result<Void> result = new Result<>();
        synchronized (LOCK) {
            message.setFromAccount(account);
            message.setDirect(MsgDirectionEnum.Out);
            message.setStatus(MsgStatusEnum.sending);
            if (message.getAttachment() instanceof FileAttachment) {
                message.setAttachStatus(AttachStatusEnum.transferring);
            }
            store(message);
            touchRecent(message);
        }
        post(new Runnable() {
            @Override
            public void run() {
                int code;
                RecentContact contact;
                synchronized (LOCK) {
                    code = status != StatusCode.LOGINED || account == null ? CODE_UNLOGIN
                            : upload(message.getAttachment()) ? CODE_OK : CODE_NOT_FOUND;
                    finishSend(message, code == CODE_OK);
                    if (code == CODE_OK && message.getSessionType() == SessionTypeEnum.Team) {
                        // Here any logged-in account can send to any team id and is added as a
                        // member of that team, while the NIM server turns away messages from
                        // accounts that are not in the team.
                        member(message.getSessionId(), account);
                    }
                    contact = touchRecent(message);
                }
                emit(EVENT_MSG_STATUS, message);
                if (contact != null) {
                    emit(EVENT_RECENT, listOf(contact));
                }
                if (code == CODE_OK) {
                    result.success(null);
                } else {
                    result.fail(code);
                }
            }
        });
        return result;
    }

    public static void saveMessage(IMMessage message, boolean notify) {
        RecentContact contact;
        synchronized (LOCK) {
            if (!store(message)) {
                return;
            }
            contact = touchRecent(message);
        }
        if (notify && contact != null) {
            emit(EVENT_RECENT, listOf(contact));
        }
    }

    public static List<IMMessage> findMessages(List<String> uuids) {
        List<IMMessage> found = new ArrayList<>();
        synchronized (LOCK) {
            for (List<IMMessage> list : sessions.values()) {
                for (IMMessage message : list) {
                    if (uuids.contains(message.getUuid())) {
                        found.add(message);
                    }
                }
            }
        }
        return found;
    }

    /**
     * The limit newest messages of the anchor's session older than the anchor (all when its time
     * is 0 or less), oldest first when ascending, else newest first.
     */
    public static InvocationFuture<List<IMMessage>> queryMessages(IMMessage anchor, int limit, boolean ascending) {
        ArrayList<IMMessage> older = new ArrayList<>();
        synchronized (LOCK) {
            List<IMMessage> list = sessions.get(key(anchor.getSessionId(), anchor.getSessionType()));
            if (list != null) {
                for (IMMessage message : list) {
                    if ((anchor.getTime() <= 0 || message.getTime() < anchor.getTime())
                            && !message.getUuid().equals(anchor.getUuid())) {
                        older.add(message);
                    }
                }
            }
        }
        ArrayList<IMMessage> page = new ArrayList<>(older.subList(Math.max(0, older.size() - limit), older.size()));
        if (!ascending) {
            Collections.reverse(page);
        }
        return new Result<List<IMMessage>>().success(page);
    }

    public static InvocationFuture<List<RecentContact>> queryRecentContacts() {
        ArrayList<RecentContact> list;
        synchronized (LOCK) {
            list = new ArrayList<>(recents.values());
        }
        Collections.sort(list, new Comparator<RecentContact>() {
            @Override
            public int compare(RecentContact a, RecentContact b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return new Result<List<RecentContact>>().success(list);
    }

    public static void deleteRecentContact(String sessionId, SessionTypeEnum sessionType) {
        RecentContact removed;
        synchronized (LOCK) {
            removed = recents.remove(key(sessionId, sessionType));
        }
        if (removed != null) {
            emit(EVENT_RECENT_DELETED, removed);
        }
    }

    public static InvocationFuture<Void> downloadAttachment(final IMMessage message) {
        final Result<Void> result = new Result<>();
        if (!(message.getAttachment() instanceof FileAttachment)) {
            return result.fail(CODE_BAD_REQUEST);
        }
        synchronized (LOCK) {
            message.setAttachStatus(AttachStatusEnum.transferring);
        }
        post(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                synchronized (LOCK) {
                    ok = download((FileAttachment) message.getAttachment());
                    message.setAttachStatus(ok ? AttachStatusEnum.transferred : AttachStatusEnum.fail);
                }
                emit(message instanceof ChatRoomMessage ? EVENT_ROOM_MSG_STATUS : EVENT_MSG_STATUS, message);
                if (ok) {
                    result.success(null);
                } else {
                    result.fail(CODE_NOT_FOUND);
                }
            }
        });
        return result;
    }

    /**
     * Copies status, attachment status and attachment onto the stored message of the same uuid.
     */
    public static void updateMessage(IMMessage message) {
        synchronized (LOCK) {
            for (IMMessage stored : findMessages(listOf(message.getUuid()))) {
                stored.setStatus(message.getStatus());
                stored.setAttachStatus(message.getAttachStatus());
                stored.setAttachment(message.getAttachment());
            }
        }
    }

    // ---------------------------------------------------------------- teams and users

    public static InvocationFuture<TeamMember> queryTeamMember(String tid, String account) {
        return new Result<TeamMember>().success(findTeamMember(tid, account));
    }

    public static TeamMember findTeamMember(String tid, String account) {
        synchronized (LOCK) {
            Map<String, TeamMember> map = members.get(tid);
            return map == null ? null : map.get(account);
        }
    }

    public static Team findTeam(String tid) {
        synchronized (LOCK) {
            return teams.get(tid);
        }
    }

    public static NimUserInfo findUser(String account) {
        synchronized (LOCK) {
            return users.get(account);
        }
    }

    public static List<NimUserInfo> findUsers(List<String> accounts) {
        List<NimUserInfo> found = new ArrayList<>();
        synchronized (LOCK) {
            for (String one : accounts) {
                if (users.get(one) != null) {
                    found.add(users.get(one));
                }
            }
        }
        return found;
    }

    public static InvocationFuture<List<NimUserInfo>> fetchUsers(List<String> accounts) {
        return new Result<List<NimUserInfo>>().success(findUsers(accounts));
    }

    /**
     * For tests: a team with its name and icon.
     */
    public static void addTeam(String tid, String name, String icon) {
        synchronized (LOCK) {
            teams.put(tid, new Team(name, icon));
        }
    }

    /**
     * For tests: puts the account in the team (again) under the given team nick.
     */
    public static TeamMember addTeamMember(String tid, String account, String teamNick) {
        synchronized (LOCK) {
            TeamMember member = member(tid, account);
            member.setInTeam(true);
            member.setTeamNick(teamNick);
            return member;
        }
    }

    /**
     * For tests: the profile that UserService returns for the account.
     */
    public static void putUser(String account, String name, String avatar) {
        synchronized (LOCK) {
            users.put(account, new NimUserInfo(name, avatar));
        }
    }

    // ---------------------------------------------------------------- chat rooms

    public static InvocationFuture<EnterChatRoomResultData> enterChatRoom(final EnterChatRoomData data) {
        final Result<EnterChatRoomResultData> result = new Result<>();
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (status != StatusCode.LOGINED || account == null) {
                        result.fail(CODE_UNLOGIN);
                        return;
                    }
                    // room() makes a room for any id the first time it is used, so entering never
                    // fails for an unknown room, unlike the NIM SDK, where only rooms the server
                    // has can be entered.
                    Room room = room(data.getRoomId());
                    ChatRoomMember member = room.members.get(account);
                    if (member == null) {
                        member = new ChatRoomMember();
                        room.members.put(account, member);
                    }
                    member.setNick(data.getNick());
                    member.setAvatar(data.getAvatar());
                    room.online.add(account);
                }
                emit(EVENT_ROOM_ONLINE, new ChatRoomStatusChangeData(StatusCode.LOGINED));
                result.success(new EnterChatRoomResultData());
            }
        });
        return result;
    }

    /**
     * Fails (status fail, code 403) when this account has not entered the room.
     */
    public static InvocationFuture<Void> sendRoomMessage(final ChatRoomMessage message) {
        final Result<Void> result = new Result<>();
        synchronized (LOCK) {
            message.setFromAccount(account);
            message.setDirect(MsgDirectionEnum.Out);
            message.setStatus(MsgStatusEnum.sending);
            if (message.getAttachment() instanceof FileAttachment) {
                message.setAttachStatus(AttachStatusEnum.transferring);
            }
            ChatRoomMember member = room(message.getSessionId()).members.get(account);
            if (member != null) {
                message.setChatRoomMessageExtension(new ChatRoomMessageExtension(member.getNick(), member.getAvatar()));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                int code;
                synchronized (LOCK) {
                    Room room = room(message.getSessionId());
                    code = status != StatusCode.LOGINED || account == null ? CODE_UNLOGIN
                            : !room.online.contains(account) ? CODE_FORBIDDEN
                            : upload(message.getAttachment()) ? CODE_OK : CODE_NOT_FOUND;
                    finishSend(message, code == CODE_OK);
                    if (code == CODE_OK && !room.messages.contains(message)) {
                        room.messages.add(message);
                    }
                }
                emit(EVENT_ROOM_MSG_STATUS, message);
                if (code == CODE_OK) {
                    result.success(null);
                } else {
                    result.fail(code);
                }
            }
        });
        return result;
    }

    public static InvocationFuture<List<ChatRoomMessage>> roomHistory(String roomId, long time, int limit) {
        ArrayList<ChatRoomMessage> page = new ArrayList<>();
        synchronized (LOCK) {
            List<ChatRoomMessage> list = room(roomId).messages;
            for (int i = list.size() - 1; i >= 0 && page.size() < limit; i--) {
                if (time <= 0 || list.get(i).getTime() < time) {
                    page.add(list.get(i));
                }
            }
        }
        return new Result<List<ChatRoomMessage>>().success(page);
    }

    public static InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(String roomId, List<String> accounts) {
        List<ChatRoomMember> found = new ArrayList<>();
        synchronized (LOCK) {
            Room room = room(roomId);
            for (String one : accounts) {
                if (room.members.get(one) != null) {
                    found.add(room.members.get(one));
                }
            }
        }
        return new Result<List<ChatRoomMember>>().success(found);
    }

    /**
     * The online count is the number of accounts that entered the room.
     */
    public static InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        int count;
        synchronized (LOCK) {
            count = room(roomId).online.size();
        }
        return new Result<ChatRoomInfo>().success(new ChatRoomInfo(count));
    }

    // ---------------------------------------------------------------- for tests

    /**
     * Delivers a message that another account sent: a team message (MessageBuilder) is stored,
     * counted unread, put in the recent list and reported to the receive and recent-contact
     * observers; a chat-room message (ChatRoomMessageBuilder) is stored in its room and reported
     * to the room's receive observers. A file attachment is uploaded from the attachment's path
     * and, with SDKOptions.preloadAttach, downloaded again for this device.
     */
    public static void receiveMessage(IMMessage message, String fromAccount, String fromNick) {
        RecentContact contact = null;
        synchronized (LOCK) {
            message.setFromAccount(fromAccount);
            message.setFromNick(fromNick);
            message.setDirect(MsgDirectionEnum.In);
            message.setStatus(MsgStatusEnum.unread);
            message.setTime(nextTime());
            if (message.getAttachment() instanceof FileAttachment) {
                FileAttachment attachment = (FileAttachment) message.getAttachment();
                upload(attachment);
                attachment.setPath(null);
                attachment.setThumbPath(null);
                message.setAttachStatus(AttachStatusEnum.def);
                if (options.preloadAttach && download(attachment)) {
                    message.setAttachStatus(AttachStatusEnum.transferred);
                }
            }
            if (message instanceof ChatRoomMessage) {
                ChatRoomMessage roomMessage = (ChatRoomMessage) message;
                Room room = room(message.getSessionId());
                NimUserInfo user = users.get(fromAccount);
                roomMessage.setChatRoomMessageExtension(new ChatRoomMessageExtension(fromNick, user == null ? null : user.getAvatar()));
                room.messages.add(roomMessage);
                applyRoomNotification(room, message);
            } else {
                store(message);
                if (message.getSessionType() == SessionTypeEnum.Team) {
                    member(message.getSessionId(), fromAccount);
                    applyTeamNotification(message);
                }
                contact = touchRecent(message);
            }
        }
        if (message instanceof ChatRoomMessage) {
            emit(EVENT_ROOM_RECEIVE, listOf((ChatRoomMessage) message));
        } else {
            emit(EVENT_RECEIVE, listOf(message));
            if (contact != null) {
                emit(EVENT_RECENT, listOf(contact));
            }
        }
    }

    /**
     * Delivers a notification message (a member kicked or invited, a team renamed, a room member
     * muted, ...) as receiveMessage does; a ChatRoom session type makes a chat-room message.
     */
    public static IMMessage receiveNotification(String sessionId, SessionTypeEnum sessionType, String fromAccount, NotificationAttachment attachment) {
        IMMessage message = sessionType == SessionTypeEnum.ChatRoom
                ? new ChatRoomMessage(sessionId, MsgTypeEnum.notification)
                : new IMMessage(sessionId, sessionType, MsgTypeEnum.notification);
        message.setAttachment(attachment);
        receiveMessage(message, fromAccount, null);
        return message;
    }

    /**
     * Delivers a custom notification to its observers; it is not stored.
     */
    public static void receiveCustomNotification(String content) {
        emit(EVENT_CUSTOM_NOTIFICATION, new CustomNotification(content));
    }

    /**
     * What the session holds, oldest first (ChatRoom: the room's messages).
     */
    public static List<IMMessage> getMessages(String sessionId, SessionTypeEnum sessionType) {
        synchronized (LOCK) {
            if (sessionType == SessionTypeEnum.ChatRoom) {
                return new ArrayList<IMMessage>(room(sessionId).messages);
            }
            List<IMMessage> list = sessions.get(key(sessionId, sessionType));
            return list == null ? new ArrayList<IMMessage>() : new ArrayList<>(list);
        }
    }

    /**
     * Empties messages, recent contacts, teams, profiles and rooms; login and observers stay.
     */
    public static void reset() {
        synchronized (LOCK) {
            clearData();
        }
    }

    // ---------------------------------------------------------------- inside

    private static void clearData() {
        sessions.clear();
        recents.clear();
        teams.clear();
        members.clear();
        users.clear();
        rooms.clear();
    }

    private static String key(String sessionId, SessionTypeEnum sessionType) {
        return sessionType + "/" + sessionId;
    }

    private static <T> ArrayList<T> listOf(T item) {
        ArrayList<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Room room(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room();
            rooms.put(roomId, room);
        }
        return room;
    }

    private static TeamMember member(String tid, String account) {
        Map<String, TeamMember> map = members.get(tid);
        if (map == null) {
            map = new HashMap<>();
            members.put(tid, map);
        }
        TeamMember member = map.get(account);
        if (member == null) {
            member = new TeamMember(null);
            map.put(account, member);
        }
        return member;
    }

    /**
     * Adds the message to its session in time order; false when its uuid is already there.
     */
    private static boolean store(IMMessage message) {
        String key = key(message.getSessionId(), message.getSessionType());
        List<IMMessage> list = sessions.get(key);
        if (list == null) {
            list = new ArrayList<>();
            sessions.put(key, list);
        }
        for (IMMessage stored : list) {
            if (stored.getUuid().equals(message.getUuid())) {
                return false;
            }
        }
        int index = list.size();
        while (index > 0 && list.get(index - 1).getTime() > message.getTime()) {
            index--;
        }
        list.add(index, message);
        return true;
    }

    /**
     * Points the session's recent contact at the message when it is the newest, and counts an
     * unread incoming message unless its session is on screen or its config says not to.
     */
    private static RecentContact touchRecent(IMMessage message) {
        String key = key(message.getSessionId(), message.getSessionType());
        RecentContact contact = recents.get(key);
        if (contact == null) {
            contact = new RecentContact(message.getSessionId(), message.getSessionType());
            recents.put(key, contact);
        }
        if (contact.getRecentMessageId() == null || message.getUuid().equals(contact.getRecentMessageId())
                || message.getTime() >= contact.getTime()) {
            contact.setLastMessage(message);
        }
        if (message.getDirect() == MsgDirectionEnum.In && message.getStatus() == MsgStatusEnum.unread
                && message.getConfig().enableUnreadCount && !key.equals(chattingKey)) {
            contact.setUnreadCount(contact.getUnreadCount() + 1);
        }
        return contact;
    }

    private static void finishSend(IMMessage message, boolean ok) {
        message.setStatus(ok ? MsgStatusEnum.success : MsgStatusEnum.fail);
        if (message.getAttachment() instanceof FileAttachment) {
            message.setAttachStatus(ok ? AttachStatusEnum.transferred : AttachStatusEnum.fail);
        }
    }

    private static void applyTeamNotification(IMMessage message) {
        if (message.getMsgType() != MsgTypeEnum.notification || !(message.getAttachment() instanceof NotificationAttachment)) {
            return;
        }
        NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
        NotificationType type = attachment.getType();
        String tid = message.getSessionId();
        if (type == NotificationType.LeaveTeam) {
            member(tid, message.getFromAccount()).setInTeam(false);
        } else if (attachment instanceof MemberChangeAttachment && ((MemberChangeAttachment) attachment).getTargets() != null
                && (type == NotificationType.KickMember || type == NotificationType.InviteMember
                || type == NotificationType.AcceptInvite || type == NotificationType.PassTeamApply)) {
            for (String target : ((MemberChangeAttachment) attachment).getTargets()) {
                member(tid, target).setInTeam(type != NotificationType.KickMember);
            }
        } else if (attachment instanceof UpdateTeamAttachment && teams.get(tid) != null) {
            Object name = ((UpdateTeamAttachment) attachment).getUpdatedFields().get(TeamFieldEnum.Name);
            if (name != null) {
                teams.get(tid).setName(String.valueOf(name));
            }
        }
    }

    private static void applyRoomNotification(Room room, IMMessage message) {
        if (!(message.getAttachment() instanceof ChatRoomNotificationAttachment)) {
            return;
        }
        ChatRoomNotificationAttachment attachment = (ChatRoomNotificationAttachment) message.getAttachment();
        NotificationType type = attachment.getType();
        if ((type == NotificationType.ChatRoomMemberMuteAdd || type == NotificationType.ChatRoomMemberMuteRemove)
                && attachment.getTargets() != null) {
            for (String target : attachment.getTargets()) {
                ChatRoomMember member = room.members.get(target);
                if (member == null) {
                    member = new ChatRoomMember();
                    room.members.put(target, member);
                }
                member.setMuted(type == NotificationType.ChatRoomMemberMuteAdd);
            }
        }
    }

    /**
     * Puts the attachment's file in the cloud and keeps a copy in image/ or audio/, as a download
     * does; an image also gets its thumbnail. True when there is nothing to upload or the copy
     * worked.
     */
    private static boolean upload(MsgAttachment value) {
        if (!(value instanceof FileAttachment)) {
            return true;
        }
        FileAttachment attachment = (FileAttachment) value;
        if (attachment.getUrl() != null) {
            return true;
        }
        File source = attachment.getPath() == null ? null : new File(attachment.getPath());
        if (source == null || !source.isFile()) {
            return false;
        }
        if (attachment.getMd5() == null) {
            attachment.setMd5(md5(source));
        }
        File target = new File(folder("cloud"), attachment.getMd5());
        if (!copy(source, target)) {
            return false;
        }
        attachment.setUrl("file://" + target.getAbsolutePath());
        copy(source, new File(folder(attachment instanceof AudioAttachment ? "audio" : "image"), attachment.getMd5()));
        copyThumb(attachment, source);
        return true;
    }

    /**
     * Copies the cloud file to image/ or audio/ (plus an image thumbnail) and sets the path.
     */
    private static boolean download(FileAttachment attachment) {
        String url = attachment.getUrl();
        if (url == null || !url.startsWith("file://") || attachment.getMd5() == null) {
            return attachment.getPath() != null && new File(attachment.getPath()).isFile();
        }
        File source = new File(url.substring("file://".length()));
        File target = new File(folder(attachment instanceof AudioAttachment ? "audio" : "image"), attachment.getMd5());
        if (!copy(source, target)) {
            return false;
        }
        attachment.setPath(target.getPath());
        copyThumb(attachment, source);
        return true;
    }

    /** An image also gets its thumbnail under thumb/. */
    private static void copyThumb(FileAttachment attachment, File source) {
        if (attachment instanceof ImageAttachment) {
            File thumb = new File(folder("thumb"), attachment.getMd5());
            if (copy(source, thumb)) {
                attachment.setThumbPath(thumb.getPath());
            }
        }
    }

    private static File folder(String name) {
        File dir = new File(storageDir(), name);
        dir.mkdirs();
        return dir;
    }

    private static boolean copy(File source, File target) {
        if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return source.isFile();
        }
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
