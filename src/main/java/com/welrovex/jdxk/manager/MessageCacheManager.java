/*
 * Tracks how far message history has been fetched for each chat session, and passes pages of
 * messages from the NIM MsgService to that session's listeners. syncMessages is the entry point:
 * it chooses between pulling from the server and querying older local messages. Each request
 * callback hands off to a new thread, which updates the session's anchors and saved time before it
 * notifies listeners. Anchors are "uuid,time" strings kept both in memory and in the
 * GroupAnchorDao table. restoreSessions loads them from the table, and cacheMessage,
 * cacheRecentContact and syncRecentContacts add them.
 */
package com.welrovex.jdxk.manager;

import android.content.ContentValues;

import com.welrovex.jdxk.db.GroupAnchorDao;
import com.welrovex.jdxk.utils.DbMapper;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-session state lives in a plain HashMap that is read and written both from callers and from
 * the worker threads started below, under the manager's lock. Listener callbacks run on those
 * worker threads, over a copy of the listener list.
 */
public class MessageCacheManager {
    private static MessageCacheManager instance;
    /**
     * Keyed by session id; entries are made lazily by syncMessages, cacheMessage,
     * cacheRecentContact, addListener and restoreSessions, and are removed only by clearSessions.
     */
    private HashMap<String,SessionState> sessionStates=new HashMap<>();

    private MessageCacheManager(){

    }

    public static MessageCacheManager getInstance(){
        if(instance==null){
            instance=new MessageCacheManager();
        }
        return instance;
    }

