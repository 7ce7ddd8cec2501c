/*
 * Runs a live lecture screen that pairs a chat room with a slide blackboard. onCreate builds the
 * views, then initData asks the server for the live address and the slide deck. The address reply
 * (handler case 1001) fixes the member role, starts a one-second countdown, and either enters the
 * chat room or loads messages from the server. Live messages arrive through SDK observers and are
 * appended to the shared messages list, while older pages are put in front of it by
 * pullHistoryMessages, loadServerMessages or HistoryLoader. Teachers edit the deck by uploading a
 * whole slide array through postSlides, and many network callbacks report back through the
 * handler's numbered cases.
 */
package com.welrovex.jdxk.activity.live;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.activity.photo.BigPptActivity;
import com.welrovex.jdxk.activity.photo.PhotoPickerActivity;
import com.welrovex.jdxk.activity.user.AudioRecordActivity;
import com.welrovex.jdxk.adapter.ChatMessageAdapter;
import com.welrovex.jdxk.adapter.RewardAdapter;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.bean.JDXKMessage;
import com.welrovex.jdxk.bean.LiveRewardRanking;
import com.welrovex.jdxk.listener.ChatMessageClickListener;
import com.welrovex.jdxk.listener.ChatMessageListener;
import com.welrovex.jdxk.listener.ControlListener;
import com.welrovex.jdxk.listener.MessageListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupClassSlidesData;
import com.welrovex.jdxk.net.data.GetLiveAddressData;
import com.welrovex.jdxk.net.data.GetLiveMsgData;
import com.welrovex.jdxk.net.data.GetLiveRewardRankingData;
import com.welrovex.jdxk.net.data.LiveMuteAllData;
import com.welrovex.jdxk.net.data.PostChangeGroupSlideData;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.HtmlUtils;
import com.welrovex.jdxk.utils.LogUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.AudioRecoderView;
import com.welrovex.jdxk.widget.EmotionPickerView;
import com.welrovex.jdxk.widget.LiveRewardRankView;
import com.welrovex.jdxk.widget.PPTBlackBoard;
import com.welrovex.jdxk.widget.RewardView;
import com.welrovex.jdxk.widget.SwitchView;
import com.welrovex.jdxk.widget.group.MessageLongClickPanel;
import com.umeng.analytics.MobclickAgent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveChatActivity extends AudioRecordActivity implements ChatMessageListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so forwardMessage can reach the open
     * screen and returns false once it is gone.
     */
    public static LiveChatActivity instance;
    private TextView filterMsgText;
    private FrameLayout rewardButtonLayout;
    private ImageView changeToTextImage;
    private ImageView changeToRecordImage;
    private ImageView emojiImage;
    private ImageView photoImage;
    private ImageView moreImage;
    private TextView sendText;
    private EditText inputEdit;
    private LinearLayout teacherToolsLayout;
    private FrameLayout bottomLayout;
    private EmotionPickerView emotionPicker;
    private ListView listView;
    private FrameLayout rootView;
    private RelativeLayout titleLayout;
    private RewardView rewardView;
    private RewardAdapter rewardAdapter;
    private LiveRewardRankView rewardRankView;
    private TextView newMsgText;
    private SwitchView gagAllSwitch;
    /**
     * The request body object is kept so requestClassSlides can call retry on the same request
     * instead of building a new one.
     */
    private GetGroupClassSlidesData slidesData;
    /**
     * Built once by postSlides and then reused with doGetMore for every later upload; onDestroy
     * destroys it.
     */
    private BaseJsonRequest postSlidesRequest;
    private PostChangeGroupSlideData postSlidesData;
    private AlertDialog loadMessagesDialog;
    private LinearLayout loadLayout;
    private LinearLayout loadingLayout;
    private TextView loadCountText;
    /**
     * Created only by the jump button of the load-messages dialog; the close button of that dialog
     * calls finishLoad on it.
     */
    private HistoryLoader historyLoader;
    /**
     * Reused on each refresh: requestRewardRanking cancels and retries this request rather than
     * creating a second one.
     */
    private BaseRequest rewardRankingRequest;
    /**
     * Daemon timer that drives countdownTask once a second; it is cancelled when the lecture has
     * started, when a student is too early, or in onDestroy.
     */
    private Timer countdownTimer;
    private OnlineCountReceiver onlineReceiver;
    private TextView gagStatusText;
    private FrameLayout sendCourseLayout;
    private FrameLayout inboxLayout;
    private FrameLayout gagAllLayout;
    private FrameLayout pageLoadingLayout;
    private TextView titleText;
    private MessageLongClickPanel messagePopupHelper;
    /**
     * Despite being read from the intent extra named "roomId", this is the id sent to every server
     * API; the chat room id is held separately in roomId.
     */
    private long groupId;
    private ChatMessageAdapter messageAdapter;
    /**
     * Message list ordered oldest first: history pages are inserted at index 0 and live or sent
     * messages are appended at the end. The adapter is handed this same list object.
     */
    private ArrayList<JDXKMessage> messages;
    private ArrayList<LiveRewardRanking> rankings;
    /**
     * Server time of the fetched ranking; handleControlMessage adds a reward to the rank view only
     * when its timestamp is newer, so rewards already counted are not added twice.
     */
    private long rankingTimestamp;
    private int totalReward;
    /**
     * Chat room id taken from the live address reply; it stays 0 until then, so
     * isCurrentRoomMessage matches nothing before the address arrives.
     */
    private long roomId;
    /**
     * Slide deck with the teacher's current index; null until the first slide reply, and replaced
     * wholesale by every fetch or upload reply.
     */
    private ClassSlides classSlides;
    /**
     * Subset of messages whose sender has role 0 or 1 in memberRoles; it stays null until the
     * teacher-only filter is first used.
     */
    private ArrayList<JDXKMessage> teacherMessages;
    private BaseRequest slidesRequest;
    /**
     * Live address reply; its currentSystemTime is advanced by countdownTask each second, so it
     * acts as a running server clock for updateCountdown.
     */
    public GetLiveAddressData.LiveAddressResponse liveAddress;
    private LinearLayout netBrokenLayout;
    private PPTBlackBoard blackboard;
    private TextView startRemindText;
    private TextView teacherRemindText;
    private LinearLayout remindLayout;
    private LinearLayout inputPanel;
    private FrameLayout studentPanel;
    private ImageView showInputPanelImage;
    private ImageView showStudentPanelImage;
    private boolean isKeyboardShown = false;
    // 0 = creator, 1 = assistant, 2 = student
    private int memberType = 2;
    /**
     * Index after which picked slides are inserted by the 2001 result; -1 (set by onReset) puts
     * them at the front of the deck.
     */
    private int insertPosition = 0;
    /**
     * Count of messages that arrived while the user was scrolled away from the bottom; any value
     * above zero shows the new-message tip.
     */
    private int newMessageCount = 0;
    /**
     * Relays SDK status updates for this room's messages, such as send success or failure, to
     * updateMessageStatus.
     */
    Observer<ChatRoomMessage> messageStatusObserver = new Observer<ChatRoomMessage>() {
        @Override
        public void onEvent(ChatRoomMessage message) {
            if (LiveChatActivity.this.isCurrentRoomMessage((IMMessage) message)) {
                LiveChatActivity.this.updateMessageStatus((IMMessage) message);
            }
        }
    };
    // 0 = messages come from the chat room history, 1 = from the server
    private int msgSourceType = 0;
    /**
     * When true the adapter shows teacherMessages instead of messages, and every path that adds
     * messages also feeds teacherMessages.
     */
    private boolean teacherOnly = false;
    /**
     * Set when the user is muted individually; read by sendChatMessage. It is updated from
     * member-mute notifications and from the member fetch in onLiveAddressLoaded.
     */
    private boolean isMuted = false;
    /**
     * Maps an account string to 0 for the creator or 1 for an assistant. Accounts with no entry
     * count as students in every teacher-only check, which all test for a value of at most 1.
     */
    private HashMap<String, Integer> memberRoles = new HashMap<>();
    /**
     * Time of the oldest message loaded so far, used as the cursor for the next older page; -1
     * means nothing has been paged yet.
     */
    private long lastMessageTime = -1L;
    /**
     * Receives custom notifications outside the chat room stream and hands them to
     * onCustomNotification.
     */
    Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            LiveChatActivity.this.onCustomNotification(notification);
        }
    };
    /**
     * Blocks hideTeacherTools while the tools panel is sliding in or waiting for the keyboard to
     * close.
     */
    private boolean isAnimating = false;
    /**
     * Root-view height difference seen at the first layout, such as system bars; keyboard
     * detection measures only growth beyond it.
     */
    private int baseHeightDiff = 0;
    /**
     * Drops empty batches so onMessagesReceived can read the last element of the list without a
     * size check.
     */
    private Observer<List<ChatRoomMessage>> messagesObserver = new Observer<List<ChatRoomMessage>>() {
        @Override
        public void onEvent(List<ChatRoomMessage> list) {
            if (list != null && !list.isEmpty()) {
                LiveChatActivity.this.onMessagesReceived(list);
            }
        }
    };
    // slide to show once the slides arrive: 1 = current index, 2 = first slide
    private int pendingSlideAction = 0;
    /**
     * Becomes true once the room is entered, or immediately in server mode; until then a reconnect
     * status does not hide the broken-network bar.
     */
    private boolean enteredRoom = false;
    /**
     * Shows the broken-network bar on UNLOGIN or NET_BROKEN and hides it on any other status, but
     * only after the room was entered.
     */
    private Observer<ChatRoomStatusChangeData> onlineStatusObserver = new Observer<ChatRoomStatusChangeData>() {
        @Override
        public void onEvent(ChatRoomStatusChangeData data) {
            if (data.status != StatusCode.UNLOGIN && data.status != StatusCode.NET_BROKEN) {
                if (LiveChatActivity.this.enteredRoom) {
                    LiveChatActivity.this.netBrokenLayout.setVisibility(View.GONE);
                }
            } else {
                LiveChatActivity.this.netBrokenLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Runs on the Timer thread, so it only advances the clock and posts case 1009; the views are
     * updated on the handler.
     */
    private TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            if (LiveChatActivity.this.liveAddress != null) {
                LiveChatActivity.this.liveAddress.currentSystemTime += 1000L;
            }
            LiveChatActivity.this.handler.sendEmptyMessage(1009);
        }
    };
    /**
     * Wall-clock time of the last chat room history pull, used to space pulls at least one second
     * apart.
     */
    private long lastPullTime = 0L;
    /**
     * Cleared when fetchRoomInfo starts and set by any callback, so the timeout task can tell
     * whether the call has answered.
     */
    private boolean roomInfoFetched = false;
    /**
     * Posted 10 seconds after each fetchRoomInfo. If no callback came in by then, it drops the
     * scheduled poll and starts a fresh fetch, so the polling loop cannot stall on a lost call.
     */
    private Runnable fetchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!LiveChatActivity.this.roomInfoFetched) {
                LiveChatActivity.this.handler.removeCallbacks(LiveChatActivity.this.fetchInfoTask);
                LiveChatActivity.this.fetchRoomInfo();
            }
        }
    };
    /**
     * One step of the online-count polling loop; fetchRoomInfo reposts it after 3 seconds on
     * success or 30 seconds on failure.
     */
    private Runnable fetchInfoTask = new Runnable() {
        @Override
        public void run() {
            LiveChatActivity.this.fetchRoomInfo();
        }
    };

    /**
     * The third parameter is not read; the id goes into the "roomId" extra, which initData reads
     * as groupId.
     */
    public static void start(Context context, long roomId, long unused) {
        Intent intent = new Intent(context, LiveChatActivity.class);
        intent.putExtra("roomId", roomId);
        context.startActivity(intent);
    }

    /**
     * Lets another screen send a prepared message into the open live room. The message gets an
     * empty remote extension if it has none, because the send path and the list code read that
     * map.
     */
    public static boolean forwardMessage(ChatRoomMessage message) {
        boolean sent;
        if (instance != null) {
            Map<String, Object> remoteExtension = message.getRemoteExtension();
            message.setRemoteExtension(remoteExtension == null ? new HashMap<String, Object>() : remoteExtension);
            sent = instance.sendChatMessage(message);
        } else {
            sent = false;
        }
        return sent;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1001:
                // The live address has arrived: hide the full-page spinner, apply the role and
                // room set-up, then draw the slides that may already be loaded.
                pageLoadingLayout.setVisibility(View.GONE);
                onLiveAddressLoaded();
                refreshBlackboard();
                break;
            case 1002: {
                ToastHelper.showToast(this, (String) message.obj);
                // Address lookup failed: the toast shows the server text or a default, and the
                // screen closes one second later so the toast can be read.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LiveChatActivity.this.finish();
                    }
                }, 1000L);
                break;
            }
            case 1004: {
                // Sent by setMuteAll on failure with arg1 set to the opposite of the requested
                // state, so the switch goes back: a failed mute request (1) gives arg1 0 and
                // closes the switch.
                int state = message.arg1;
                if (state == 0) {
                    gagAllSwitch.setOpened(false);
                } else if (state == 1) {
                    gagAllSwitch.setOpened(true);
                }
                ToastHelper.showToast(this, (String) message.obj);
                break;
            }
            case 1005:
                // A slide upload succeeded: redraw from the server's deck and close the "syncing"
                // dialog opened by postSlides.
                refreshBlackboard();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                break;
            case 1006:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                break;
            case 1007:
                refreshBlackboard();
                break;
            case 1008:
                // rankings, rankingTimestamp and totalReward were filled by requestRewardRanking
                // just before this case was posted; an empty ranking hides the view.
                rewardRankView.setData(rankings, rankingTimestamp, totalReward);
                if (rankings.size() > 0) {
                    rewardRankView.setVisibility(View.VISIBLE);
                    break;
                }
                rewardRankView.setVisibility(View.GONE);
                break;
            case 1009:
                updateCountdown();
                break;
            case 2001: {
                // arg1 is the number of rows just put in front of the list, so row position holds
                // the first row the user saw before; selecting it keeps the view still while
                // history grows above.
                final int position = message.arg1;
                if (teacherOnly) {
                    messageAdapter.setMessages(teacherMessages);
                } else {
                    messageAdapter.setMessages(messages);
                }
                refreshList(false);
                // When no row follows position, as on a first load, the selection is set again
                // after 500 ms once layout has settled, and only then is loading allowed again.
                if (messages.size() <= position + 1) {
                    listView.setSelectionFromTop(listView.getHeaderViewsCount() + position, 0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.listView.setSelectionFromTop(position
                                    + LiveChatActivity.this.listView.getHeaderViewsCount(), 0);
                            LiveChatActivity.this.isLoading = false;
                        }
                    }, 500L);
                } else {
                    // The offset is the 45dip dimension when TimeUtils reports the anchor row and
                    // the one after it as within five minutes, else 0; for example, rows at 10:00
                    // and 10:03 get the 45dip offset.
                    int offset = TimeUtils.isWithinFiveMinutes(messages.get(position).getTime(),
                            messages.get(position + 1).getTime())
                            ? (int) getResources().getDimension(R.dimen.size_45dip) : 0;
                    listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), offset);
                    isLoading = false;
                }
                try {
                    // obj is the reachedStart flag from loadServerMessages; when true, no older
                    // page exists, so the loading header goes and the list jumps to the top.
                    if ((Boolean) message.obj) {
                        hideLoadingHeader(listView);
                        listView.setSelectionFromTop(0, 0);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            case 2002:
                isLoading = false;
                onLoadFailed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The order matters: initData uses views found by initViews (listView, moreImage), and
        // initListeners attaches to those same views.
        super.onCreate(bundle);
        pendingTag = "直播聊天页";
        setContentView(R.layout.activity_live);
        initViews();
        initData();
        initListeners();
        // The receiver gets the online counts broadcast by fetchRoomInfo; onDestroy unregisters
        // it.
        if (onlineReceiver == null) {
            onlineReceiver = new OnlineCountReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.update.online.count");
        registerReceiver(onlineReceiver, intentFilter);
        // Observers are registered before any room entry so no message or status change is missed;
        // onDestroy removes the same instances.
        registerObservers(true);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Tears down what onCreate and onLiveAddressLoaded started: SDK observers, audio playback,
        // the receiver, the slide upload, the polling tasks and the countdown timer.
        super.onDestroy();
        registerObservers(false);
        MediaManager.getInstance().stop();
        if (onlineReceiver != null) {
            unregisterReceiver(onlineReceiver);
        }
        if (postSlidesRequest != null) {
            postSlidesRequest.destory();
        }
        try {
            // Without removing both runnables, the room-info polling loop would keep reposting
            // itself after the screen is gone.
            handler.removeCallbacks(fetchInfoTask);
            handler.removeCallbacks(fetchTimeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        instance = null;
    }

    public void onCustomNotification(CustomNotification notification) {
        // Content that is exactly "206" asks for a slide reload. Any other content is parsed as
        // JSON, where type 207 changes this user's role: promote 0 makes a student (2), any other
        // value makes an assistant (1).
        if ("206".equals(notification.getContent())) {
            requestClassSlides();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(notification.getContent());
                if (207 == jsonObject.getInt("type")) {
                    long uid = jsonObject.getLong("uid");
                    int promote = jsonObject.getInt("promote");
                    // Only a notification whose uid matches the saved login uid changes this
                    // screen; promotions of other users are ignored.
                    if (uid == SharedPrefs.getInstance().getLong("last_login", "uid", -1L)) {
                        memberType = promote == 0 ? 2 : 1;
                        if (memberType == 2) {
                            moreImage.setVisibility(View.GONE);
                        } else {
                            moreImage.setVisibility(View.VISIBLE);
                        }
                        if (messageAdapter != null) {
                            messageAdapter.setMemberType(memberType);
                        }
                        if (rewardRankView != null) {
                            rewardRankView.setMemberType(memberType);
                        }
                    }
                }
            } catch (Exception e) {
                // Content that is not JSON, or lacks the fields, ends here and is ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Filters a batch of live messages for this room, applies control and mute messages to local
     * state, and appends the rest to messages (and to teacherMessages when the filter is on). It
     * then keeps the list pinned to the bottom or counts the batch for the new-message tip.
     */
    public void onMessagesReceived(List<ChatRoomMessage> list) {
        List<JDXKMessage> newMessages = new ArrayList<>(list.size());
        ArrayList<JDXKMessage> newTeacherMessages = new ArrayList<>();
        boolean hasVisible = false;
        for (ChatRoomMessage chatRoomMessage : list) {
            if (isCurrentRoomMessage((IMMessage) chatRoomMessage)) {
                if (chatRoomMessage.getMsgType() == MsgTypeEnum.custom) {
                    // Custom messages are expected to carry an Integer "type" in their remote
                    // extension. 206 reloads the slides and is still shown, other values of 200
                    // and up are control messages that are never shown, and values below 200 are
                    // shown as chat items.
                    int type = (Integer) chatRoomMessage.getRemoteExtension().get("type");
                    if (type == 206) {
                        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                        // The sender already has the deck it just changed, so its own 206 message
                        // does not trigger a reload.
                        if (!chatRoomMessage.getFromAccount().equals("" + uid)) {
                            // Each of the three roles reaches requestClassSlides: 0 and 1 through
                            // the else branch and 2 through the inner test.
                            if (memberType != 0 && memberType != 1) {
                                if (memberType == 2) {
                                    requestClassSlides();
                                }
                            } else {
                                requestClassSlides();
                            }
                        }
                    } else if (type >= 200) {
                        handleControlMessage((IMMessage) chatRoomMessage);
                        continue;
                    }
                } else if (chatRoomMessage.getMsgType() == MsgTypeEnum.notification) {
                    MsgAttachment attachment = chatRoomMessage.getAttachment();
                    if (attachment == null || !(attachment instanceof ChatRoomNotificationAttachment)) {
                        continue;
                    }
                    ChatRoomNotificationAttachment notificationAttachment = (ChatRoomNotificationAttachment) attachment;
                    NotificationType type = notificationAttachment.getType();
                    ArrayList<String> targets = notificationAttachment.getTargets();
                    // Member mute and unmute notifications change isMuted only when this user is
                    // among the targets, and they are never shown in the list.
                    if (type == NotificationType.ChatRoomMemberMuteAdd) {
                        if (targets != null) {
                            for (String target : targets) {
                                if (String.valueOf(userId).equals(target)) {
                                    isMuted = true;
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    if (type == NotificationType.ChatRoomMemberMuteRemove) {
                        if (targets != null) {
                            for (String target : targets) {
                                if (String.valueOf(userId).equals(target)) {
                                    isMuted = false;
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // Whole-room mute and unmute update the cached isMute flag read by
                    // sendChatMessage and the switch label, then fall through and are shown as
                    // list items; other notification kinds are dropped.
                    if (type == NotificationType.ChatRoomRoomMuted) {
                        if (liveAddress != null) {
                            liveAddress.isMute = 1;
                        }
                        if (!gagAllSwitch.isOpened()) {
                            gagAllSwitch.setOpened(true);
                            gagStatusText.setText("开");
                        }
                    } else {
                        if (type != NotificationType.ChatRoomRoomDeMuted) {
                            continue;
                        }
                        if (liveAddress != null) {
                            liveAddress.isMute = 0;
                        }
                        if (gagAllSwitch.isOpened()) {
                            gagAllSwitch.setOpened(false);
                            gagStatusText.setText("关");
                        }
                    }
                } else if (chatRoomMessage.getMsgType() == MsgTypeEnum.tip) {
                    continue;
                }
                JDXKMessage jdxkMessage = new JDXKMessage();
                jdxkMessage.initWithChatroomMessage(chatRoomMessage);
                newMessages.add(jdxkMessage);
                // With the filter off, any kept message counts as visible. With it on, only
                // messages from accounts whose memberRoles value is 0 or 1 go into teacherMessages
                // and count.
                if (!teacherOnly) {
                    hasVisible = true;
                    continue;
                }
                if (memberRoles.get(chatRoomMessage.getFromAccount()) != null
                        && memberRoles.get(chatRoomMessage.getFromAccount()).intValue() <= 1) {
                    newTeacherMessages.add(jdxkMessage);
                    hasVisible = true;
                }
            }
        }
        // Every kept message goes into messages even when filtered, so turning the filter off
        // later shows the full history.
        messages.addAll(newMessages);
        if (teacherMessages != null) {
            teacherMessages.addAll(newTeacherMessages);
        }
        if (hasVisible) {
            if (teacherOnly) {
                messageAdapter.setMessages(teacherMessages);
            } else {
                messageAdapter.setMessages(messages);
            }
            IMMessage lastMessage = list.get(list.size() - 1);
            // Scroll rule: if the newest message is from someone else and the last data row is not
            // on screen, only the tip is updated. With 50 messages, one header and one footer,
            // positions run 0 to 51 and the last message sits at 50, so a last visible position
            // below 50 counts as scrolled up.
            if (!("" + userId).equals(lastMessage.getFromAccount()) && listView.getLastVisiblePosition()
                    < messageAdapter.getCount() + listView.getHeaderViewsCount() + listView.getFooterViewsCount() - 2) {
                // The tip count adds every kept message in the batch, including ones the teacher
                // filter hides.
                newMessageCount += newMessages.size();
                refreshList(false);
                updateNewMessageTip();
            } else {
                // Messages sent by this user, or a list already at the bottom, jump to the end;
                // refreshList(true) repeats the scroll after layout and clears the tip.
                listView.setSelection(list.size());
                newMessageCount = 0;
                refreshList(true);
            }
        }
    }

    /**
     * Rebuilds teacherMessages from the full list into the same list object, so the adapter and
     * later appends share it, then shows it from the top.
     */
    private void showTeacherMessagesOnly() {
        if (teacherMessages == null) {
            teacherMessages = new ArrayList<>();
        } else {
            teacherMessages.clear();
        }
        teacherOnly = true;
        filterMsgText.setText("查看所有消息");
        for (int i = 0; i < messages.size(); i++) {
            JDXKMessage message = messages.get(i);
            if (memberRoles.get(message.getFromAccount()) != null
                    && memberRoles.get(message.getFromAccount()).intValue() <= 1) {
                teacherMessages.add(message);
            }
        }
        messageAdapter.setMessages(teacherMessages);
        refreshList(false);
        listView.setSelectionFromTop(0, 0);
    }

    private void updateNewMessageTip() {
        if (newMessageCount > 0) {
            newMsgText.setText("有新消息");
            newMsgText.setVisibility(View.VISIBLE);
        } else {
            newMsgText.setVisibility(View.GONE);
        }
    }

    /**
     * A message belongs here only if it is a chat room message whose session id equals roomId as a
     * decimal string.
     */
    public boolean isCurrentRoomMessage(IMMessage message) {
        return message.getSessionType() == SessionTypeEnum.ChatRoom && message.getSessionId() != null
                && message.getSessionId().equals("" + roomId);
    }

    /**
     * Applies control messages whose type is 200 or above (other than 206) and never adds them to
     * the list. Type 209 is a reward and 207 a role change for this user; other types are ignored.
     */
    private void handleControlMessage(IMMessage message) {
        Map<String, Object> remoteExtension = message.getRemoteExtension();
        int type = (Integer) remoteExtension.get("type");
        if (type == 209) {
            try {
                // Each field is cast to the type the sender put in the map; any mismatch or
                // missing field ends in the catch and drops the whole reward.
                int reward = (Integer) remoteExtension.get("reward");
                long timestamp = (Long) remoteExtension.get("timestamp");
                String accid = (String) remoteExtension.get("accid");
                String icon = (String) remoteExtension.get("icon");
                String name = (String) remoteExtension.get("name");
                RewardAdapter.RewardItem item = new RewardAdapter.RewardItem();
                item.rewardCents = reward;
                item.avatarUrl = icon;
                item.username = name;
                // The floating reward feed receives every reward, while the ranking below receives
                // only rewards newer than the fetched ranking.
                rewardAdapter.addItem(item);
                if (timestamp > rankingTimestamp) {
                    LiveRewardRanking ranking = new LiveRewardRanking();
                    ranking.name = name;
                    ranking.studentAvatar = icon;
                    // accid must be a decimal account id, since it is parsed into the ranking's
                    // studentId.
                    ranking.studentId = Long.parseLong(accid);
                    ranking.reward = reward;
                    ranking.time = timestamp;
                    rewardRankView.addReward(ranking);
                    rewardRankView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (207 == type) {
            try {
                long uid = (Long) remoteExtension.get("uid");
                int promote = (Integer) remoteExtension.get("promote");
                if (uid == SharedPrefs.getInstance().getLong("last_login", "uid", -1L)) {
                    // Same role rule as onCustomNotification, but this path also swaps the bottom
                    // panels so a demoted user loses the input bar and a promoted one gets it.
                    memberType = promote == 0 ? 2 : 1;
                    if (memberType == 2) {
                        showStudentPanel();
                        moreImage.setVisibility(View.GONE);
                    } else {
                        showInputPanel();
                        moreImage.setVisibility(View.VISIBLE);
                        showStudentPanelImage.setVisibility(View.GONE);
                    }
                    if (messageAdapter != null) {
                        messageAdapter.setMemberType(memberType);
                    }
                    if (rewardRankView != null) {
                        rewardRankView.setMemberType(memberType);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2003 && resultCode == RESULT_OK) {
            if (intent != null && intent.getStringArrayListExtra("selects") != null) {
                for (String path : intent.getStringArrayListExtra("selects")) {
                    // Paths whose file no longer exists are skipped; each other picked photo is
                    // sent as its own image message with the sender's role attached.
                    File file = new File(path);
                    if (file.exists()) {
                        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomImageMessage("" + roomId, file,
                                file.getName());
                        Map<String, Object> map = new HashMap<>();
                        map.put("userType", memberType);
                        message.setRemoteExtension(map);
                        try {
                            ((ImageAttachment) message.getAttachment()).setPath(file.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendChatMessage(message);
                    }
                }
            }
        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            if (intent != null) {
                // The selection is keyed by something this method ignores; only the GiftAlbum
                // values are read.
                HashMap<?, GiftAlbum> courses = (HashMap<?, GiftAlbum>) intent.getSerializableExtra("courses");
                int sendType = intent.getIntExtra("sendType", -1);
                JSONArray jsonArray = new JSONArray();
                for (GiftAlbum album : courses.values()) {
                    // For albums of type 0, selecting every course sends one album message and a
                    // partial selection sends one message per chosen course. Albums of any other
                    // type always go as a single album message.
                    if (album.type == 0) {
                        ArrayList<GiftAlbum.GiftCourse> selectCourses = album.getSelectCourses();
                        if (selectCourses != null && selectCourses.size() >= album.courses.length) {
                            sendGiftAlbumMessage(album, jsonArray, sendType);
                            continue;
                        }
                        if (selectCourses != null) {
                            for (GiftAlbum.GiftCourse course : selectCourses) {
                                sendGiftCourseMessage(course, jsonArray, sendType);
                            }
                        }
                        continue;
                    }
                    sendGiftAlbumMessage(album, jsonArray, sendType);
                }
            }
        } else if (requestCode == 2001 && resultCode == RESULT_OK) {
            if (intent != null && intent.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selects = intent.getStringArrayListExtra("selects");
                // An empty deck gets a new ClassSlides bound to this group with index 0, so the
                // insertion code below always has an object.
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupId;
                    classSlides.index = 0;
                }
                // The new array has room for the old slides plus the picks. For example, old
                // [A,B,C] with insertPosition 1 and picks X,Y copies A,B, puts X,Y in slots 2 and
                // 3, and moves C to slot 4, giving [A,B,X,Y,C].
                ClassSlides.Slide[] slides = new ClassSlides.Slide[(classSlides.slides == null ? 0
                        : classSlides.slides.length) + selects.size()];
                if (classSlides != null && classSlides.slides != null && insertPosition < classSlides.slides.length) {
                    for (int i = 0; i <= insertPosition; i++) {
                        slides[i] = classSlides.slides[i];
                    }
                }
                for (int i = 0; i < selects.size(); i++) {
                    ClassSlides.Slide slide = new ClassSlides.Slide();
                    slide.type = 1;
                    slide.content = selects.get(i);
                    // When the deck has no slides the picks start at slot 0; otherwise they start
                    // right after insertPosition, which is slot 0 when insertPosition is -1 after
                    // a reset.
                    slides[classSlides != null && classSlides.slides != null
                            && (classSlides.index != 0 || classSlides.slides.length > 0)
                            ? insertPosition + i + 1 : i] = slide;
                }
                // The tail copy shifts every old slide after insertPosition by the number of
                // picks.
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > insertPosition + 1) {
                    for (int i = insertPosition + 1; i < classSlides.slides.length; i++) {
                        slides[selects.size() + i] = classSlides.slides[i];
                    }
                }
                postSlides(slides);
            } else if (intent != null && intent.getStringExtra("text") != null) {
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupId;
                    classSlides.index = 0;
                }
                ClassSlides.Slide slide = new ClassSlides.Slide();
                slide.type = 2;
                slide.content = intent.getStringExtra("text");
                int count;
                if (classSlides == null) {
                    count = 1;
                } else {
                    if (classSlides.slides == null) {
                        count = 0;
                    } else {
                        count = classSlides.slides.length;
                    }
                    count++;
                }
                ClassSlides.Slide[] slides = new ClassSlides.Slide[count];
                if (classSlides != null && classSlides.slides != null && classSlides.index < classSlides.slides.length) {
                    for (int i = 0; i <= insertPosition; i++) {
                        slides[i] = classSlides.slides[i];
                    }
                }
                slides[classSlides != null && classSlides.slides != null
                        && (classSlides.index != 0 || classSlides.slides.length > 0) ? insertPosition + 1 : 0] = slide;
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > insertPosition + 1) {
                    for (int i = insertPosition + 1; i < classSlides.slides.length; i++) {
                        slides[i + 1] = classSlides.slides[i];
                    }
                }
                postSlides(slides);
            }
        } else if (requestCode == 2004 && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("delete", false)) {
            finish();
        }
    }

    private void registerObservers(boolean register) {
        // The same observer objects are passed with true to subscribe and false to unsubscribe, so
        // the SDK can match them for removal.
        NIMClient.getService(ChatRoomServiceObserver.class).observeMsgStatus(messageStatusObserver, register);
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(messagesObserver, register);
        NIMClient.getService(ChatRoomServiceObserver.class).observeOnlineStatus(onlineStatusObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, register);
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base class cancels its requests, paging restarts from the cursor only when at
        // least one page has been loaded.
        if (lastMessageTime >= 0L) {
            loadMessages(lastMessageTime, false);
        }
    }

    @Override
    public void retryLoading() {
        // Retries from the oldest loaded time, or from 0 when nothing has been paged yet.
        super.retryLoading();
        if (lastMessageTime >= 0L) {
            loadMessages(lastMessageTime, false);
        } else {
            loadMessages(0L, false);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Clears the new-message tip whenever the list asks for more history.
        newMessageCount = 0;
        updateNewMessageTip();
    }

    /**
     * Chooses the history source picked in onLiveAddressLoaded; firstLoad is only passed along by
     * the chat room path.
     */
    private void loadMessages(long timestamp, boolean firstLoad) {
        if (msgSourceType == 0) {
            pullHistoryMessages(timestamp, firstLoad);
        } else {
            loadServerMessages();
        }
    }

    /**
     * Fetches up to 100 server messages older than lastMessageTime and puts the visible ones in
     * front of the list. Pages that add nothing are followed by the next page at once; otherwise
     * the result goes to handler case 2001.
     */
    private void loadServerMessages() {
        isLoading = true;
        GetLiveMsgData getLiveMsgData = new GetLiveMsgData();
        getLiveMsgData.groupId = groupId;
        getLiveMsgData.count = 100;
        getLiveMsgData.timestamp = lastMessageTime;
        ApiService.getInstance().getLiveMessages(getLiveMsgData,
                new BaseRequest.BaseResponseListener<GetLiveMsgData.LiveMsgResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String msg,
                    BaseResponse<GetLiveMsgData.LiveMsgResponseData> response) {
                if (status == BaseResponse.RESPONSE_CODE_OK) {
                    JDXKMessage[] messageList = response.data.messageList;
                    int added;
                    boolean reachedStart;
                    if (messageList != null && messageList.length > 0) {
                        added = 0;
                        reachedStart = false;
                        // The loop stops one entry short of the end, so the page's last entry is
                        // not added here; its time becomes the cursor at the bottom.
                        for (int index = 0; index < messageList.length - 1; index++) {
                            JDXKMessage message = messageList[index];
                            // Students may not see messages older than 10 minutes (600000 ms)
                            // before the start time; the first such message ends paging.
                            if (message.getTime() < LiveChatActivity.this.liveAddress.startTime - 600000L
                                    && LiveChatActivity.this.memberType == 2) {
                                reachedStart = true;
                                break;
                            }
                            if (message.parseMsgBody()) {
                                // Each parsed entry goes to index 0, so the last entry handled
                                // ends up first in the list. Entries whose body fails to parse are
                                // skipped.
                                LiveChatActivity.this.messages.add(0, message);
                                // added counts rows that will appear in the current view: any
                                // parsed message when unfiltered, or only creator and assistant
                                // messages when filtered.
                                if (LiveChatActivity.this.teacherOnly
                                        && LiveChatActivity.this.memberRoles.get(message.getFromAccount()) != null
                                        && (LiveChatActivity.this.memberRoles.get(message.getFromAccount()).intValue() == 0
                                        || LiveChatActivity.this.memberRoles.get(message.getFromAccount()).intValue() == 1)) {
                                    LiveChatActivity.this.teacherMessages.add(0, message);
                                    added++;
                                } else if (!LiveChatActivity.this.teacherOnly) {
                                    added++;
                                }
                            }
                        }
                    } else {
                        reachedStart = true;
                        added = 0;
                        messageList = new JDXKMessage[0];
                    }
                    if (messageList.length > 0) {
                        LiveChatActivity.this.lastMessageTime = messageList[messageList.length - 1].getTime();
                    }
                    // A page that added nothing visible, for example one with only student
                    // messages while filtered, immediately loads the next older page so the user
                    // sees some change.
                    if (added <= 0 && messageList.length > 0) {
                        LiveChatActivity.this.loadMessages(LiveChatActivity.this.lastMessageTime, false);
                    } else {
                        Message message = LiveChatActivity.this.handler.obtainMessage();
                        message.what = 2001;
                        message.obj = reachedStart;
                        message.arg1 = added;
                        message.arg2 = messageList.length;
                        LiveChatActivity.this.handler.sendMessage(message);
                        LiveChatActivity.this.isLoading = false;
                    }
                } else {
                    LiveChatActivity.this.handler.sendEmptyMessage(2002);
                    LiveChatActivity.this.isLoading = false;
                }
            }
        });
    }

    /**
     * Pulls up to 100 chat room messages from the given time, adds the visible ones in front of
     * the list and keeps the screen anchored. Pages that add nothing are followed by another pull.
     */
    private void pullHistoryMessages(final long timestamp, final boolean firstLoad) {
        isLoading = true;
        // Spaces pulls at least one second apart: a call 300 ms after the last pull waits 700 ms,
        // and a negative delay becomes 0 below.
        long delay = lastPullTime + 1000L - System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveChatActivity.this.lastPullTime = System.currentTimeMillis();
                NIMClient.getService(ChatRoomService.class)
                        .pullMessageHistory(String.valueOf(LiveChatActivity.this.roomId), timestamp, 100)
                        .setCallback(new RequestCallback<List<ChatRoomMessage>>() {
                    @Override
                    public void onSuccess(List<ChatRoomMessage> list) {
                        boolean reachedStart = false;
                        // A short page means there is nothing older, so the loading header is
                        // removed and the list goes to the top.
                        if (list.size() < 100) {
                            LiveChatActivity.this.hideLoadingHeader(LiveChatActivity.this.listView);
                            LiveChatActivity.this.listView.setSelectionFromTop(0, 0);
                        }
                        int added = 0;
                        for (int index = 0; index < list.size(); index++) {
                            ChatRoomMessage message = list.get(index);
                            if (message.getTime() < LiveChatActivity.this.liveAddress.startTime - 600000L
                                    && LiveChatActivity.this.memberType == 2) {
                                LiveChatActivity.this.hideLoadingHeader(LiveChatActivity.this.listView);
                                LiveChatActivity.this.listView.setSelectionFromTop(0, 0);
                                reachedStart = true;
                                break;
                            }
                            boolean show;
                            // Visibility rules: notifications only when they add or remove a team
                            // manager, tips never, custom messages only for types 206, 208 or
                            // below 200 (a missing type hides them), and every other kind always.
                            if (message.getMsgType() == MsgTypeEnum.notification) {
                                NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
                                if (attachment != null) {
                                    NotificationType type = attachment.getType();
                                    show = type == NotificationType.AddTeamManager
                                            || type == NotificationType.RemoveTeamManager;
                                } else {
                                    show = false;
                                }
                            } else if (message.getMsgType() == MsgTypeEnum.tip) {
                                show = false;
                            } else if (message.getMsgType() == MsgTypeEnum.custom) {
                                show = false;
                                try {
                                    int type = (Integer) message.getRemoteExtension().get("type");
                                    show = type == 208 || type == 206 || type < 200;
                                } catch (Exception e) {
                                    // a custom message without a type is not shown
                                }
                            } else {
                                show = true;
                            }
                            // Anything not older than the current first message is already in the
                            // list from the live stream, so it is not added again.
                            if (LiveChatActivity.this.messages.size() > 0
                                    && message.getTime() >= LiveChatActivity.this.messages.get(0).getTime()) {
                                show = false;
                            }
                            if (show) {
                                // With the filter off every shown message counts; with it on only
                                // those also added to teacherMessages are counted below.
                                if (!LiveChatActivity.this.teacherOnly) {
                                    added++;
                                }
                                JDXKMessage jdxkMessage = new JDXKMessage();
                                jdxkMessage.initWithChatroomMessage(message);
                                LiveChatActivity.this.messages.add(0, jdxkMessage);
                                if (LiveChatActivity.this.teacherOnly
                                        && LiveChatActivity.this.memberRoles.get(message.getFromAccount()) != null
                                        && LiveChatActivity.this.memberRoles.get(message.getFromAccount()).intValue()
                                        <= 1) {
                                    LiveChatActivity.this.teacherMessages.add(0, jdxkMessage);
                                    added++;
                                }
                            }
                            // The cursor moves past every message, shown or not, so the next pull
                            // continues below hidden ones.
                            LiveChatActivity.this.lastMessageTime = message.getTime();
                        }
                        // A non-empty page with nothing visible that has not reached the student
                        // cutoff triggers the next pull at once.
                        if (list.size() > 0 && added <= 0 && !reachedStart) {
                            LiveChatActivity.this.loadMessages(LiveChatActivity.this.lastMessageTime, firstLoad);
                        } else {
                            if (LiveChatActivity.this.teacherOnly) {
                                LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.teacherMessages);
                            } else {
                                LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.messages);
                            }
                            LiveChatActivity.this.refreshList(false);
                            // Same anchoring as handler case 2001: keep the first previously shown
                            // row at the top, and repeat after 500 ms when no row follows it.
                            if (LiveChatActivity.this.messages.size() <= added + 1) {
                                LiveChatActivity.this.listView.setSelectionFromTop(
                                        LiveChatActivity.this.listView.getHeaderViewsCount() + added, 0);
                                final int position = added;
                                LiveChatActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LiveChatActivity.this.listView.setSelectionFromTop(position
                                                + LiveChatActivity.this.listView.getHeaderViewsCount(), 0);
                                        LiveChatActivity.this.isLoading = false;
                                    }
                                }, 500L);
                            } else {
                                int offset = TimeUtils.isWithinFiveMinutes(
                                        LiveChatActivity.this.messages.get(added).getTime(),
                                        LiveChatActivity.this.messages.get(added + 1).getTime())
                                        ? (int) LiveChatActivity.this.getResources()
                                        .getDimension(R.dimen.size_45dip) : 0;
                                LiveChatActivity.this.listView.setSelectionFromTop(
                                        LiveChatActivity.this.listView.getHeaderViewsCount() + added, offset);
                                LiveChatActivity.this.isLoading = false;
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        LiveChatActivity.this.isLoading = false;
                        LiveChatActivity.this.onLoadFailed();
                    }

                    @Override
                    public void onException(Throwable e) {
                        e.printStackTrace();
                        LiveChatActivity.this.isLoading = false;
                        LiveChatActivity.this.onLoadFailed();
                    }
                });
            }
        }, delay >= 0L ? delay : 0L);
    }

    /**
     * Returns whether the message was handed to the SDK. Students are refused during a whole-room
     * mute and any individually muted user is refused, each with a toast.
     */
    private boolean sendChatMessage(ChatRoomMessage message) {
        boolean sent;
        if (liveAddress != null && liveAddress.isMute == 1 && memberType == 2) {
            ToastHelper.showToast(this, "直播课已开启禁言，只有老师和助教可发言");
            sent = false;
        } else if (isMuted) {
            ToastHelper.showToast(this, "你已被禁言");
            sent = false;
        } else {
            NIMClient.getService(ChatRoomService.class).sendMessage(message, false)
                    .setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void result) {}

                @Override
                public void onFailed(int code) {
                    LogUtils.error("SendMessage", "send msg failed" + code);
                }

                @Override
                public void onException(Throwable e) {
                    LogUtils.error("SendMessage", "send msg exception");
                    e.printStackTrace();
                }
            });
            // The message is shown before the server answers; its later status and attachment
            // arrive through messageStatusObserver and updateMessageStatus, which match it by
            // uuid.
            appendLocalMessage(message);
            sent = true;
        }
        return sent;
    }

    private void requestLiveAddress() {
        GetLiveAddressData getLiveAddressData = new GetLiveAddressData();
        getLiveAddressData.groupId = groupId;
        addRequest(ApiService.getInstance().getLiveAddress(getLiveAddressData,
                new BaseRequest.BaseResponseListener<GetLiveAddressData.LiveAddressResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String msg,
                    BaseResponse<GetLiveAddressData.LiveAddressResponse> response) {
                if (status == BaseResponse.RESPONSE_CODE_OK) {
                    // roomId must be set before onLiveAddressLoaded runs, since room entry,
                    // history pulls and isCurrentRoomMessage all depend on it.
                    LiveChatActivity.this.roomId = response.data.roomid;
                    LiveChatActivity.this.liveAddress = response.data;
                    LiveChatActivity.this.handler.sendEmptyMessage(1001);
                } else {
                    Message message = LiveChatActivity.this.handler.obtainMessage();
                    // The server text is preferred; an empty or missing text falls back to a fixed
                    // message.
                    message.obj = msg == null || msg.length() <= 0 ? "获取直播地址失败" : msg;
                    message.what = 1002;
                    LiveChatActivity.this.handler.sendMessage(message);
                }
            }
        }));
    }

    private void requestRewardRanking() {
        // Later calls reuse the first request object: cancel any run in progress, then send it
        // again with the same group id.
        if (rewardRankingRequest != null) {
            rewardRankingRequest.cancelRequest();
            rewardRankingRequest.retry();
        } else {
            GetLiveRewardRankingData getLiveRewardRankingData = new GetLiveRewardRankingData();
            getLiveRewardRankingData.groupId = groupId;
            rewardRankingRequest = ApiService.getInstance().getLiveRewardRanking(getLiveRewardRankingData,
                    new BaseRequest.BaseResponseListener<GetLiveRewardRankingData.LiveRewardRankingResponse>() {
                @Override
                public void onResponse(BaseRequestData requestData, int status, String msg,
                        BaseResponse<GetLiveRewardRankingData.LiveRewardRankingResponse> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        // The ranking is replaced, not merged; the timestamp kept here is the
                        // cut-off used for live rewards in handleControlMessage.
                        LiveChatActivity.this.rankings.clear();
                        LiveChatActivity.this.rankingTimestamp = response.data.timestemp;
                        LiveChatActivity.this.totalReward = response.data.totalReward;
                        for (LiveRewardRanking ranking : response.data.ranking) {
                            LiveChatActivity.this.rankings.add(ranking);
                        }
                        LiveChatActivity.this.handler.sendEmptyMessage(1008);
                    }
                }
            });
            addRequest(rewardRankingRequest);
        }
    }

    /**
     * Builds a custom message with no attachment; everything the receiver needs is in the remote
     * extension. sendType 0 gives type 101 with the gift id, any other value gives type 103
     * without it.
     */
    private void sendGiftAlbumMessage(GiftAlbum giftAlbum, JSONArray jsonArray, int sendType) {
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomCustomMessage("" + roomId, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", sendType == 0 ? 101 : 103);
        map.put("id", giftAlbum.id);
        map.put("cover", giftAlbum.cover);
        map.put("name", giftAlbum.name);
        map.put("count", jsonArray.length());
        if (sendType == 0) {
            map.put("giftID", giftAlbum.getGift().id);
        }
        map.put("userType", memberType);
        message.setRemoteExtension(map);
        sendChatMessage(message);
    }

    /**
     * Per-course form of sendGiftAlbumMessage: sendType 0 gives type 102 with the gift id, any
     * other value gives type 104.
     */
    private void sendGiftCourseMessage(GiftAlbum.GiftCourse giftCourse, JSONArray jsonArray, int sendType) {
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomCustomMessage("" + roomId, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", sendType == 0 ? 102 : 104);
        map.put("id", giftCourse.id);
        map.put("cover", giftCourse.cover);
        map.put("name", giftCourse.name);
        map.put("count", jsonArray.length());
        if (sendType == 0) {
            map.put("giftID", giftCourse.getGift().id);
        }
        map.put("userType", memberType);
        message.setRemoteExtension(map);
        sendChatMessage(message);
    }

    private void sendTextMessage() {
        String text = inputEdit.getText().toString();
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage("" + roomId, text);
        HashMap<String, Object> map = new HashMap<>();
        map.put("userType", memberType);
        message.setRemoteExtension(map);
        // The input is cleared only when the message was sent, so text blocked by a mute stays in
        // the box.
        if (sendChatMessage(message)) {
            inputEdit.setText("");
        }
    }

    @Override
    public void onRecordFileReady(File file, long duration) {
        super.onRecordFileReady(file, duration);
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomAudioMessage("" + roomId, file, duration);
        Map<String, Object> map = new HashMap<>();
        map.put("userType", memberType);
        if ((memberType == 0 || memberType == 1) && blackboard.getSlideId() > 0L) {
            try {
                if (blackboard.getSlideId() > 0L) {
                    Map<String, String> audio = new HashMap<>();
                    audio.put("slideId", String.valueOf(blackboard.getSlideId()));
                    map.put("audio", audio);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        message.setRemoteExtension(map);
        try {
            ((AudioAttachment) message.getAttachment()).setPath(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendChatMessage(message);
        // During a session with status 1, a teacher's recording also goes to saveRecordMedia with
        // the duration in whole seconds; for example, 12500 ms gives 12.
        if (liveAddress.status == 1 && (memberType == 1 || memberType == 0)) {
            saveRecordMedia(file.getPath(), duration / 1000L, roomId, blackboard.getSlideId());
        }
    }

    /**
     * Copies the SDK's status and attachment onto every local message with the same uuid, scanning
     * from the end because fresh sends are appended last; the list is redrawn for each match.
     */
    private void updateMessageStatus(IMMessage message) {
        if (isCurrentRoomMessage(message)) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                IMMessage localMessage = messages.get(i).getMessage();
                if (localMessage != null && TextUtils.equals(message.getUuid(), localMessage.getUuid())) {
                    messages.get(i).setStatus(message.getStatus());
                    messages.get(i).setAttachment(message.getAttachment());
                    refreshList(false);
                }
            }
        }
    }

    /**
     * Wraps a message this user sent, appends it to messages and, under the filter, to
     * teacherMessages if this account has role 0 or 1; then scrolls to the end.
     */
    private void appendLocalMessage(ChatRoomMessage message) {
        JDXKMessage jdxkMessage = new JDXKMessage();
        jdxkMessage.initWithChatroomMessage(message);
        messages.add(jdxkMessage);
        if (teacherOnly) {
            if (teacherMessages != null && memberRoles.get(message.getFromAccount()) != null
                    && memberRoles.get(message.getFromAccount()).intValue() <= 1) {
                teacherMessages.add(jdxkMessage);
            }
            messageAdapter.setMessages(teacherMessages);
        } else {
            messageAdapter.setMessages(messages);
        }
        refreshList(true);
    }

    /**
     * Redraws the list. With scrollToEnd, it waits 400 ms and then posts to the list itself so the
     * jump runs after layout, clearing the new-message tip at the same moment.
     */
    private void refreshList(boolean scrollToEnd) {
        messageAdapter.notifyDataSetChanged();
        if (scrollToEnd) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LiveChatActivity.this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.newMessageCount = 0;
                            LiveChatActivity.this.updateNewMessageTip();
                            LiveChatActivity.this.listView.setSelectionFromTop(
                                    LiveChatActivity.this.listView.getAdapter().getCount()
                                    + LiveChatActivity.this.listView.getHeaderViewsCount() - 1, 0);
                        }
                    });
                }
            }, 400L);
        }
    }

    @Override
    public void onMessageSelected(JDXKMessage message) {
        if (memberType != 0 && memberType != 1) {
            try {
                Map<String, Object> remoteExtension = message.getRemoteExtension();
                if (remoteExtension.get("audio") != null) {
                    String slideId = (String) ((Map<?, ?>) remoteExtension.get("audio")).get("slideId");
                    int slidePosition = classSlides.getSlidePosition(slideId);
                    if (slidePosition >= 0) {
                        blackboard.setIndex(slidePosition);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once per address reply on the main thread. It works out this user's role, fills
     * memberRoles, starts the countdown, then sets up chat room mode or server mode depending on
     * pullMsgFromServer.
     */
    private void onLiveAddressLoaded() {
        requestRewardRanking();
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        // The creator gets role 0, an account listed in assistant gets 1, and everyone else stays
        // a student (2).
        if (liveAddress.creator == uid) {
            memberType = 0;
        } else {
            memberType = 2;
            if (liveAddress.assistant != null && liveAddress.assistant.length > 0) {
                for (String assistant : liveAddress.assistant) {
                    if (String.valueOf(uid).equals(assistant)) {
                        memberType = 1;
                        break;
                    }
                }
            }
        }
        if (memberType == 2) {
            showStudentPanel();
            moreImage.setVisibility(View.GONE);
        } else {
            showInputPanel();
            moreImage.setVisibility(View.VISIBLE);
            showStudentPanelImage.setVisibility(View.GONE);
        }
        rewardRankView.setMemberType(memberType);
        // memberRoles is keyed by account string, with assistants as 1 and the creator as 0; the
        // adapter gets the same map so it can label senders.
        if (liveAddress.assistant != null) {
            for (int i = 0; i < liveAddress.assistant.length; i++) {
                memberRoles.put(liveAddress.assistant[i], 1);
            }
        }
        memberRoles.put("" + liveAddress.creator, 0);
        if (messageAdapter != null) {
            messageAdapter.setMemberType(memberType);
            messageAdapter.setMemberRoles(memberRoles);
        }
        // countdownTask is a single TimerTask object, which can be scheduled only once; the try
        // keeps a second schedule attempt from ending this method.
        countdownTimer = new Timer(true);
        updateCountdown();
        try {
            countdownTimer.schedule(countdownTask, 1000L, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (liveAddress.pullMsgFromServer == 0) {
            msgSourceType = 0;
            // Only creator and assistant start the room-info loop, whose broadcasts update the
            // online count in the title.
            if (memberType == 0 || memberType == 1) {
                fetchRoomInfo();
            }
            // The nickname comes from the SDK user record, then the saved name, then the saved
            // phone, with the saved e-mail as the final fallback.
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(String.valueOf(uid));
            String nick;
            if (userInfo == null) {
                nick = SharedPrefs.getInstance().getString("last_login", "name", "");
                if (nick == null || nick.length() < 1) {
                    String email = SharedPrefs.getInstance().getString("last_login", "e_mail", "");
                    nick = SharedPrefs.getInstance().getString("last_login", "phone", email);
                }
            } else {
                nick = userInfo.getName();
            }
            String avatar = SharedPrefs.getInstance().getString("last_login", "avatar", "");
            EnterChatRoomData enterChatRoomData = new EnterChatRoomData("" + roomId);
            enterChatRoomData.setNick(nick);
            enterChatRoomData.setAvatar(avatar);
            enterChatRoom(enterChatRoomData);
            if (liveAddress.isMute == 1) {
                gagAllSwitch.setOpened(true);
            }
            List<String> accounts = new ArrayList<>();
            accounts.add("" + userId);
            // Reads this user's own member record so an individual mute set before entry is known;
            // an empty or failed result counts as not muted.
            NIMClient.getService(ChatRoomService.class).fetchRoomMembersByIds("" + roomId, accounts)
                    .setCallback(new RequestCallbackWrapper<List<ChatRoomMember>>() {
                @Override
                public void onResult(int code, List<ChatRoomMember> result, Throwable exception) {
                    if (result != null && result.size() > 0 && result.get(0) != null) {
                        ChatRoomMember member = result.get(0);
                        LiveChatActivity.this.isMuted = member.isMuted();
                    } else {
                        LiveChatActivity.this.isMuted = false;
                    }
                }
            });
        } else {
            // Server mode needs no room entry: students first choose how much history to load in
            // the dialog, while teachers load at once and have the bottom bar hidden.
            msgSourceType = 1;
            if (classSlides != null) {
                blackboard.setIndex(classSlides.index);
            }
            if (memberType == 2) {
                showLoadMessagesDialog();
                showInputPanelImage.setVisibility(View.GONE);
            } else {
                loadMessages(0L, true);
                bottomLayout.setVisibility(View.GONE);
            }
            enteredRoom = true;
            netBrokenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Enters the chat room and, on failure or exception, retries the same data every 2 seconds
     * until the screen is finishing, with the broken-network bar shown meanwhile.
     */
    private synchronized void enterChatRoom(final EnterChatRoomData enterChatRoomData) {
        NIMClient.getService(ChatRoomService.class).enterChatRoom(enterChatRoomData)
                .setCallback(new RequestCallback<EnterChatRoomResultData>() {
            @Override
            public void onSuccess(EnterChatRoomResultData result) {
                // After entry, students choose a history mode in the dialog; teachers load the
                // newest page and jump to the current slide.
                if (LiveChatActivity.this.memberType == 2) {
                    LiveChatActivity.this.showLoadMessagesDialog();
                } else {
                    LiveChatActivity.this.loadMessages(0L, true);
                    if (LiveChatActivity.this.classSlides != null) {
                        LiveChatActivity.this.blackboard.setIndex(LiveChatActivity.this.classSlides.index);
                    }
                }
                LiveChatActivity.this.enteredRoom = true;
                LiveChatActivity.this.netBrokenLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(int code) {
                LiveChatActivity.this.netBrokenLayout.setVisibility(View.VISIBLE);
                LiveChatActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!LiveChatActivity.this.isFinishing()) {
                            LiveChatActivity.this.enterChatRoom(enterChatRoomData);
                        }
                    }
                }, 2000L);
            }

            @Override
            public void onException(Throwable e) {
                e.printStackTrace();
                LiveChatActivity.this.netBrokenLayout.setVisibility(View.VISIBLE);
                LiveChatActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!LiveChatActivity.this.isFinishing()) {
                            LiveChatActivity.this.enterChatRoom(enterChatRoomData);
                        }
                    }
                }, 2000L);
            }
        });
    }

    /**
     * Draws the deck. Creator and assistant always show the deck's own index, while a student's
     * slide is set by pendingSlideAction or else kept on the same slide. With no slides, students
     * see a preparing screen and teachers an add screen.
     */
    private void refreshBlackboard() {
        if (classSlides != null && classSlides.slides != null && classSlides.slides.length > 0) {
            blackboard.showScreen();
            // The id is read before setPageDatas replaces the pages, so the student can stay on
            // the same slide after the deck changes.
            long slideId = blackboard.getSlideId();
            blackboard.setPageDatas(classSlides.slides);
            if (memberType != 0 && memberType != 1) {
                if (pendingSlideAction == 2) {
                    blackboard.setIndex(0);
                    pendingSlideAction = 0;
                } else if (pendingSlideAction == 1) {
                    pendingSlideAction = 0;
                    blackboard.setIndex(classSlides.index);
                } else {
                    int index = blackboard.getIndex();
                    int target;
                    // Finds where the student's slide moved in the new deck; if it is gone, a
                    // toast is shown and the old index is kept.
                    if (slideId > 0L) {
                        boolean found = false;
                        target = index;
                        for (int i = 0; i < classSlides.slides.length; i++) {
                            ClassSlides.Slide slide = classSlides.slides[i];
                            if (slide != null && slide.id == slideId) {
                                target = i;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ToastHelper.showToast(this, "当前幻灯片已被老师删除");
                        }
                    } else {
                        target = index;
                    }
                    blackboard.setIndex(target);
                }
            } else {
                blackboard.setIndex(classSlides.index);
            }
        } else if (memberType == 2) {
            blackboard.showPreparing();
        } else {
            blackboard.showAdd();
        }
    }

    /**
     * Runs every second from the timer and when the blackboard is shown or hidden. Reminders
     * appear only while the server clock is before the start and the blackboard is visible.
     */
    private synchronized void updateCountdown() {
        if (liveAddress != null && liveAddress.currentSystemTime < liveAddress.startTime
                && blackboard.getVisibility() == View.VISIBLE) {
            long remaining = liveAddress.startTime - liveAddress.currentSystemTime;
            if (memberType != 0 && memberType != 1) {
                // A student more than 10 minutes early (over 600000 ms) is told when entry opens,
                // the timer stops, and the screen closes after 500 ms.
                if (remaining > 600000L) {
                    countdownTimer.cancel();
                    if (!isFinishing()) {
                        Toast.makeText(this, "直播开始前10分钟可进入直播课", Toast.LENGTH_SHORT).show();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.finish();
                        }
                    }, 500L);
                } else {
                    // Within the last 10 minutes a student sees the start time as hours and
                    // minutes, coloured with the selected colour, instead of a running countdown.
                    String startTime = new SimpleDateFormat("HH:mm").format(Long.valueOf(liveAddress.startTime));
                    teacherRemindText.setVisibility(View.GONE);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append("直播将于");
                    int length = builder.length();
                    builder.append(startTime);
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.selected)),
                            length, builder.length(), 33);
                    builder.append("准时开始，请稍后...");
                    remindLayout.setVisibility(View.VISIBLE);
                    startRemindText.setText(builder);
                    startRemindText.setVisibility(View.VISIBLE);
                }
            } else if (remaining <= 0L) {
                remindLayout.setVisibility(View.GONE);
                startRemindText.setVisibility(View.GONE);
                teacherRemindText.setVisibility(View.GONE);
            } else {
                // Creator and assistant see a running countdown from CalendarUtils.formatDuration
                // between the server clock and the start time.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("距离直播开始: ");
                int length = builder.length();
                builder.append(CalendarUtils.formatDuration(liveAddress.currentSystemTime, liveAddress.startTime));
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.selected)),
                        length, builder.length(), 33);
                remindLayout.setVisibility(View.VISIBLE);
                startRemindText.setVisibility(View.VISIBLE);
                startRemindText.setText(builder);
                teacherRemindText.setVisibility(View.VISIBLE);
            }
        } else {
            remindLayout.setVisibility(View.GONE);
            startRemindText.setVisibility(View.GONE);
            teacherRemindText.setVisibility(View.GONE);
            // Once the server clock reaches the start time the timer is no longer needed and is
            // cancelled.
            if (liveAddress != null && liveAddress.currentSystemTime >= liveAddress.startTime && countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
    }

    /**
     * Fetches the deck and posts case 1007 to redraw. Later calls resend the same request object
     * with retry instead of building a new one.
     */
    private void requestClassSlides() {
        if (slidesRequest != null) {
            slidesRequest.retry();
        } else {
            slidesData = new GetGroupClassSlidesData();
            slidesData.groupId = groupId;
            slidesRequest = ApiService.getInstance().getClassSlides(slidesData,
                    new BaseRequest.BaseResponseListener<ClassSlides>() {
                @Override
                public void onResponse(BaseRequestData requestData, int status, String msg,
                        BaseResponse<ClassSlides> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        LiveChatActivity.this.classSlides = response.data;
                        // A reply with no data becomes an empty ClassSlides, so refreshBlackboard
                        // shows the preparing or add screen.
                        if (LiveChatActivity.this.classSlides == null) {
                            LiveChatActivity.this.classSlides = new ClassSlides();
                        }
                        LiveChatActivity.this.classSlides.updateSlides();
                        // An index past the end is clamped to the last slide: index 5 on a 3-slide
                        // deck becomes 2.
                        if (LiveChatActivity.this.classSlides.slides != null
                                && LiveChatActivity.this.classSlides.index >= LiveChatActivity.this.classSlides.slides.length) {
                            LiveChatActivity.this.classSlides.index = LiveChatActivity.this.classSlides.slides.length - 1;
                        }
                        LiveChatActivity.this.handler.sendEmptyMessage(1007);
                    }
                }
            });
            addRequest(slidesRequest);
        }
    }

    /**
     * Uploads a whole new deck. Any upload still in progress is cancelled so only the latest edit
     * counts, and the reply replaces classSlides and redraws through cases 1005 or 1006.
     */
    private void postSlides(ClassSlides.Slide[] slides) {
        if (postSlidesRequest != null) {
            postSlidesRequest.cancelRequest();
        }
        showLoading("正在同步");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId", groupId);
            // A negative index becomes 0 when slides are given, and an empty array sets the index
            // to -1.
            if (classSlides.index < 0 && slides != null && slides.length >= 0) {
                classSlides.index = 0;
            } else if (slides == null || slides.length <= 0) {
                classSlides.index = -1;
            }
            // An index at or beyond the array length is sent as 0.
            jsonObject.put("index", classSlides.index >= slides.length ? 0 : classSlides.index);
            JSONArray jsonArray = new JSONArray();
            for (ClassSlides.Slide slide : slides) {
                // Empty array slots are left out of the JSON, so the server receives only real
                // slides.
                if (slide != null) {
                    JSONObject slideObject = new JSONObject();
                    slideObject.put("content", slide.content);
                    slideObject.put("id", slide.id);
                    slideObject.put("name", slide.name);
                    slideObject.put("type", slide.type);
                    jsonArray.put(slideObject);
                }
            }
            jsonObject.put("slides", jsonArray);
        } catch (Exception e) {
            // the request is sent with whatever was written so far
        }
        // The first call builds the request; later calls put the new JSON into the same data
        // object and resend it with doGetMore.
        if (postSlidesRequest == null) {
            postSlidesData = new PostChangeGroupSlideData();
            postSlidesData.jsonObject = jsonObject;
            postSlidesRequest = ApiService.getInstance().postClassSlides(postSlidesData,
                    new BaseRequest.BaseResponseListener<ClassSlides>() {
                @Override
                public void onResponse(BaseRequestData requestData, int status, String msg,
                        BaseResponse<ClassSlides> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                        LiveChatActivity.this.classSlides = response.data;
                        LiveChatActivity.this.classSlides.updateSlides();
                        if (LiveChatActivity.this.classSlides.slides != null
                                && LiveChatActivity.this.classSlides.index >= LiveChatActivity.this.classSlides.slides.length) {
                            LiveChatActivity.this.classSlides.index = LiveChatActivity.this.classSlides.slides.length - 1;
                        }
                        LiveChatActivity.this.handler.sendEmptyMessage(1005);
                    } else {
                        LiveChatActivity.this.handler.sendEmptyMessage(1006);
                    }
                }
            });
        } else {
            postSlidesData.jsonObject = jsonObject;
            postSlidesRequest.doGetMore(postSlidesData);
        }
    }

    /**
     * loadingDialog is inherited; it is closed by handler cases 1005 and 1006 once the upload
     * answers.
     */
    public void showLoading(String text) {
        loadingDialog.setMessage(text);
        loadingDialog.show(Gravity.CENTER);
    }

    private void showInputPanel() {
        inputPanel.setVisibility(View.VISIBLE);
        studentPanel.setVisibility(View.GONE);
    }

    private void showStudentPanel() {
        inputPanel.setVisibility(View.GONE);
        studentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the teacher tools panel and turns the plus icon 225 degrees. The tool buttons become
     * clickable only when the panel is in place, and the non-animated path clears isAnimating
     * after 300 ms.
     */
    private void showTeacherTools(boolean animate) {
        if (animate && teacherToolsLayout.getVisibility() != View.VISIBLE) {
            isAnimating = true;
            teacherToolsLayout.setVisibility(View.VISIBLE);
            // Both the input bar and the tools panel start one full height lower and slide up
            // together, so the bar rides on top of the panel.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(300L);
            bottomLayout.startAnimation(translateAnimation);
            teacherToolsLayout.startAnimation(translateAnimation);
            int[] location = new int[2];
            moreImage.getLocationOnScreen(location);
            Animation rotateAnimation = new RotateAnimation(0.0f, 225.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300L);
            rotateAnimation.setFillAfter(true);
            moreImage.startAnimation(rotateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    LiveChatActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.isAnimating = false;
                        }
                    }, 300L);
                    LiveChatActivity.this.isAnimating = false;
                    LiveChatActivity.this.teacherToolsLayout.setVisibility(View.VISIBLE);
                    LiveChatActivity.this.sendCourseLayout.setClickable(true);
                    LiveChatActivity.this.gagAllSwitch.setTouchable(true);
                    LiveChatActivity.this.gagAllLayout.setClickable(true);
                    LiveChatActivity.this.inboxLayout.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        } else if (teacherToolsLayout.getVisibility() != View.VISIBLE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LiveChatActivity.this.isAnimating = false;
                }
            }, 300L);
            teacherToolsLayout.clearAnimation();
            teacherToolsLayout.setVisibility(View.VISIBLE);
            gagAllSwitch.setTouchable(true);
            sendCourseLayout.setClickable(true);
            gagAllLayout.setClickable(true);
            inboxLayout.setClickable(true);
            Animation rotateAnimation = new RotateAnimation(0.0f, 225.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300L);
            rotateAnimation.setFillAfter(true);
            moreImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Closes the tools panel unless an opening is still running. The input bar moves by 90 percent
     * of the panel height while the panel moves its full height, and the panel is set GONE after
     * 300 ms.
     */
    private void hideTeacherTools(boolean animate) {
        if (!isAnimating) {
            synchronized (this) {
                if (animate && teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                            teacherToolsLayout.getHeight() * 0.9f);
                    translateAnimation.setDuration(270L);
                    translateAnimation.setStartOffset(10L);
                    bottomLayout.startAnimation(translateAnimation);
                    TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                            teacherToolsLayout.getHeight());
                    translateAnimation2.setDuration(300L);
                    translateAnimation2.setFillAfter(true);
                    translateAnimation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The panel keeps its final offset through setFillAfter, so its
                            // buttons are disabled here to stop taps on a panel that is out of
                            // sight.
                            LiveChatActivity.this.gagAllSwitch.setTouchable(false);
                            LiveChatActivity.this.sendCourseLayout.setClickable(false);
                            LiveChatActivity.this.gagAllLayout.setClickable(false);
                            LiveChatActivity.this.inboxLayout.setClickable(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.teacherToolsLayout.setVisibility(View.GONE);
                        }
                    }, 300L);
                    teacherToolsLayout.startAnimation(translateAnimation2);
                    Animation rotateAnimation = new RotateAnimation(45.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300L);
                    rotateAnimation.setFillAfter(true);
                    moreImage.startAnimation(rotateAnimation);
                } else if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    teacherToolsLayout.setVisibility(View.GONE);
                    Animation rotateAnimation = new RotateAnimation(45.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300L);
                    rotateAnimation.setFillAfter(true);
                    moreImage.startAnimation(rotateAnimation);
                }
            }
        }
    }

    private void hideBlackboard() {
        // The blackboard has its own title bar, so the normal title is shown while the blackboard
        // is hidden; updateCountdown then hides the reminders, which need the blackboard visible.
        blackboard.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        updateCountdown();
    }

    private void showBlackboard() {
        // The first visible row is restored after the blackboard reappears, so the list does not
        // jump.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        blackboard.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        updateCountdown();
        listView.setSelection(firstVisiblePosition);
    }

    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        // The cursor is moved to the end of the text only on the first show, not on every call.
        if (!isKeyboardShown) {
            editText.setSelection(editText.getText().length());
            isKeyboardShown = true;
        }
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(editText, 0);
    }

    private void hideKeyboard() {
        isKeyboardShown = false;
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void showEmotionPicker() {
        emotionPicker.setVisibility(View.VISIBLE);
        emojiImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_change_to_text_btn));
    }

    private void hideEmotionPicker() {
        emotionPicker.setVisibility(View.GONE);
        emojiImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_emoj_btn));
    }

    private void switchToTextInput() {
        inputEdit.setVisibility(View.VISIBLE);
        pressRecordText.setVisibility(View.GONE);
        changeToRecordImage.setVisibility(View.VISIBLE);
        changeToTextImage.setVisibility(View.GONE);
    }

    private void switchToVoiceInput() {
        inputEdit.setVisibility(View.GONE);
        pressRecordText.setVisibility(View.VISIBLE);
        changeToRecordImage.setVisibility(View.GONE);
        changeToTextImage.setVisibility(View.VISIBLE);
        hideEmotionPicker();
        hideTeacherTools(true);
        hideKeyboard();
    }

    /**
     * Asks the server to mute (1) or unmute (0) the whole room. The switch was already moved by
     * the user, so only a failure needs handling, through case 1004.
     */
    private void setMuteAll(final int mute) {
        LiveMuteAllData liveMuteAllData = new LiveMuteAllData();
        liveMuteAllData.mute = mute;
        liveMuteAllData.groupId = groupId;
        addRequest(ApiService.getInstance().muteAllLive(liveMuteAllData,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String msg,
                    BaseResponse<BaseResponseData> response) {
                Message message = LiveChatActivity.this.handler.obtainMessage();
                if (status == BaseResponse.RESPONSE_CODE_OK) {
                    message.what = 1003;
                    message.arg1 = mute != 0 ? 0 : 1;
                } else {
                    message.what = 1004;
                    message.arg1 = mute != 0 ? 0 : 1;
                    message.obj = msg == null || msg.length() <= 0 ? "设置禁言失败" : msg;
                }
                LiveChatActivity.this.handler.sendMessage(message);
            }
        }));
    }

    /**
     * Finds and sets up the views. The blackboard is sized to the screen width at a 4:3 ratio, for
     * example 1080 px wide gives 810 px high.
     */
    private void initViews() {
        initRecordViews();
        titleText = (TextView) findViewById(R.id.title_text);
        messagePopupHelper = new MessageLongClickPanel(this);
        blackboard = (PPTBlackBoard) findViewById(R.id.blackboard);
        blackboard.setBackgroundColor(Color.BLACK);
        int width = CommonUtils.getScreenSizeFromApp()[0];
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width * 3 / 4);
        blackboard.setLayoutParams(layoutParams);
        remindLayout = (LinearLayout) findViewById(R.id.layout_remind);
        startRemindText = (TextView) findViewById(R.id.text_live_start_remind);
        teacherRemindText = (TextView) findViewById(R.id.text_live_teacher_remind);
        netBrokenLayout = (LinearLayout) findViewById(R.id.layout_net_broken);
        inputPanel = (LinearLayout) findViewById(R.id.layout_input_panel);
        studentPanel = (FrameLayout) findViewById(R.id.layout_student_panel);
        inputPanel.setVisibility(View.VISIBLE);
        showInputPanelImage = (ImageView) findViewById(R.id.image_show_input_panel);
        showStudentPanelImage = (ImageView) findViewById(R.id.image_show_student_panel);
        filterMsgText = (TextView) findViewById(R.id.text_bt_filter_msg);
        rewardButtonLayout = (FrameLayout) findViewById(R.id.layout_bt_reward);
        changeToTextImage = (ImageView) findViewById(R.id.change_to_text);
        changeToRecordImage = (ImageView) findViewById(R.id.change_to_record);
        emojiImage = (ImageView) findViewById(R.id.emoj_image);
        photoImage = (ImageView) findViewById(R.id.photo_image);
        moreImage = (ImageView) findViewById(R.id.more_image);
        pressRecordText = (TextView) findViewById(R.id.press_record_text);
        sendText = (TextView) findViewById(R.id.send_text);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        teacherToolsLayout = (LinearLayout) findViewById(R.id.layout_teacher_tools);
        bottomLayout = (FrameLayout) findViewById(R.id.layout_bottom);
        emotionPicker = (EmotionPickerView) findViewById(R.id.emoji_picker);
        emotionPicker.bind(new MessageListener() {
            @Override
            public void onMessage(String emotion) {
                Editable text = LiveChatActivity.this.inputEdit.getText();
                // The picker's delete entry is passed to the edit text as a key event rather than
                // inserted as text.
                if (emotion.equals("/DEL")) {
                    LiveChatActivity.this.inputEdit.dispatchKeyEvent(new KeyEvent(0, 67));
                } else {
                    int selectionStart = LiveChatActivity.this.inputEdit.getSelectionStart();
                    int selectionEnd = LiveChatActivity.this.inputEdit.getSelectionEnd();
                    // With no cursor the start is negative, so it is raised to 0 and the emoji
                    // replaces the current selection or is inserted at the cursor.
                    if (selectionStart < 0) {
                        selectionStart = 0;
                    }
                    text.replace(selectionStart, selectionStart >= 0 ? selectionEnd : 0, emotion);
                }
            }
        });
        gagAllSwitch = (SwitchView) findViewById(R.id.switch_gag_all);
        gagAllSwitch.setCloseColor(Color.parseColor("#6b6b6b"));
        gagStatusText = (TextView) findViewById(R.id.text_gag_status);
        sendCourseLayout = (FrameLayout) findViewById(R.id.layout_send_course);
        inboxLayout = (FrameLayout) findViewById(R.id.layout_inbox);
        gagAllLayout = (FrameLayout) findViewById(R.id.layout_gag_all);
        rewardView = (RewardView) findViewById(R.id.rewardview);
        rewardRankView = (LiveRewardRankView) findViewById(R.id.reward_rank_view);
        newMsgText = (TextView) findViewById(R.id.text_newmsg);
        pageLoadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
        recordingView = (AudioRecoderView) findViewById(R.id.recording_view);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        listView = (ListView) findViewById(R.id.listview);
        setupLoadingHeader(listView);
        // Must run before initData calls setAdapter, since the header and footer are added here;
        // every selection in this class adds getHeaderViewsCount for them.
        addListPadding();
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
    }

    private void addListPadding() {
        // One-pixel spacer rows at both ends of the list; they shift each data row's list position
        // by one.
        View footer = new View(this);
        View header = new View(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
        footer.setLayoutParams(layoutParams);
        header.setLayoutParams(layoutParams);
        listView.addHeaderView(header);
        listView.addFooterView(footer);
    }

    /**
     * One round of the online-count loop: broadcast the room's online count, then poll again in 3
     * seconds, or in 30 seconds after a failure. The 10-second timeout task restarts the loop if
     * no callback arrives.
     */
    private void fetchRoomInfo() {
        roomInfoFetched = false;
        handler.postDelayed(fetchTimeoutTask, 10000L);
        NIMClient.getService(ChatRoomService.class).fetchRoomInfo(String.valueOf(roomId))
                .setCallback(new RequestCallback<ChatRoomInfo>() {
            @Override
            public void onSuccess(ChatRoomInfo info) {
                LiveChatActivity.this.handler.removeCallbacks(LiveChatActivity.this.fetchTimeoutTask);
                LiveChatActivity.this.roomInfoFetched = true;
                if (info != null) {
                    int onlineUserCount = info.getOnlineUserCount();
                    Intent intent = new Intent();
                    intent.setAction("com.welrovex.jdxk.update.online.count");
                    intent.putExtra("count", onlineUserCount);
                    LiveChatActivity.this.sendBroadcast(intent);
                }
                LiveChatActivity.this.handler.postDelayed(LiveChatActivity.this.fetchInfoTask, 3000L);
            }

            @Override
            public void onFailed(int code) {
                LiveChatActivity.this.handler.removeCallbacks(LiveChatActivity.this.fetchTimeoutTask);
                LiveChatActivity.this.roomInfoFetched = true;
                LiveChatActivity.this.handler.postDelayed(LiveChatActivity.this.fetchInfoTask, 30000L);
            }

            @Override
            public void onException(Throwable e) {
                LiveChatActivity.this.handler.removeCallbacks(LiveChatActivity.this.fetchTimeoutTask);
                LiveChatActivity.this.roomInfoFetched = true;
                LiveChatActivity.this.handler.postDelayed(LiveChatActivity.this.fetchInfoTask, 30000L);
            }
        });
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JDXKMessage message;
                if (LiveChatActivity.this.teacherOnly) {
                    // The item id is used as the index into whichever list is on screen;
                    // out-of-range ids, such as those of the padding rows, are ignored.
                    if (id < 0L || id >= LiveChatActivity.this.teacherMessages.size()) {
                        return;
                    }
                    message = LiveChatActivity.this.teacherMessages.get((int) id);
                } else {
                    if (id < 0L || id >= LiveChatActivity.this.messages.size()) {
                        return;
                    }
                    message = LiveChatActivity.this.messages.get((int) id);
                }
                if (message.getMsgType() == MsgTypeEnum.custom) {
                    Map<String, Object> remoteExtension = message.getRemoteExtension();
                    int type = (Integer) remoteExtension.get("type");
                    // Custom items link elsewhere: 102 and 104 open a course, 101 and 103 an
                    // album, 106 a group, 107 a trial package, and 108 a web page from
                    // webShareUrl. Other types do nothing.
                    if (type == 101 || type == 103 || type == 104 || type == 102 || type == 106
                            || type == 107 || type == 108) {
                        int linkType = (Integer) remoteExtension.get("type");
                        if (linkType != 104 && linkType != 102) {
                            if (linkType != 103 && linkType != 101) {
                                if (linkType == 106) {
                                    long targetId;
                                    try {
                                        // The id may arrive as a Long or as an Integer; the
                                        // Integer path is tried when the Long cast fails. Only
                                        // positive ids open a screen.
                                        targetId = (Long) remoteExtension.get("id");
                                    } catch (Exception e) {
                                        targetId = ((Integer) remoteExtension.get("id")).intValue();
                                    }
                                    if (targetId > 0L) {
                                        Intent intent = new Intent(LiveChatActivity.this, GroupActivity.class);
                                        intent.putExtra("groupId", targetId);
                                        LiveChatActivity.this.startActivity(intent);
                                    }
                                } else if (linkType == 107) {
                                    long targetId;
                                    try {
                                        targetId = (Long) remoteExtension.get("id");
                                    } catch (Exception e) {
                                        targetId = ((Integer) remoteExtension.get("id")).intValue();
                                    }
                                    if (targetId > 0L) {
                                        Intent intent = new Intent(LiveChatActivity.this,
                                                TryStudyEntrenceActivity.class);
                                        intent.putExtra("packageId", targetId);
                                        LiveChatActivity.this.startActivity(intent);
                                    }
                                } else if (linkType == 108) {
                                    String url;
                                    try {
                                        url = (String) remoteExtension.get("webShareUrl");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        url = "";
                                    }
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent intent = new Intent(LiveChatActivity.this, WebActivity.class);
                                        intent.putExtra("url", url);
                                        LiveChatActivity.this.startActivity(intent);
                                    }
                                }
                            } else {
                                long targetId;
                                try {
                                    targetId = (Long) remoteExtension.get("id");
                                } catch (Exception e) {
                                    targetId = ((Integer) remoteExtension.get("id")).intValue();
                                }
                                if (targetId > 0L) {
                                    Intent intent = new Intent(LiveChatActivity.this, AlbumActivity.class);
                                    intent.putExtra("albumId", targetId);
                                    LiveChatActivity.this.startActivity(intent);
                                }
                            }
                        } else {
                            long targetId;
                            try {
                                targetId = (Long) remoteExtension.get("id");
                            } catch (Exception e) {
                                targetId = ((Integer) remoteExtension.get("id")).intValue();
                            }
                            if (targetId > 0L) {
                                Intent intent = new Intent(LiveChatActivity.this, CourseActivity.class);
                                intent.putExtra("courseId", targetId);
                                LiveChatActivity.this.startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A touch on the list closes one panel at a time, in the order tools, emoji
                // picker, keyboard. Returning false lets the list still scroll.
                if (LiveChatActivity.this.teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideTeacherTools(true);
                } else if (LiveChatActivity.this.emotionPicker.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideEmotionPicker();
                } else if (LiveChatActivity.this.isKeyboardShown) {
                    LiveChatActivity.this.hideKeyboard();
                }
                return false;
            }
        });
        ImageView titleRight = (ImageView) findViewById(R.id.title_right);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_title_right_icon));
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.finish();
            }
        });
        newMsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.listView.setSelectionFromTop(LiveChatActivity.this.listView.getAdapter().getCount()
                        + LiveChatActivity.this.listView.getHeaderViewsCount() - 1, 0);
            }
        });
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the window and the root view grows when the soft keyboard
                // takes space. The first non-zero value is kept as the baseline, and more than 100
                // px above it counts as the keyboard being open.
                int heightDiff = LiveChatActivity.this.rootView.getRootView().getHeight()
                        - LiveChatActivity.this.rootView.getHeight();
                if (heightDiff != 0 && LiveChatActivity.this.baseHeightDiff == 0) {
                    LiveChatActivity.this.baseHeightDiff = heightDiff;
                }
                // a larger difference than at start means the soft keyboard is open
                if (heightDiff - LiveChatActivity.this.baseHeightDiff > 100) {
                    if (!LiveChatActivity.this.isKeyboardShown) {
                        LiveChatActivity.this.isKeyboardShown = true;
                        // When the keyboard opens with the last row on screen, the list stays at
                        // the bottom. The blackboard, emoji picker and tools are hidden to leave
                        // room for typing.
                        if (LiveChatActivity.this.listView.getLastVisiblePosition()
                                + LiveChatActivity.this.listView.getHeaderViewsCount()
                                >= LiveChatActivity.this.messageAdapter.getCount() - 1) {
                            LiveChatActivity.this.listView.setSelectionFromTop(
                                    LiveChatActivity.this.listView.getAdapter().getCount()
                                    + LiveChatActivity.this.listView.getHeaderViewsCount() - 1, 0);
                        }
                        LiveChatActivity.this.hideEmotionPicker();
                        if (LiveChatActivity.this.blackboard.getVisibility() == View.VISIBLE) {
                            LiveChatActivity.this.hideBlackboard();
                        }
                        LiveChatActivity.this.hideTeacherTools(false);
                    }
                } else {
                    // Once the keyboard is gone the blackboard comes back, which also restarts the
                    // countdown display.
                    if (LiveChatActivity.this.blackboard.getVisibility() != View.VISIBLE) {
                        LiveChatActivity.this.showBlackboard();
                    }
                    LiveChatActivity.this.isKeyboardShown = false;
                }
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            private int start;
            private int count;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The changed range is saved so afterTextChanged can turn just the new text into
                // emoji spans.
                this.start = start;
                this.count = count;
                LiveChatActivity.this.moreImage.clearAnimation();
                // Non-empty text shows the send button in place of the photo and more buttons;
                // empty text brings them back, with more shown only to creator and assistant.
                if (LiveChatActivity.this.inputEdit.getText() != null
                        && LiveChatActivity.this.inputEdit.getText().length() > 0) {
                    LiveChatActivity.this.sendText.setVisibility(View.VISIBLE);
                    LiveChatActivity.this.photoImage.setVisibility(View.GONE);
                    LiveChatActivity.this.moreImage.setVisibility(View.GONE);
                } else {
                    LiveChatActivity.this.sendText.setVisibility(View.GONE);
                    LiveChatActivity.this.photoImage.setVisibility(View.VISIBLE);
                    if (LiveChatActivity.this.memberType == 2) {
                        LiveChatActivity.this.moreImage.setVisibility(View.GONE);
                    } else {
                        LiveChatActivity.this.moreImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                HtmlUtils.insertEmojiSpans(LiveChatActivity.this, editable, start, count);
            }
        });
        emojiImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the picker open, the button switches back to the keyboard. Otherwise the
                // keyboard is hidden first and the picker appears 200 ms later, after the keyboard
                // has had time to close.
                if (LiveChatActivity.this.emotionPicker.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideEmotionPicker();
                    LiveChatActivity.this.showKeyboard(LiveChatActivity.this.inputEdit);
                } else {
                    LiveChatActivity.this.hideTeacherTools(true);
                    LiveChatActivity.this.hideKeyboard();
                    LiveChatActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LiveChatActivity.this.showEmotionPicker();
                        }
                    }, 200L);
                }
                LiveChatActivity.this.switchToTextInput();
            }
        });
        showInputPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.showInputPanel();
            }
        });
        showStudentPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.showStudentPanel();
                LiveChatActivity.this.hideTeacherTools(true);
                LiveChatActivity.this.hideKeyboard();
            }
        });
        filterMsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the filter off shows the full list, which already holds every message,
                // and scrolls to the end.
                if (LiveChatActivity.this.teacherOnly) {
                    MobclickAgent.onEvent(LiveChatActivity.this, "Live_teacher_only");
                    LiveChatActivity.this.teacherOnly = false;
                    LiveChatActivity.this.filterMsgText.setText("只看老师消息");
                    LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.messages);
                    LiveChatActivity.this.refreshList(true);
                } else {
                    LiveChatActivity.this.showTeacherMessagesOnly();
                }
            }
        });
        rewardButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(LiveChatActivity.this, "Live_donate");
                Intent intent = new Intent(LiveChatActivity.this, RewardPayActivity.class);
                intent.putExtra("id", LiveChatActivity.this.groupId);
                intent.putExtra("rewardType", 6);
                LiveChatActivity.this.startActivity(intent);
                LiveChatActivity.this.overridePendingTransition(R.anim.push_up_in, R.anim.anim_no_anim);
            }
        });
        changeToRecordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.switchToVoiceInput();
            }
        });
        changeToTextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.switchToTextInput();
                LiveChatActivity.this.showKeyboard(LiveChatActivity.this.inputEdit);
            }
        });
        blackboard.setmOnPptTitleClickListener(new PPTBlackBoard.OnPptTitleClickListener() {
            @Override
            public void onTitleLeftClick() {
                LiveChatActivity.this.finish();
            }

            @Override
            public void onTitleRightClick() {
                // The group id is passed under "roomId" and the chat room id under "tid"; a
                // deletion reported back closes this screen through request code 2004.
                Intent intent = new Intent(LiveChatActivity.this, LiveMessageActivity.class);
                intent.putExtra("roomId", LiveChatActivity.this.groupId);
                intent.putExtra("tid", LiveChatActivity.this.roomId);
                intent.putExtra("memberType", LiveChatActivity.this.memberType);
                LiveChatActivity.this.startActivityForResult(intent, 2004);
            }
        });
        blackboard.setOnBlackboardChangeListener(new ControlListener() {
            @Override
            public void onReset() {
                // A reset inserts the picked images at the front of the deck, because
                // insertPosition -1 places them from slot 0.
                LiveChatActivity.this.insertPosition = -1;
                PhotoPickerActivity.launch(LiveChatActivity.this, true, true, 9, 1, true, 2001, 0);
            }

            @Override
            public void onSelect(final int index) {
                // For creator and assistant, a change of slide is synced only if the blackboard is
                // still on that slide 500 ms later, so fast swiping uploads just the final
                // position.
                if (LiveChatActivity.this.memberType != 2 && LiveChatActivity.this.classSlides.index != index) {
                    if (LiveChatActivity.this.postSlidesRequest != null) {
                        LiveChatActivity.this.postSlidesRequest.cancelRequest();
                    }
                    // only sync once the teacher stays on the slide
                    LiveChatActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (index == LiveChatActivity.this.blackboard.getIndex()) {
                                LiveChatActivity.this.classSlides.index = index;
                                LiveChatActivity.this.postSlides(LiveChatActivity.this.classSlides.slides);
                            }
                        }
                    }, 500L);
                }
            }

            @Override
            public void onRemove(int position) {
                if (LiveChatActivity.this.teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideTeacherTools(true);
                } else if (LiveChatActivity.this.emotionPicker.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideEmotionPicker();
                } else if (LiveChatActivity.this.isKeyboardShown) {
                    LiveChatActivity.this.hideKeyboard();
                } else if (LiveChatActivity.this.memberType == 2) {
                    Intent intent = new Intent(LiveChatActivity.this, BigPptActivity.class);
                    intent.putExtra("slides", LiveChatActivity.this.classSlides.slides);
                    intent.putExtra("position", position);
                    LiveChatActivity.this.startActivity(intent);
                } else {
                    LiveChatActivity.this.showSlideMenu(position);
                }
            }
        });
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LiveChatActivity.this.teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    LiveChatActivity.this.hideTeacherTools(true);
                } else {
                    LiveChatActivity.this.hideEmotionPicker();
                    // With the keyboard open, isAnimating is set so hides are ignored while the
                    // keyboard closes; the panel then opens without animation after 300 ms, and
                    // showTeacherTools clears the flag.
                    if (LiveChatActivity.this.isKeyboardShown) {
                        LiveChatActivity.this.isAnimating = true;
                        LiveChatActivity.this.hideKeyboard();
                        LiveChatActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LiveChatActivity.this.showTeacherTools(false);
                            }
                        }, 300L);
                    } else {
                        LiveChatActivity.this.hideKeyboard();
                        LiveChatActivity.this.showTeacherTools(true);
                    }
                }
            }
        });
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.hideEmotionPicker();
                LiveChatActivity.this.hideTeacherTools(true);
                LiveChatActivity.this.hideKeyboard();
                PhotoPickerActivity.launch(LiveChatActivity.this, false, true, 9, 1, false, 2003, 0);
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveChatActivity.this.sendTextMessage();
            }
        });
        gagAllSwitch.setOnStateChangedListener(new SwitchView.StateChangedListener() {
            // The switch and its label change at once; setMuteAll moves the switch back only if
            // the server refuses.
            @Override
            public void toggleToOn(View view) {
                LiveChatActivity.this.gagAllSwitch.setOpened(true);
                LiveChatActivity.this.gagStatusText.setText("开");
                LiveChatActivity.this.setMuteAll(1);
            }

            @Override
            public void toggleToOff(View view) {
                LiveChatActivity.this.gagAllSwitch.setOpened(false);
                LiveChatActivity.this.gagStatusText.setText("关");
                LiveChatActivity.this.setMuteAll(0);
            }
        });
        sendCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(LiveChatActivity.this, "Live_teacher_gift");
                Intent intent = new Intent(LiveChatActivity.this, SelectAlbumActivity.class);
                intent.putExtra("groupId", LiveChatActivity.this.groupId);
                intent.putExtra("groupType", 1);
                LiveChatActivity.this.startActivityForResult(intent, 2002);
                LiveChatActivity.this.hideTeacherTools(true);
            }
        });
        inboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(LiveChatActivity.this, "Live_teacher_class_remind");
                Intent intent = new Intent(LiveChatActivity.this, LiveInboxActivity.class);
                intent.putExtra("groupId", LiveChatActivity.this.groupId);
                LiveChatActivity.this.startActivity(intent);
                LiveChatActivity.this.hideTeacherTools(true);
            }
        });
    }

    /**
     * Gives a student three history choices in server or chat room mode. Cancel loads only the
     * newest page and follows the teacher's slide, jump loads everything back to the start, and
     * close stops a running jump with what it has so far.
     */
    private void showLoadMessagesDialog() {
        if (!isFinishing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.popup_live_load_messages, null);
            loadMessagesDialog = new AlertDialog.Builder(this).create();
            loadMessagesDialog.setCancelable(false);
            loadMessagesDialog.setCanceledOnTouchOutside(false);
            loadMessagesDialog.show();
            view.findViewById(R.id.text_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveChatActivity.this.loadMessagesDialog.dismiss();
                    LiveChatActivity.this.loadMessages(0L, true);
                    // If the deck has not arrived yet, pendingSlideAction 1 makes
                    // refreshBlackboard show the teacher's index once it does.
                    if (LiveChatActivity.this.classSlides == null) {
                        LiveChatActivity.this.pendingSlideAction = 1;
                    } else {
                        LiveChatActivity.this.blackboard.setIndex(LiveChatActivity.this.classSlides.index);
                    }
                }
            });
            view.findViewById(R.id.text_jump).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveChatActivity.this.loadLayout.setVisibility(View.GONE);
                    LiveChatActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    LiveChatActivity.this.loadCountText.setText("正在加载消息");
                    // The jump choice creates the HistoryLoader that the close button stops.
                    LiveChatActivity.this.historyLoader = new HistoryLoader(0L);
                    LiveChatActivity.this.historyLoader.requestHistory();
                }
            });
            view.findViewById(R.id.text_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveChatActivity.this.loadMessagesDialog.dismiss();
                    LiveChatActivity.this.historyLoader.finishLoad();
                }
            });
            loadLayout = (LinearLayout) view.findViewById(R.id.layout_load);
            loadingLayout = (LinearLayout) view.findViewById(R.id.layout_loading);
            loadCountText = (TextView) view.findViewById(R.id.text_load_count);
            loadMessagesDialog.setContentView(view);
            Window window = loadMessagesDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The dialog width is set from a dimension resource after it is shown.
            attributes.width = (int) getResources().getDimension(R.dimen.dialog_width);
            window.setAttributes(attributes);
        }
    }

    /**
     * Opens the teacher's slide menu for one slide: full-screen view, delete, insert after the
     * current slide, or insert at the end. A touch above the first option closes the menu.
     */
    private void showSlideMenu(final int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_chat_ppt_page_window, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final TextView bigText = (TextView) view.findViewById(R.id.big);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int[] location = new int[2];
                    bigText.getLocationInWindow(location);
                    if (event.getY() < location[1]) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        bigText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiveChatActivity.this, BigPptActivity.class);
                intent.putExtra("slides", LiveChatActivity.this.classSlides.slides);
                intent.putExtra("position", position);
                LiveChatActivity.this.startActivity(intent);
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete builds the deck without that slide and uploads it. If the index now
                // points past the end it moves back one: with 3 slides at index 2, deleting slide
                // 0 leaves 2 slides and index 1.
                if (position < LiveChatActivity.this.classSlides.slides.length && position >= 0) {
                    ClassSlides.Slide[] slides = new ClassSlides.Slide[LiveChatActivity.this.classSlides.slides.length - 1];
                    int next = 0;
                    for (int i = 0; i < LiveChatActivity.this.classSlides.slides.length; i++) {
                        if (i != position) {
                            slides[next] = LiveChatActivity.this.classSlides.slides[i];
                            next++;
                        }
                    }
                    if (LiveChatActivity.this.classSlides.index >= slides.length) {
                        LiveChatActivity.this.classSlides.index--;
                    }
                    LiveChatActivity.this.postSlides(slides);
                    popupWindow.dismiss();
                }
            }
        });
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pictures chosen here go in after the teacher's current slide, through request
                // code 2001 and insertPosition.
                PhotoPickerActivity.launch(LiveChatActivity.this, true, true, 9, 1, true, 2001, 0);
                popupWindow.dismiss();
                if (LiveChatActivity.this.classSlides != null) {
                    LiveChatActivity.this.insertPosition = LiveChatActivity.this.classSlides.index;
                }
            }
        });
        view.findViewById(R.id.finish).setVisibility(View.GONE);
        view.findViewById(R.id.add_last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerActivity.launch(LiveChatActivity.this, true, true, 9, 1, true, 2001, 0);
                popupWindow.dismiss();
                if (LiveChatActivity.this.classSlides != null) {
                    // Pictures chosen here go in after the last slide.
                    LiveChatActivity.this.insertPosition = LiveChatActivity.this.classSlides.slides.length - 1;
                }
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, 80, 0, 0);
    }

    private void initData() {
        // userId is an inherited field; it must be set before messages arrive, since mute targets
        // and the scroll rule compare against it.
        userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        groupId = getIntent().getLongExtra("roomId", -1L);
        messages = new ArrayList<>();
        rankings = new ArrayList<>();
        moreImage.setVisibility(View.VISIBLE);
        // The adapter is given the same messages list object, and taps on a message open the
        // long-press panel.
        messageAdapter = new ChatMessageAdapter(this, messages, new ChatMessageClickListener() {
            @Override
            public void onMessageClick(JDXKMessage message, View view) {
                LiveChatActivity.this.messagePopupHelper.showForJdxkMessage(LiveChatActivity.this.rootView,
                        LiveChatActivity.this.listView, view, message);
            }
        }, this);
        messageAdapter.setGroupId(groupId);
        messageAdapter.setMemberType(memberType);
        listView.setAdapter(messageAdapter);
        rewardAdapter = new RewardAdapter();
        rewardView.setRewardBaseAdapter(rewardAdapter);
        // The address and the deck are requested together. refreshBlackboard runs after whichever
        // reply comes second, so the slides appear whatever the order.
        requestLiveAddress();
        requestClassSlides();
    }

    @Override
    public void onBackPressed() {
        if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
            hideTeacherTools(true);
        } else if (emotionPicker.getVisibility() == View.VISIBLE) {
            hideEmotionPicker();
        } else {
            finish();
        }
    }

    /**
     * Loads all history back to the start for a student, in pages of 100 spaced one second apart.
     * Messages collect in loadedMessages and are put in front of the list in one step; stopped
     * turns late callbacks into no-ops after finishLoad.
     */
    private class HistoryLoader {
        private BaseRequest request;
        private GetLiveMsgData requestData;
        private boolean stopped = false;
        private int loadedCount = 0;
        private long timestamp;
        private ArrayList<JDXKMessage> loadedMessages;

        public HistoryLoader(long timestamp) {
            this.timestamp = timestamp;
            loadedMessages = new ArrayList<>();
            loadedCount = 0;
        }

        /**
         * Stops the loader and shows whatever was collected so far, then scrolls to the end. The
         * blackboard follows the teacher's slide, or waits for the deck with pendingSlideAction 1.
         */
        public void finishLoad() {
            stopped = true;
            LiveChatActivity.this.isLoading = false;
            LiveChatActivity.this.messages.addAll(0, loadedMessages);
            LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.messages);
            LiveChatActivity.this.refreshList(true);
            if (LiveChatActivity.this.classSlides != null && LiveChatActivity.this.classSlides.slides != null
                    && LiveChatActivity.this.classSlides.slides.length > 0) {
                LiveChatActivity.this.blackboard.setIndex(LiveChatActivity.this.classSlides.index);
            } else if (LiveChatActivity.this.classSlides == null && LiveChatActivity.this.memberType == 2) {
                LiveChatActivity.this.pendingSlideAction = 1;
            }
        }

        /**
         * Runs one page from the chat room or from the server, depending on the mode chosen in
         * onLiveAddressLoaded.
         */
        public void requestHistory() {
            LiveChatActivity.this.isLoading = true;
            if (LiveChatActivity.this.msgSourceType == 0) {
                NIMClient.getService(ChatRoomService.class)
                        .pullMessageHistory(String.valueOf(LiveChatActivity.this.roomId), timestamp, 100)
                        .setCallback(new RequestCallback<List<ChatRoomMessage>>() {
                    @Override
                    public void onSuccess(List<ChatRoomMessage> list) {
                        if (!HistoryLoader.this.stopped) {
                            boolean reachedEnd;
                            if (list.size() > 0) {
                                // The cursor is the time of the first message in the returned
                                // page.
                                LiveChatActivity.this.lastMessageTime = list.get(0).getTime();
                                reachedEnd = false;
                            } else {
                                reachedEnd = true;
                            }
                            for (ChatRoomMessage message : list) {
                                // A message not older than the current first message is already
                                // present from the live stream, so it is skipped.
                                if ((LiveChatActivity.this.messages.size() <= 0 || message.getTime()
                                        >= LiveChatActivity.this.messages.get(0).getTime())
                                        && LiveChatActivity.this.messages.size() > 0) {
                                    continue;
                                }
                                // A student reaches the end at the first message more than 10
                                // minutes before the start time.
                                if (message.getTime() < LiveChatActivity.this.liveAddress.startTime - 600000L
                                        && LiveChatActivity.this.memberType == 2) {
                                    reachedEnd = true;
                                    break;
                                }
                                // Notifications and tips are dropped. Custom messages are kept for
                                // types 206, 208 or below 200, but only types below 200 count
                                // toward the loaded total; a missing type is caught and skipped.
                                if (message.getMsgType() != MsgTypeEnum.notification
                                        && message.getMsgType() != MsgTypeEnum.tip) {
                                    if (message.getMsgType() == MsgTypeEnum.custom) {
                                        try {
                                            int type = (Integer) message.getRemoteExtension().get("type");
                                            if (type != 206 && type != 208 && type >= 200) {
                                                continue;
                                            }
                                            JDXKMessage jdxkMessage = new JDXKMessage();
                                            jdxkMessage.initWithChatroomMessage(message);
                                            HistoryLoader.this.loadedMessages.add(0, jdxkMessage);
                                            if (type < 200) {
                                                HistoryLoader.this.loadedCount++;
                                            }
                                            continue;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                    }
                                    JDXKMessage jdxkMessage = new JDXKMessage();
                                    jdxkMessage.initWithChatroomMessage(message);
                                    HistoryLoader.this.loadedMessages.add(0, jdxkMessage);
                                    HistoryLoader.this.loadedCount++;
                                }
                            }
                            if (HistoryLoader.this.loadedCount > 0) {
                                LiveChatActivity.this.loadCountText.setText("已加载" + HistoryLoader.this.loadedCount
                                        + "条消息");
                            }
                            // The next page starts at the time of the last message in this page,
                            // one second later.
                            if (!reachedEnd) {
                                HistoryLoader.this.timestamp = list.get(list.size() - 1).getTime();
                                LiveChatActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        HistoryLoader.this.requestHistory();
                                    }
                                }, 1000L);
                                return;
                            }
                            // At the end a student starts on the first slide; if the deck is not
                            // loaded yet, pendingSlideAction 2 applies it later.
                            if (LiveChatActivity.this.classSlides == null && LiveChatActivity.this.memberType == 2) {
                                LiveChatActivity.this.pendingSlideAction = 2;
                            } else if (LiveChatActivity.this.memberType == 2) {
                                LiveChatActivity.this.blackboard.setIndex(0);
                            }
                            LiveChatActivity.this.isLoading = false;
                            LiveChatActivity.this.hideLoadingHeader(LiveChatActivity.this.listView);
                            LiveChatActivity.this.messages.addAll(0, HistoryLoader.this.loadedMessages);
                            LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.messages);
                            LiveChatActivity.this.messageAdapter.notifyDataSetChanged();
                            LiveChatActivity.this.listView.setSelectionFromTop(0, 0);
                            LiveChatActivity.this.loadMessagesDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        LiveChatActivity.this.isLoading = false;
                        LiveChatActivity.this.loadMessagesDialog.dismiss();
                        ToastHelper.showToast(LiveChatActivity.this, "加载消息失败");
                    }

                    @Override
                    public void onException(Throwable e) {
                        LiveChatActivity.this.isLoading = false;
                        LiveChatActivity.this.loadMessagesDialog.dismiss();
                        ToastHelper.showToast(LiveChatActivity.this, "加载消息失败");
                    }
                });
            } else {
                requestHistoryPage(timestamp);
            }
        }

        /**
         * Server form of a history page. Later pages reuse the request object, putting the new
         * cursor into the same data and resending it with doGetMore.
         */
        private void requestHistoryPage(long timestamp) {
            if (request != null && requestData != null) {
                requestData.timestamp = timestamp;
                request.doGetMore(requestData);
            } else {
                requestData = new GetLiveMsgData();
                requestData.groupId = LiveChatActivity.this.groupId;
                requestData.count = 100;
                requestData.timestamp = timestamp;
                request = ApiService.getInstance().getLiveMessages(requestData,
                        new BaseRequest.BaseResponseListener<GetLiveMsgData.LiveMsgResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int status, String msg,
                            BaseResponse<GetLiveMsgData.LiveMsgResponseData> response) {
                        if (status == BaseResponse.RESPONSE_CODE_OK) {
                            if (!HistoryLoader.this.stopped) {
                                JDXKMessage[] messageList = response.data.messageList;
                                boolean reachedEnd;
                                if (messageList != null && messageList.length > 0) {
                                    LiveChatActivity.this.lastMessageTime = messageList[messageList.length - 1].getTime();
                                    reachedEnd = false;
                                } else {
                                    reachedEnd = true;
                                    messageList = new JDXKMessage[0];
                                }
                                // As in loadServerMessages, the last entry is not added; its time
                                // is the cursor for the next page.
                                for (int i = 0; i < messageList.length - 1; i++) {
                                    JDXKMessage message = messageList[i];
                                    if (message.parseMsgBody()) {
                                        HistoryLoader.this.loadedMessages.add(0, message);
                                        HistoryLoader.this.loadedCount++;
                                    }
                                    // The student cutoff is checked only for messages older than
                                    // the current first message, or when the list is empty.
                                    if ((LiveChatActivity.this.messages.size() > 0 && message.getTime()
                                            < LiveChatActivity.this.messages.get(0).getTime()
                                            || LiveChatActivity.this.messages.size() <= 0)
                                            && message.getTime() < LiveChatActivity.this.liveAddress.startTime - 600000L
                                            && LiveChatActivity.this.memberType == 2) {
                                        reachedEnd = true;
                                        break;
                                    }
                                }
                                if (HistoryLoader.this.loadedCount > 0) {
                                    // Label and list updates are posted to the handler so they run
                                    // on the main thread.
                                    LiveChatActivity.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LiveChatActivity.this.loadCountText.setText("已加载"
                                                    + HistoryLoader.this.loadedCount + "条消息");
                                        }
                                    });
                                }
                                if (!reachedEnd) {
                                    HistoryLoader.this.timestamp = messageList[messageList.length - 1].getTime();
                                    LiveChatActivity.this.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            HistoryLoader.this.requestHistory();
                                        }
                                    }, 1000L);
                                    return;
                                }
                                LiveChatActivity.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LiveChatActivity.this.classSlides == null
                                                && LiveChatActivity.this.memberType == 2) {
                                            LiveChatActivity.this.pendingSlideAction = 2;
                                        } else if (LiveChatActivity.this.memberType == 2) {
                                            LiveChatActivity.this.blackboard.setIndex(0);
                                        }
                                        LiveChatActivity.this.isLoading = false;
                                        LiveChatActivity.this.hideLoadingHeader(LiveChatActivity.this.listView);
                                        LiveChatActivity.this.messages.addAll(0, HistoryLoader.this.loadedMessages);
                                        LiveChatActivity.this.messageAdapter.setMessages(LiveChatActivity.this.messages);
                                        LiveChatActivity.this.messageAdapter.notifyDataSetChanged();
                                        LiveChatActivity.this.listView.setSelectionFromTop(0, 0);
                                        LiveChatActivity.this.loadMessagesDialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            LiveChatActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LiveChatActivity.this.isLoading = false;
                                    LiveChatActivity.this.loadMessagesDialog.dismiss();
                                    ToastHelper.showToast(LiveChatActivity.this, "加载消息失败");
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the online-count broadcast from fetchRoomInfo and writes the count into both the
     * normal title and the blackboard's title, since only one of them is visible at a time.
     */
    private class OnlineCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.welrovex.jdxk.update.online.count".equals(intent.getAction())) {
                long count = intent.getIntExtra("count", 0);
                LiveChatActivity.this.titleText.setText("在线：" + count + "人");
                if (LiveChatActivity.this.blackboard != null) {
                    LiveChatActivity.this.blackboard.setTitle("在线：" + count + "人");
                }
            }
        }
    }
}
