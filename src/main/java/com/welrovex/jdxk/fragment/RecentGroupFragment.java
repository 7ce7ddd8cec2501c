/*
 * Shows the user's team (group) conversations from the IM SDK's recent-contact list, drops those
 * where the logged-in user was kicked, left, or is no longer a member, and decorates each row with
 * its latest message and with group details fetched from the app's API. loadRecentContacts
 * rebuilds recentContacts from a full SDK query, and recentContactObserver patches the same list
 * from live updates. Both start per-contact last-message and membership queries and then call
 * requestGroupInfo, which batches team ids into one request; its response fills groupInfoMap and
 * posts message 201 so that dispatchMessage hands the map to the adapter. Observers are registered
 * in onPageShown and removed in onPageHidden and onDestroy. The static instance lets
 * removeRecentGroup reach the live fragment.
 */
package com.welrovex.jdxk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.RecentGroupAdapter;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.group.GroupsActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.GroupInfo;
import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetMyGroupMessageData;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.EmptyView;
import com.umeng.analytics.MobclickAgent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentGroupFragment extends BaseLoadListFragment {
    /**
     * Visible only while the online status is NET_BROKEN. It is null until onCreateView runs, so
     * onPageShown and onlineStatusObserver check it for null first.
     */
    private LinearLayout netBrokenLayout;
    private LinearLayout emptyLayout;

    /**
     * Keyed by team id as a string (tid + ""), so lookups match RecentContact.getContactId().
     * Filled by sendGroupInfoRequest and patched by onActivityResult; nothing here clears it, so
     * cached groups survive reloads.
     */
    private HashMap<String, GroupInfo> groupInfoMap;

    /**
     * Created in initViews, so it is null until onCreateView has run.
     */
    private RecentGroupAdapter adapter;

    private ChangeUserReceiver changeUserReceiver;

    /**
     * Built on the first sendGroupInfoRequest call and registered with addRequest; later calls
     * reuse it through doGetMore with the new id list.
     */
    private BaseRequest groupMessageRequest;

    // time of the last successful group info sync
    private long lastSyncTime = 0L;

    //recent
    private ArrayList<RecentContact> recentContacts;
    /**
     * Maps a team contact id to the newest message returned by queryMessageListEx for it; the
     * whole map is handed to the adapter on each update.
     */
    private HashMap<String, IMMessage> lastMessages;
    private EmptyView emptyView;
    /**
     * Static, so it is shared by every instance and outlives the fragment. It stays INVALID until
     * the first online-status event, and hideFooter reads it to pick the empty-view state.
     */
    private static StatusCode networkStatus = StatusCode.INVALID;

    // 消息状态变化观察者
    Observer<IMMessage> messageStatusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            handleMessageStatus(message);
        }

        // Finds the contact whose recent message id equals the uuid of the changed message, copies
        // the new status onto it, and pushes the list to the adapter. Only the first match is
        // updated. Events that arrive before the views exist are ignored.
        public void handleMessageStatus(IMMessage message) {
            if (adapter == null) {
                return;
            }
            for (int i = 0; i < recentContacts.size(); i++) {
                RecentContact contact = recentContacts.get(i);
                if (TextUtils.equals(contact.getRecentMessageId(), message.getUuid())) {
                    contact.setMsgStatus(message.getStatus());
                    adapter.setContacts(recentContacts);
                    break;
                }
            }
        }
    };
    /**
     * Mirrors deletions reported by the SDK. A null contact is treated as "all recents deleted"
     * and clears both the list and the cached last messages. Otherwise only the first entry whose
     * contact id and session type both match is removed.
     */
    Observer<RecentContact> recentDeletedObserver = new Observer<RecentContact>() {
        @Override
        public void onEvent(RecentContact contact) {
            handleRecentDeleted(contact);
        }

        public void handleRecentDeleted(RecentContact contact) {
            if (recentContacts == null) {
                return;
            }
            if (contact != null) {
                for (int i = 0; i < recentContacts.size(); i++) {
                    RecentContact r1 = recentContacts.get(i);
                    if (TextUtils.equals(r1.getContactId(), contact.getContactId())
                            && r1.getSessionType() == contact.getSessionType()) {
                        recentContacts.remove(i);
                        // The empty layout is only shown here; handleRecentContacts and hideFooter
                        // hide it again once entries exist.
                        if (recentContacts.size() <= 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        adapter.setContacts(recentContacts);
                        break;
                    }
                }
            } else {
                recentContacts.clear();
                lastMessages.clear();
                emptyLayout.setVisibility(View.VISIBLE);
                adapter.setContacts(recentContacts);
            }
        }
    };
    /**
     * Stores every status in the static networkStatus, even when no views exist yet, so a later
     * hideFooter can still pick the right empty state.
     */
    Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            handleOnlineStatus(statusCode);
        }

        public void handleOnlineStatus(StatusCode statusCode) {
            networkStatus = statusCode;
            if (netBrokenLayout != null) {
                if (statusCode == StatusCode.NET_BROKEN) {
                    netBrokenLayout.setVisibility(View.VISIBLE);
                } else {
                    netBrokenLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy; null whenever no fragment is alive.
     */
    private static RecentGroupFragment instance;

    /**
     * Does nothing without a live fragment. Otherwise it asks the SDK to delete the Team recent
     * contact for targetId if any list entry has that id. The local list is not changed here; it
     * shrinks only if recentDeletedObserver receives the deletion. targetId must be non-null
     * because equals is called on it.
     */
    public static void removeRecentGroup(String targetId) {
        if (instance != null && instance.recentContacts != null) {
            for (int i = 0; i < instance.recentContacts.size(); i++) {
                RecentContact r = instance.recentContacts.get(i);
                if (targetId.equals(r.getContactId())) {
                    NIMClient.getService(MsgService.class).deleteRecentContact2(targetId, SessionTypeEnum.Team);
                }
            }
        }
    }

    /**
     * Registered in initHeader and unregistered in initFooter; it reacts only to the
     * account-change action.
     */
    private class ChangeUserReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.jdxk.changeuser".equals(intent.getAction())) {
                // After a 500 ms delay on the handler it reloads the list. When logged out it also
                // sends MSG_RESET; otherwise it resets both paging counters to 0.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadRecentContacts(false);
                        if (!AppConfig.getInstance().isLoggedIn()) {
                            handler.sendEmptyMessage(MSG_RESET);
                        } else {
                            pageCount = 0;
                            pageIndex = 0;
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The collections must exist before onPageShown, because loadRecentContacts returns at
        // once while recentContacts is null.
        instance = this;
        groupInfoMap = new HashMap<>();
        recentContacts = new ArrayList<>();
        lastMessages = new HashMap<>();
        // Runs before any view exists, so the net-broken null check skips the banner. It still
        // registers the observers and starts the first load.
        onPageShown();
    }

    @Override
    public String getPageName() {
        return "最近聊天列表页";
    }

    /**
     * Builds the views, restores paging state if it was saved, registers the account-change
     * receiver, sets the banner from the SDK status, and reloads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recent_group, null);
        initViews();
        // Restores pageIndex from "curPage" and sets pageCount one higher; for example, a saved 2
        // gives pageIndex 2 and pageCount 3. The footer is hidden when no more pages were left.
        // Any exception is printed and restoring stops there.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("curPage")) {
            // 恢复保存的状态
            try {
                adapter.setContacts(recentContacts);
                adapter.notifyDataSetChanged();
                pageIndex = savedInstanceState.getInt("curPage");
                pageCount = pageIndex + 1;
                hasMore = savedInstanceState.getBoolean("hasMore");
                if (!hasMore) {
                    hideFooter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Registers the receiver only once per fragment, because the field stays non-null
        // afterwards.
        initHeader();
        // Reads the SDK's current status directly instead of waiting for onlineStatusObserver to
        // deliver an event.
        if (NIMClient.getStatus() == StatusCode.NET_BROKEN) {
            netBrokenLayout.setVisibility(View.VISIBLE);
        } else {
            netBrokenLayout.setVisibility(View.GONE);
        }

        loadRecentContacts(false);
        return rootView;
    }

    /**
     * Runs both from onCreate and from the base class. The group-info re-sync fires when more than
     * 10*60*1000 = 600000 ms (ten minutes) have passed since lastSyncTime. Because lastSyncTime
     * starts at 0, the first call passes. It uses the list as it is now, since loadRecentContacts
     * fills it asynchronously.
     */
    @Override
    public void onPageShown() {
        super.onPageShown();
        registerObservers(true);
        loadRecentContacts(false);
        if (netBrokenLayout != null) {
            if (NIMClient.getStatus() == StatusCode.NET_BROKEN) {
                netBrokenLayout.setVisibility(View.VISIBLE);
            } else {
                netBrokenLayout.setVisibility(View.GONE);
            }
        }
        // Cancelled while this page is shown and restarted in onPageHidden, so the two calls must
        // stay paired.
        HeartBeatManager.getInstance().cancelCurrentTask();
        if (recentContacts != null && System.currentTimeMillis() - lastSyncTime > 10 * 60 * 1000) {
            requestGroupInfo(recentContacts, true);
        }
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
        registerObservers(false);
        HeartBeatManager.getInstance().restartCurrentTask();
    }

    /**
     * Unregisters the broadcast receiver through initFooter and the SDK observers, then releases
     * the static instance so removeRecentGroup becomes a no-op.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        initFooter();
        registerObservers(false);
        instance = null;
    }

    private void initHeader() {
        if (changeUserReceiver == null) {
            changeUserReceiver = new ChangeUserReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welrovex.jdxk.changeuser");
            getActivity().registerReceiver(changeUserReceiver, filter);
        }
    }

    private void initFooter() {
        if (changeUserReceiver != null)
            getActivity().unregisterReceiver(changeUserReceiver);
    }

    /**
     * Passing true registers and false unregisters the same four field instances, which is why the
     * observers are fields and not created per call. Any exception from the SDK is printed and
     * swallowed.
     */
    private void registerObservers(boolean register) {
        try {
            MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
            service.observeRecentContact(recentContactObserver, register);
            service.observeMsgStatus(messageStatusObserver, register);
            service.observeRecentContactDeleted(recentDeletedObserver, register);

            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, register);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws rows whenever the fragment's hidden state flips.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Pull-to-refresh resets paging to 0. When logged in it reloads with isRefresh true, which
     * flows into requestGroupInfo and refetches group info even for ids already cached.
     */
    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        pageCount = 0;
        pageIndex = 0;
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
        } else {
            loadRecentContacts(true);
        }
    }

    /**
     * initView and addFooter from the base class must run first, because listView is used
     * afterwards.
     */
    private void initViews() {
        initView();
        addFooter();

        netBrokenLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_broken);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_empty);
        rootView.findViewById(R.id.add_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), LoginFirstActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), GroupsActivity.class);
                    startActivity(intent);
                }
            }
        });

        // A blank spacer footer whose height comes from the bottom-padding dimension; it is added
        // before setAdapter.
        View view = new View(getActivity());
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.index_fragment_bottom_padding));
        view.setLayoutParams(layoutParams);
        listView.addFooterView(view);
        adapter = new RecentGroupAdapter(getActivity(), recentContacts);
        listView.setAdapter(adapter);

        // Uses id as the index into recentContacts. Ids outside the list range, such as the -1
        // that ListView reports for footer views, are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id < 0 || id >= recentContacts.size()) {
                    return;
                }
                MobclickAgent.onEvent(getActivity(), "Group_group");
                RecentContact opacket = recentContacts.get((int) id);
                Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                intent.putExtra("tId", opacket.getContactId());
                // Request code 301 is matched in onActivityResult to receive the updated schedule.
                startActivityForResult(intent, 301);
            }
        });
        emptyView = new EmptyView(getContext());
        emptyView.attachTo(rootView.findViewById(R.id.fl_recent_group_root));
        // The settings button opens Wi-Fi settings, where a SecurityException is printed and
        // ignored; the refresh button reloads the list.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_bt_setting:
                        try {
                            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.empty_bt_refresh:
                        loadRecentContacts(false);
                        break;
                }
            }
        });
    }

    /**
     * synchronized guards only the start of the call. When logged in, the list is rebuilt later
     * inside the SDK callback. When logged out, both collections are cleared and MSG_RESET is sent
     * right away.
     */
    private synchronized void loadRecentContacts(final boolean isRefresh) {
        if (recentContacts == null) {
            return;
        }
        if (!AppConfig.getInstance().isLoggedIn()) {
            recentContacts.clear();
            lastMessages.clear();
            handler.sendEmptyMessage(MSG_RESET);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NIMClient.getService(MsgService.class).queryRecentContacts()
                            .setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
                                @Override
                                public void onResult(int code, List<RecentContact> recents, Throwable exception) {
                                    handleRecentResult(code, recents, exception);
                                }

                                // A non-200 code or a null list sends MSG_RESET without touching
                                // the current entries, so the previous list stays visible.
                                public void handleRecentResult(int code, List<RecentContact> recents, Throwable exception) {
                                    if (code != 200 || recents == null) {
                                        handler.sendEmptyMessage(MSG_RESET);
                                        return;
                                    }
                                    // uid defaults to -1 and is compared as a string; for example,
                                    // uid 1234 becomes "1234", and a missing uid becomes "-1".
                                    long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                                    recentContacts.clear();
                                    lastMessages.clear();
                                    for (int i = 0; i < recents.size(); i++) {
                                        final RecentContact recentContact = recents.get(i);
                                        // Only Team sessions are kept; all other session types are
                                        // dropped from this list.
                                        if (recentContact.getSessionType() == SessionTypeEnum.Team) {
                                            boolean shouldAdd = true;
                                            // Skips a contact whose last message is a KickMember
                                            // notification listing this uid, or a LeaveTeam
                                            // notification sent by this uid. If a cast or call
                                            // throws, shouldAdd stays true and the contact is
                                            // kept.
                                            try {
                                                if (recentContact.getMsgType() == MsgTypeEnum.notification) {
                                                    NotificationAttachment attachment = (NotificationAttachment) recentContact.getAttachment();
                                                    if (attachment.getType() == NotificationType.KickMember) {
                                                        MemberChangeAttachment memberChangeAttachment = (MemberChangeAttachment) attachment;
                                                        for (String account : memberChangeAttachment.getTargets()) {
                                                            if (("" + uid).equals(account)) {
                                                                shouldAdd = false;
                                                                break;
                                                            }
                                                        }

                                                    } else if (attachment.getType() == NotificationType.LeaveTeam) {
                                                        if (recentContact.getFromAccount().equals("" + uid)) {
                                                            shouldAdd = false;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                            if (shouldAdd) {
                                                recentContacts.add(recentContact);
                                                // Asks for one message (limit 1) against an empty
                                                // anchor built for this team. The result is applied
                                                // later through setLastMessages.
                                                IMMessage message = MessageBuilder.createEmptyMessage("" + recentContact.getContactId(), SessionTypeEnum.Team,
                                                        0);
                                                NIMClient.getService(MsgService.class).queryMessageListEx(message,
                                                        QueryDirectionEnum.QUERY_OLD, 1, true)
                                                        .setCallback(new RequestCallback<List<IMMessage>>() {
                                                            @Override
                                                            public void onSuccess(List<IMMessage> param) {
                                                                handleQueryMessages(param);
                                                            }

                                                            public void handleQueryMessages(List<IMMessage> param) {
                                                                if (param != null && param.size() > 0) {
                                                                    // Keeps the last element of the result, which with a
                                                                    // limit of 1 is the only one.
                                                                    lastMessages.put(recentContact.getContactId(), param.get(param.size() - 1));
                                                                    adapter.setLastMessages(lastMessages);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(int code) {

                                                            }

                                                            @Override
                                                            public void onException(Throwable exception) {

                                                            }
                                                        });
                                                // A second filter: if the SDK reports this uid is no
                                                // longer in the team, the contact is removed after
                                                // the fact. Failures and exceptions are ignored, so
                                                // the contact stays.
                                                NIMClient.getService(TeamService.class).queryTeamMember(recentContact.getContactId(), "" + uid)
                                                        .setCallback(new RequestCallback<TeamMember>() {
                                                            @Override
                                                            public void onSuccess(TeamMember param) {
                                                                handleTeamMember(param);
                                                            }

                                                            public void handleTeamMember(TeamMember param) {
                                                                if (param != null && !param.isInTeam()) {
                                                                    recentContacts.remove(recentContact);
                                                                    adapter.setContacts(recentContacts);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(int code) {

                                                            }

                                                            @Override
                                                            public void onException(Throwable exception) {

                                                            }
                                                        });
                                            }
                                        }
                                    }
                                    // Sent as soon as the loop ends, before the per-contact
                                    // queries answer, so last messages and membership removals
                                    // reach the adapter later.
                                    handler.sendEmptyMessage(MSG_RESET);
                                    requestGroupInfo(recentContacts, isRefresh);
                                }
                            });
                }
            }).start();
        }
    }

    /**
     * Inside onEvent, recentContacts is the parameter and is passed on as messages. Inside
     * handleRecentContacts, recentContacts is the fragment field.
     */
    Observer<List<RecentContact>> recentContactObserver = new Observer<List<RecentContact>>() {
        @Override
        public void onEvent(List<RecentContact> recentContacts) {
            handleRecentContacts(recentContacts);
        }

        public void handleRecentContacts(List<RecentContact> messages) {
            if (recentContacts == null) {
                return;
            }
            int index;
            List<RecentContact> teamContacts = new ArrayList<>();
            for (final RecentContact recentContact : messages) {
                if (recentContact.getSessionType() != SessionTypeEnum.Team) {
                    continue;
                }
                teamContacts.add(recentContact);
                // Searches from the end for an entry with the same id and session type and removes
                // it, so the update is re-added at the top; for example, [A,B,C] with an update
                // for C becomes [C,A,B]. A kicked or left contact is removed and not re-added.
                index = -1;
                for (int i = recentContacts.size() - 1; i >= 0; i--) {
                    if (recentContact.getContactId().equals(recentContacts.get(i).getContactId()) && recentContact.getSessionType() == (recentContacts.get(i).getSessionType())) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    recentContacts.remove(index);
                }
                // Uses the same kick/leave filter and uid string comparison as loadRecentContacts.
                long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                boolean shouldAdd = true;
                try {
                    if (recentContact.getMsgType() == MsgTypeEnum.notification) {
                        NotificationAttachment attachment = (NotificationAttachment) recentContact.getAttachment();
                        if (attachment.getType() == NotificationType.KickMember) {
                            MemberChangeAttachment memberChangeAttachment = (MemberChangeAttachment) attachment;
                            for (String account : memberChangeAttachment.getTargets()) {
                                if (("" + uid).equals(account)) {
                                    shouldAdd = false;
                                    break;
                                }
                            }

                        } else if (attachment.getType() == NotificationType.LeaveTeam) {
                            if (recentContact.getFromAccount().equals("" + uid)) {
                                shouldAdd = false;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (shouldAdd) {
                    recentContacts.add(0, recentContact);
                    IMMessage message = MessageBuilder.createEmptyMessage(recentContact.getContactId() + "", SessionTypeEnum.Team, 0);
                    NIMClient.getService(MsgService.class).queryMessageListEx(message, QueryDirectionEnum.QUERY_OLD,
                            1, true).setCallback(new RequestCallback<List<IMMessage>>() {
                        @Override
                        public void onSuccess(List<IMMessage> param) {
                            handleQueryMessages(param);
                        }

                        public void handleQueryMessages(List<IMMessage> param) {
                            if (param != null && param.size() > 0) {
                                lastMessages.put(recentContact.getContactId(), param.get(param.size() - 1));
                                adapter.setLastMessages(lastMessages);
                            }
                        }

                        @Override
                        public void onFailed(int code) {

                        }

                        @Override
                        public void onException(Throwable exception) {

                        }
                    });
                }
                // Runs even when shouldAdd is false; removing a contact that is absent from the
                // list leaves it unchanged.
                NIMClient.getService(TeamService.class).queryTeamMember(recentContact.getContactId(), "" + uid)
                        .setCallback(new RequestCallback<TeamMember>() {
                            @Override
                            public void onSuccess(TeamMember param) {
                                handleTeamMember(param);
                            }

                            public void handleTeamMember(TeamMember param) {
                                if (param != null && !param.isInTeam()) {
                                    recentContacts.remove(recentContact);
                                    adapter.setContacts(recentContacts);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailed(int code) {

                            }

                            @Override
                            public void onException(Throwable exception) {

                            }
                        });
            }
            // Only hides the empty layout; an empty result does not show it here.
            if (recentContacts.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            }
            adapter.setContacts(recentContacts);
            // Passes only this event's team contacts with refresh false, so only ids missing from
            // groupInfoMap are fetched.
            requestGroupInfo(teamContacts, false);
        }
    };

    /**
     * Joins with commas the ids that have no cached info (or every id when refresh is true) and
     * are positive integers. For example, ids "12", "0" and "34" with 34 cached and no refresh
     * give "12". Every contact id must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    private synchronized void requestGroupInfo(List<RecentContact> messages, boolean refresh) {
        StringBuilder sb = new StringBuilder();
        RecentContact contact;
        for (int i = 0; i < messages.size(); i++) {
            contact = messages.get(i);
            if ((groupInfoMap.get(contact.getContactId()) == null || refresh) && Integer.parseInt(contact.getContactId()) > 0) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(contact.getContactId());
            }
        }
        // When nothing needs fetching, no request is sent.
        if (sb.length() > 0) {
            GetMyGroupMessageData data = new GetMyGroupMessageData();
            data.tids = sb.toString();
            sendGroupInfoRequest(data);
        }
    }

    private void sendGroupInfoRequest(GetMyGroupMessageData data) {
        if (groupMessageRequest == null) {
            groupMessageRequest = ApiService.getInstance().getMyGroups(data,
                    new BaseRequest.BaseResponseListener<GetMyGroupMessageData.MyGroupMessageData>() {

                        // Only an OK code with data updates lastSyncTime. After a failure the old
                        // time stays, so the next onPageShown that finds it more than ten minutes
                        // old tries again.
                        @Override
                        public void onResponse(
                                BaseRequestData requestData,
                                int errorCode,
                                String errorMsg,
                                final BaseResponse<GetMyGroupMessageData.MyGroupMessageData> response) {
                            if (errorCode == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                                lastSyncTime = System.currentTimeMillis();
                                GroupInfo[] list = response.data.list;
                                if (list != null) {
                                    for (int i = 0; i < list.length; i++) {
                                        // Stores each group under tid + "" so the key matches the
                                        // contact id strings used in requestGroupInfo.
                                        groupInfoMap.put(list[i].tid + "", list[i]);
                                    }
                                }
                                // Code 201 reaches dispatchMessage, which passes the updated map
                                // to the adapter through the handler.
                                handler.sendEmptyMessage(201);
                            }
                        }

                    });
            addRequest(groupMessageRequest);
        } else {
            groupMessageRequest.doGetMore(data);
        }
    }

    /**
     * After the base class cancels its tasks, the list is reloaded without a refresh.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();
        loadRecentContacts(false);
    }

    /**
     * Syncs the adapter and the empty state. With no contacts, the empty view gets state 1 when
     * the stored networkStatus is NET_BROKEN and state 2 otherwise.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.setContacts(recentContacts);
        adapter.notifyDataSetChanged();
        if (recentContacts.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            if (networkStatus == StatusCode.NET_BROKEN) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        }
    }

    /**
     * Handles only code 201, posted by sendGroupInfoRequest; all other codes are left to the base
     * class.
     */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 201:
                adapter.setGroupInfos(groupInfoMap);
                break;
        }
    }

    /**
     * These keys are the ones onCreateView reads back; "curPage" also signals that there is saved
     * state to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curPage", pageIndex);
        outState.putBoolean("hasMore", hasMore);
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies a schedule returned from the chat screen opened with code 301. It expects a long
     * "tid" and a serializable "schedule", and only updates groups already cached; for example,
     * tid 42 looks up key "42". Unknown groups are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 301 && resultCode == Activity.RESULT_OK && data != null) {
            long tid = data.getLongExtra("tid", -1);
            GroupShedule latestSchedule = (GroupShedule) data.getSerializableExtra("schedule");
            if (tid != -1 && latestSchedule != null && groupInfoMap.get(tid + "") != null) {
                groupInfoMap.get(tid + "").latestSchedule = latestSchedule;
                adapter.setGroupInfos(groupInfoMap);
            }
        }
    }
}