    /**
     * Returns before the database load finishes. Loaded entries are merged into any state already
     * held for the same id, keeping the listeners registered on it.
     */
    public void restoreSessions(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The DAO query and mapping run off the caller's thread; a null map leaves every
                // session unchanged.
                HashMap<String,SessionState> map=DbMapper.cursorToMessageMap(new GroupAnchorDao().queryAll());
                if(map!=null){
                    synchronized (MessageCacheManager.this){
                        for(String key:map.keySet()){
                            SessionState old=MessageCacheManager.this.sessionStates.get(key);
                            // A new id takes the loaded state whole; an existing one keeps its
                            // listeners and savedTime and only gains loaded anchors, with
                            // addCachedMessage skipping strings it already holds.
                            if(old==null){
                                MessageCacheManager.this.sessionStates.put(key,map.get(key));
                            }else{
                                for(Object id:map.get(key).getCachedMessages()){
                                    old.addCachedMessage((String)id);
                                }
                            }
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Drops every session, listeners included; rows in the anchor table are not touched.
     */
    public synchronized void clearSessions(){
        sessionStates.clear();
    }

    /**
     * Chooses the fetch path: with savedTime "5000" and anchor time 4000, getStoredTime returns
     * 5000 and the server pull runs; with anchor time 6000, or no parsable savedTime, it returns 0
     * and the local query runs. The local query asks for 99 messages when a cached anchor at or
     * after the anchor time exists, and 100 otherwise. Both calls only start requests, and their
     * results arrive later through callbacks.
     */
    public synchronized void syncMessages(final String sessionId,IMMessage anchor){
        if(sessionStates.get(sessionId)==null){
            SessionState state=new SessionState();
            state.setSessionId(sessionId);
            sessionStates.put(sessionId,state);
        }

        if(getStoredTime(sessionId,anchor)>0){
            pullHistory(sessionId,anchor);
        }else{
            fetchOlderMessages(sessionId,anchor,findCachedTime(sessionId,anchor));
        }
    }

    /**
     * Runs under the lock only because syncMessages, which is synchronized, is its one caller. A
     * null or empty savedTime makes parseLong throw; the exception is logged and 0 is returned, so
     * 0 stands both for no saved time and for an anchor later than it.
     */
    private long getStoredTime(String sessionId,IMMessage anchor){
        String savedTime=sessionStates.get(sessionId).getSavedTime();
        try{
            long time=Long.parseLong(savedTime);
            if(anchor.getTime()<=time){
                return time;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans anchors from the last-added end and returns the first time at or after the anchor's;
     * e.g. entries "a,100" and "b,300" with anchor time 200 return 300. Malformed entries are
     * logged and skipped, and 0 means none matched. The session must already have a state.
     */
    private synchronized long findCachedTime(String sessionId,IMMessage anchor){
        SessionState state=sessionStates.get(sessionId);
        ArrayList cachedMessages=state.getCachedMessages();
        if(cachedMessages!=null&&cachedMessages.size()>0){
            for(int i=cachedMessages.size()-1;i>=0;i--){
                try {
                    String message=(String)cachedMessages.get(i);
                    String[] ss=message.split(",");
                    long time=Long.parseLong(ss[1]);
                    if(anchor.getTime()<=time){
                        return  time;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    private synchronized void removeCachedMessage(String sessionId,IMMessage anchor){
        SessionState state=sessionStates.get(sessionId);
        ArrayList cachedMessages=state.getCachedMessages();
        String savedTime=sessionStates.get(sessionId).getSavedTime();
        if(cachedMessages!=null&&cachedMessages.size()>0){
            // Walking backwards means remove(i) never shifts entries still to be visited; each
            // anchor at or after the anchor's time is dropped from memory and its row deleted.
            for(int i=cachedMessages.size()-1;i>=0;i--){
                try {
                    String message=(String)cachedMessages.get(i);
                    String[] ss=message.split(",");
                    long time=Long.parseLong(ss[1]);
                    if(anchor.getTime()<=time){
                        cachedMessages.remove(i);
                        new GroupAnchorDao().deleteByMessageId(ss[0]);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Only an anchor strictly earlier than savedTime empties it, which makes the next
            // getStoredTime return 0 and so routes the next sync to the local query.
            try{
                long time=Long.parseLong(savedTime);
                if(anchor.getTime()<time){
                    sessionStates.get(sessionId).setSavedTime("");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // The anchor's own row is deleted even when the session holds no cached anchors.
        new GroupAnchorDao().deleteByMessageId(anchor.getUuid());
    }

    /**
     * Empties anchors and nulls savedTime but keeps the state and its listeners; its one caller is
     * the empty local-query case.
     */
    private synchronized void resetSession(String sessionId){
        if(sessionStates.get(sessionId)!=null){
            sessionStates.get(sessionId).clearCachedMessages();
            sessionStates.get(sessionId).setSavedTime(null);
        }
    }

    /**
     * The anchor is recorded in memory at once under the lock. The row is then written on a new
     * thread, with the uid from shared preferences (-1 when absent), and the message uuid is the
     * key for update-or-insert.
     */
    private synchronized void cacheMessage(final String sessionId, final IMMessage anchor){
        if(sessionStates.get(sessionId)==null){
            SessionState state=new SessionState();
            state.setSessionId(sessionId);
            sessionStates.put(sessionId,state);
        }
        sessionStates.get(sessionId).addCachedMessage(anchor.getUuid()+","+anchor.getTime());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long uid=SharedPrefs.getInstance().getLong("last_login","uid",-1L);
                ContentValues cv=new ContentValues();
                cv.put("uid",uid);
                cv.put("tid",sessionId);
                cv.put("messageTime",anchor.getTime());
                cv.put("messageId",anchor.getUuid());
                new GroupAnchorDao().updateOrInsert(cv,anchor.getUuid());
            }
        }).start();

    }

    /**
     * Works like cacheMessage, but the anchor is the contact's most recent message id and time,
     * stored under the contact id as the session.
     */
    private synchronized void cacheRecentContact(final RecentContact r){
        if(sessionStates.get(r.getContactId())==null){
            SessionState state=new SessionState();
            state.setSessionId(r.getContactId());
            sessionStates.put(r.getContactId(),state);
        }
        sessionStates.get(r.getContactId()).addCachedMessage(r.getRecentMessageId()+","+r.getTime());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long uid=SharedPrefs.getInstance().getLong("last_login","uid",-1L);
                ContentValues cv=new ContentValues();
                cv.put("uid",uid);
                cv.put("tid",r.getContactId());
                cv.put("messageTime",r.getTime());
                cv.put("messageId",r.getRecentMessageId());
                new GroupAnchorDao().updateOrInsert(cv,r.getRecentMessageId());
            }
        }).start();
    }

    /**
     * Blocking local lookup of one message by uuid, used to tell whether a pulled message is
     * already stored locally.
     */
    private List<IMMessage> queryByUuid(String uuid){
        List<String> uuids=new ArrayList<>();
        uuids.add(uuid);
        return NIMClient.getService(MsgService.class)
                .queryMessageListByUuidBlock(uuids);
    }

    /**
     * Asks the server for up to 100 messages from the anchor; the result is handled on a new
     * thread so the lookups and DAO deletes run off the callback thread.
     */
    private void pullHistory(final String sessionId,final IMMessage anchor){
        NIMClient.getService(MsgService.class).pullMessageHistory(anchor,100,false)
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        List<IMMessage> messages= (List<IMMessage>) o;
                        handleMessages(messages);
                    }

                    private void handleMessages(final List<IMMessage> messages){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(messages.size()>0){
                                    ArrayList<IMMessage> messageArrayList=new ArrayList<>();
                                    // Reversed copy: index 0 holds the server list's last element,
                                    // newLastOne, and the last index holds the server list's first
                                    // element.
                                    for(int i=messages.size()-1;i>=0;i--){
                                        messageArrayList.add(messages.get(i));
                                    }
                                    IMMessage newLastOne=messageArrayList.get(0);
                                    // The local lookup happens before removeCachedMessage, so it
                                    // sees the store as it was before this pull.
                                    List<IMMessage> oldMessages=queryByUuid(newLastOne.getUuid());
                                    removeCachedMessage(sessionId,newLastOne);
                                    // Only a full page (100) whose newLastOne is not yet local
                                    // sets savedTime to newLastOne's time and caches the other end
                                    // of the reversed list as a new anchor; with 99 messages, or a
                                    // local hit, neither happens.
                                    if((oldMessages==null||oldMessages.size()<=0)&&messages.size()>=100){
                                        sessionStates.get(sessionId).setSavedTime(""+newLastOne.getTime());
                                        cacheMessage(sessionId,messageArrayList.get(messageArrayList.size()-1));
                                    }
                                    dispatchMessages(sessionId,messageArrayList,true);
                                }else{
                                    notifyLoadFinished(sessionId);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailed(int i) {
                        notifyError(sessionId);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        notifyError(sessionId);
                    }
                });
    }

    /**
     * The savedTime parameter receives findCachedTime's result, not the session's savedTime field;
     * when it is positive, one fewer message is requested (99 instead of 100).
     */
    private void fetchOlderMessages(final String sessionId,final IMMessage anchor,final long savedTime){
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, savedTime>0?99:100,true)
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        List<IMMessage> messages=(List<IMMessage>)o;
                        handleMessages(messages);
                    }

                    private void handleMessages(final List<IMMessage> messages){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(messages.size()>0){
                                    IMMessage newFirstOne=messages.get(0);
                                    long cachedTime=findCachedTime(sessionId,newFirstOne);
                                    // When a cached anchor existed at call time, the session's
                                    // savedTime becomes the first returned message's time and the
                                    // whole page is dispatched.
                                    if(savedTime>0){
                                        sessionStates.get(sessionId).setSavedTime(""+newFirstOne.getTime());
                                        dispatchMessages(sessionId,(ArrayList<IMMessage>)messages,false);
                                    }else if(cachedTime>0){
                                        ArrayList<IMMessage> messageArrayList=new ArrayList<>();
                                        for(IMMessage message: messages){
                                            if(message.getTime()<=cachedTime){
                                                messageArrayList.add(message);
                                            }else{
                                                break;
                                            }
                                        }
                                        dispatchMessages(sessionId,messageArrayList,false);
                                    }else{
                                        dispatchMessages(sessionId,(ArrayList<IMMessage>)messages,false);
                                    }
                                }else{
                                    // With no local messages, anchors and savedTime are dropped
                                    // and the server pull is tried with the original anchor.
                                    resetSession(sessionId);
                                    pullHistory(sessionId,anchor);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailed(int i) {
                        notifyError(sessionId);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        notifyError(sessionId);
                    }
                });
    }

    /**
     * Copies under the lock so the callbacks, which run on worker threads without the lock,
     * iterate a list that addListener and removeListener cannot change; an unknown session gives
     * an empty list.
     */
    private synchronized ArrayList<MessageListener> copyListeners(String sessionId){
        SessionState state=sessionStates.get(sessionId);
        return state==null?new ArrayList<MessageListener>():new ArrayList<>(state.getListeners());
    }

    private void dispatchMessages(String sessionId,ArrayList<IMMessage> messageArrayList,boolean isLatest){
        ArrayList<MessageListener> listeners=copyListeners(sessionId);
        if(listeners.size()>0){
            for(MessageListener listener:listeners){
                if(listener!=null){
                    listener.onMessages(messageArrayList, isLatest);
                }
            }
        }
    }

    private void notifyError(String sessionId){
        ArrayList<MessageListener> listeners=copyListeners(sessionId);
        if(listeners.size()>0){
            for(MessageListener listener:listeners){
                if(listener!=null){
                    listener.cancelTasks();
                }
            }
        }
    }

    private void notifyLoadFinished(String sessionId){
        ArrayList<MessageListener> listeners=copyListeners(sessionId);
        if(listeners.size()>0){
            for(MessageListener listener:listeners){
                if(listener!=null){
                    listener.onFinished();
                }
            }
        }
    }

    /**
     * A state made here has no sessionId set, unlike those made elsewhere; adding the same
     * listener twice keeps one entry.
     */
    public synchronized void addListener(String sessionId, MessageListener listener){
        if(sessionStates.get(sessionId)==null){
            SessionState state=new SessionState();
            sessionStates.put(sessionId,state);
        }
        sessionStates.get(sessionId).addListener(listener);
    }

    /**
     * An unknown session is ignored.
     */
    public synchronized void removeListener(String sessionId, MessageListener listener){
        if(sessionStates.get(sessionId)!=null){
            sessionStates.get(sessionId).removeListener(listener);
        }
    }

    /**
     * Caches an anchor for each team recent contact, except where its last message is a kick
     * notification naming the current uid, or a leave notification sent by it. Non-team contacts
     * are skipped, and a result code other than 200 or a null list ends the call with no change.
     */
    public void syncRecentContacts(){
        NIMClient.getService(MsgService.class).queryRecentContacts()
                .setCallback(new RequestCallbackWrapper() {
                    @Override
                    public void onResult(int i, Object o, Throwable throwable) {
                        List<RecentContact> recents= (List<RecentContact>) o;
                        handleRecentContacts(i,recents,throwable);
                    }

                    private void handleRecentContacts(int code, List<RecentContact> recents, Throwable exception){
                        if(code!=200||recents==null){
                            return ;
                        }
                        // The uid is compared as text, so a missing login compares as "-1".
                        long uid=SharedPrefs.getInstance().getLong("last_login","uid",-1L);
                        for(int i=0;i<recents.size();i++){
                            RecentContact r=recents.get(i);
                            if(r.getSessionType()==SessionTypeEnum.Team){
                                // skip teams the current user was kicked from or left
                                boolean isExist=true;
                                // Any cast or null failure in these checks is swallowed and leaves
                                // isExist true, so the contact is still cached.
                                try {
                                    if(r.getMsgType()==MsgTypeEnum.notification){
                                        NotificationAttachment attachment=(NotificationAttachment)r.getAttachment();
                                        if(attachment.getType()== NotificationType.KickMember){
                                            MemberChangeAttachment attachment1=(MemberChangeAttachment)attachment;
                                            for(String account:attachment1.getTargets()){
                                                if((""+uid).equals(account)){
                                                    isExist=false;
                                                    break;
                                                }
                                            }
                                        }else if(attachment.getType()==NotificationType.LeaveTeam){
                                            if(r.getFromAccount().equals(""+uid)){
                                                isExist=false;
                                            }
                                        }
                                    }
                                }catch (Exception e){

                                }
                                if(isExist){
                                    cacheRecentContact(r);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Mutable per-session record shared across threads, guarded by the manager's lock. Listener
     * order is insertion order.
     */
    public static class SessionState {
        private String sessionId;
        /**
         * Decimal time string; a null, empty or unparsable value counts as none in getStoredTime.
         */
        private String savedTime;
        private boolean loading=false;
        private ArrayList<MessageListener> listeners=new ArrayList<>();
        // entries are "uuid,time"
        private ArrayList cachedMessages=new ArrayList();

        /**
         * Duplicates are detected with equals and ignored.
         */
        public void addListener(MessageListener listener){
            if(!listeners.contains(listener)){
                listeners.add(listener);
            }
        }

        public void removeListener(MessageListener listener){
            if(listeners.contains(listener)){
                listeners.remove(listener);
            }
        }

        /**
         * Returns the live list; copyListeners copies it before any iteration.
         */
        public ArrayList<MessageListener> getListeners(){
            return listeners;
        }

        public ArrayList getCachedMessages(){
            return cachedMessages;
        }

        public void setSessionId(String sessionId){
            this.sessionId=sessionId;
        }

        public String getSavedTime(){
            return savedTime;
        }

        public void setSavedTime(String time){
            this.savedTime=time;
        }

        /**
         * Deduplicates by exact string, so the same uuid with a different time becomes a second
         * entry.
         */
        public void addCachedMessage(String id){
            if(cachedMessages.indexOf(id)<0){
                cachedMessages.add(id);
            }
        }

        public void clearCachedMessages(){
            cachedMessages.clear();
        }
    }

    /**
     * onMessages receives a page, with isLatest true from server pulls and false from local
     * queries; onFinished follows an empty server page, and cancelTasks follows a failed or thrown
     * request. All of them run on worker threads.
     */
    public interface MessageListener{
        void onMessages(ArrayList<IMMessage> messages, boolean isLatest);
        void onFinished();
        void cancelTasks();
    }
}
