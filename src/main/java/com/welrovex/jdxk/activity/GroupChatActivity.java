/*
 * Runs one team chat session on the NIM instant-messaging SDK, mixing ordinary messages with class
 * tools: a slide blackboard, a punch clock, a mute-all switch and gift sending. onCreate builds
 * the views, wires the listeners and reads the intent, then registers SDK observers. Those
 * observers feed incoming messages, status changes, custom notifications and login state into the
 * shared messages list, teacherMessages and groupStatus. Most UI decisions read groupStatus, which
 * arrives asynchronously from loadGroupStatus, so many paths do nothing until it is set. Outgoing
 * text, voice, image and gift messages all pass through sendMessage3, and slide edits go to the
 * server whole through syncSlides, whose reply replaces the local slides.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.Service.JdxkService;
import com.welrovex.jdxk.Service.RecordUploadConnection;
import com.welrovex.jdxk.activity.user.BaseActivity;
import com.welrovex.jdxk.adapter.GroupMessageAdapter;
import com.welrovex.jdxk.db.RecordUploader;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupStatus;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.fragment.AddSlideTypeDialogFragment;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.listener.ChatCallback;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetGroupClassSlidesData;
import com.welrovex.jdxk.net.data.GetGroupStatusData;
import com.welrovex.jdxk.net.data.GroupClassData;
import com.welrovex.jdxk.net.data.GroupGagAllData;
import com.welrovex.jdxk.net.data.PostChangeGroupSlideData;
import com.welrovex.jdxk.net.data.QueryGroupPresentData;
import com.welrovex.jdxk.util.CourseConverter;
import com.welrovex.jdxk.util.FileUtil;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.AudioRecoderView;
import com.welrovex.jdxk.widget.ClockView;
import com.welrovex.jdxk.widget.EmotionPickerView;
import com.welrovex.jdxk.widget.PPTBlackBoard;
import com.welrovex.jdxk.widget.SwitchView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群聊
 */
public class GroupChatActivity extends BaseActivity implements ChatCallback, IAudioRecordCallback{
    /**
     * Page size for history queries: the first load and each pull-to-refresh ask the SDK for at
     * most this many messages older than the anchor.
     */
    private static final int MAX_MESSAGE_COUNT = 20;
    /**
     * Set at the end of onCreate and cleared in onDestroy so the static sendWithUserType can reach
     * the live screen; while it is null that method returns false.
     */
    private static GroupChatActivity sInstance;

    ListView listView;
    FrameLayout rootView;
    private FrameLayout layoutContent;
    FrameLayout layoutLoading;
    LinearLayout layoutNetBroken;
    GroupMessageAdapter adapter;
    ArrayList<IMMessage> messages;
    private LinearLayout layoutBottom;
    private TextView titleText;
    private ImageView changeToTextIcon, changeToRecordIcon;
    private ImageView emojiImage;
    ImageView photoImage;
    ImageView moreImage;
    TextView pressRecordText;
    TextView sendText;
    SwitchView switchGagAll;
    EditText inputEdit;
    PPTBlackBoard blackBoard;
    ClockView clockView;
    FrameLayout startCourseLayout;
    private ImageView startCourseIcon;
    private TextView startCourseText;
    FrameLayout gagAllLayout;
    FrameLayout sendCourseLayout;
    TextView filterMsgText;
    private RecordCountDownTimer recordTimer;
    AudioRecoderView recordingView;
    AudioRecorder audioRecorder;
    EmotionPickerView emotionPicker;
    /**
     * isRecording gates the 102 refresh loop, the list touch handler and onTouchEvent.
     * inputFocused tracks whether the soft keyboard is treated as open. teacherOnly switches the
     * adapter to teacherMessages and makes onMessagesReceived filter new arrivals.
     */
    boolean isRecording = false, inputFocused = false, teacherOnly = false;
    boolean jumpToMain;

    private JdxkService.UploadCallback recordServiceConnection;
    private long userId;
    private String groupTid;
    GroupStatus groupStatus;
    ClassSlides classSlides;
    BaseJsonRequest slidesRequest;
    private BaseRequest groupStatusRequest;
    ArrayList<IMMessage> teacherMessages;
    IMMessage pendingMessage;
    PopupWindow longClickPopup;
    private View longClickView;
    private int longClickWidth;
    private TextView popupText;
    private ImageView imageTop, imageBottom;

    /**
     * Accounts treated as teachers by the teacher-only filter, keyed by account string.
     * filterTeacherMessages only adds entries, so an account stays marked for the lifetime of this
     * screen.
     */
    private HashMap<String, Boolean> teacherAccounts = new HashMap<>();
    LinearLayout teacherToolsLayout;

    /**
     * True while a tools panel slide runs. hideToolsPanel and the emoji button ignore input until
     * it clears, and the more button passes its negation to showToolsPanel.
     */
    boolean toolsAnimating = false;
    /**
     * Counts LOGINED events from the online-status observer, so only logins after the first
     * trigger a history reload.
     */
    int counter = 0;

    /**
     * Message 102 is a self-rescheduling tick: each one posts the next after 40 ms while
     * isRecording holds, so the chain stops by itself on the first tick after recording ends.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 录音期间持续刷新
            if (msg.what == 102 && isRecording) {
                sendEmptyMessageDelayed(102, 40);
            }
        }
    };

    /**
     * Puts the team id under "tId" and the Serializable group under "group". initData reads both,
     * and the group only pre-fills the header until the server status arrives.
     */
    public static void start(Context context, String tid, Group group) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("tId", tid);
        intent.putExtra("group", group);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the listeners in bindListeners touch the views found in initViews,
        // and initData needs both. Observers are registered only after initData has created the
        // messages list, so an early event cannot reach a null list.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_chat);
        this.pageName = "群组聊天页";

        initViews();
        bindListeners();
        initData();
        observeMessages(true);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same observers registered in onCreate by passing false, and clears the
        // static handle so sendWithUserType stops sending through a finished screen.
        observeMessages(false);
        sInstance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this screen for another team: the new tId replaces groupTid, and both history (in
        // first-load mode, so the old list is cleared) and status are fetched again.
        super.onNewIntent(intent);
        groupTid = intent.getStringExtra("tId");
        loadHistory(null, true);
        loadGroupStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置当前正在聊天的会话
        NIMClient.getService(MsgService.class).setChattingAccount(groupTid+"", SessionTypeEnum.Team);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时重置当前正在聊天的会话
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    /**
     * Lets code outside this screen send into the open chat. The message keeps any existing remote
     * extension and gains "userType" from the loaded status, then passes the same mute check and
     * local append as messages typed here. Returns false when there is no live screen or no status
     * yet, and otherwise returns the result of sendMessage3.
     */
    public static boolean sendWithUserType(IMMessage message) {
        if (sInstance == null || sInstance.groupStatus == null) {
            return false;
        }
        Map<String, Object> map = message.getRemoteExtension();
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("userType", sInstance.groupStatus.type);
        message.setRemoteExtension(map);
        return sInstance.sendMessage3(message);
    }

    /**
     * With firstLoad the list is replaced by the newest MAX_MESSAGE_COUNT messages, so an empty
     * result empties it. Otherwise the results before the anchor are put at the front. An empty
     * older page or a failed result leaves the list as it was.
     */
    private synchronized void loadHistory(IMMessage anchor, final boolean firstLoad) {
        // isLoading is cleared in all three callbacks, so it stays true only while a query is in
        // flight.
        isLoading = true;

        // Without an anchor, the query starts from a blank message for this team at time 0; the
        // first load and reconnect reloads use this. Pull-to-refresh passes the oldest loaded
        // message instead.
        IMMessage message = anchor == null ? MessageBuilder.createEmptyMessage(groupTid + "", SessionTypeEnum.Team, 0) : anchor;
        NIMClient.getService(MsgService.class).queryMessageListEx(message, QueryDirectionEnum.QUERY_OLD, MAX_MESSAGE_COUNT, true)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> param) {
                        isLoading = false;
                        if (!firstLoad && (param == null || param.size() <= 0)) {
                            return;
                        }
                        if (firstLoad) {
                            messages.clear();
                        }
                        if (param != null) {
                            // Results go in at index 0 because QUERY_OLD pages are older than
                            // anything already listed. On a first load the list was just cleared,
                            // so this fills it.
                            messages.addAll(0, param);
                        }
                        // With the teacher filter on, the filtered list is rebuilt from all of
                        // messages, which also refreshes the list and scrolls to the bottom.
                        if (teacherOnly) {
                            filterTeacherMessages();
                        } else if (firstLoad) {
                            refreshListView(true);
                        } else {
                            // An older page refreshes without auto-scroll and then selects the
                            // position at the end of the inserted page, so the list stays near
                            // what the user was reading instead of jumping to the top. A
                            // 20-message page selects position 20; with the one-pixel header at
                            // position 0, that is the last of the new messages.
                            refreshListView(false);
                            listView.setSelection(param.size());
                        }
                    }

                    @Override
                    public void onFailed(int arg0) {
                        isLoading = false;
                    }

                    @Override
                    public void onException(Throwable arg0) {
                        isLoading = false;
                    }
                });
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        listView = (ListView) findViewById(R.id.listview);
        initPullToRefresh(listView);
        addListHeaderFooter();
        rootView = (FrameLayout) findViewById(R.id.root_view);
        layoutLoading = (FrameLayout) findViewById(R.id.layout_loading);
        layoutNetBroken = (LinearLayout) findViewById(R.id.layout_net_broken);
        layoutContent = (FrameLayout) findViewById(R.id.layout_content);
        ((ImageView)findViewById(R.id.title_right)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_title_right_icon));
        recordingView = (AudioRecoderView) findViewById(R.id.recording_view);
        changeToTextIcon = (ImageView) findViewById(R.id.change_to_text);
        changeToRecordIcon = (ImageView) findViewById(R.id.change_to_record);
        emojiImage = (ImageView) findViewById(R.id.emoj_image);
        photoImage = (ImageView) findViewById(R.id.photo_image);
        moreImage = (ImageView) findViewById(R.id.more_image);
        pressRecordText = (TextView) findViewById(R.id.press_record_text);
        sendText = (TextView) findViewById(R.id.send_text);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        switchGagAll = (SwitchView) findViewById(R.id.switch_gag_all);
        filterMsgText = (TextView) findViewById(R.id.text_filter_msg);
        startCourseIcon = (ImageView) findViewById(R.id.image_start_course);
        startCourseText = (TextView) findViewById(R.id.text_start_course);
        teacherToolsLayout = (LinearLayout) findViewById(R.id.teacher_tools_layout);
        startCourseLayout = (FrameLayout) findViewById(R.id.start_course);
        sendCourseLayout = (FrameLayout) findViewById(R.id.send_course);
        gagAllLayout = (FrameLayout) findViewById(R.id.gag_all);
        clockView = (ClockView) findViewById(R.id.clock);
        blackBoard = (PPTBlackBoard) findViewById(R.id.blackboard);
        int[] screen = PriceFormatter.getScreenSize();
        // The blackboard is sized to the full screen width and three quarters of it in height: a
        // width of 1080 gives 1080 by 810.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screen[0], screen[0] * 3 / 4);
        blackBoard.setLayoutParams(params);

        emotionPicker = (EmotionPickerView) findViewById(R.id.emoji_picker);
        // A picked emotion's name is appended to the end of the text, not at the cursor. The
        // cursor then moves to the end so typing continues after it.
        emotionPicker.setListener(new EmotionPickerView.EmotionPickerViewListener() {
            @Override
            public void onItemSelect(String name, int imageResId) {
                String currentText = inputEdit.getEditableText().toString();

                currentText += name;
                inputEdit.setText(currentText);
                inputEdit.setSelection(inputEdit.getText().length());
            }
        });
    }
    /**
     * Adds a one-pixel-high, full-width header and footer (-1 is MATCH_PARENT). Because the header
     * takes position 0, the item click handler checks the item type, and list positions count the
     * header.
     */
    private void addListHeaderFooter() {
        View header, footer;
        header = new View(this);
        footer = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, 1);
        footer.setLayoutParams(params);
        header.setLayoutParams(params);

        listView.addHeaderView(header);
        listView.addFooterView(footer);
    }

    private void initData() {
        // The user id comes from preferences and falls back to -1 when no login was stored. It is
        // only used to tag saved voice recordings.
        userId = PreferenceHelper.getInstance().getLong("last_login", "uid", -1L);
        // A 60-second countdown ticking every 800 ms. onRecordStart replaces it with a fresh timer
        // each time recording starts, so this instance only serves cancel calls made before any
        // recording has begun.
        recordTimer = new RecordCountDownTimer(60000, 800);
        groupTid = getIntent().getStringExtra("tId");
        Group group = (Group) getIntent().getSerializableExtra("group");
        jumpToMain = getIntent().getBooleanExtra("jump", false);
        if (group != null) {
            showGroupInfo(group);
        }

        messages = new ArrayList<>();
        adapter = new GroupMessageAdapter(this, messages, this);
        adapter.setSessionId(groupTid);
        listView.setAdapter(adapter);
        listView.setSelection(messages.size() - 1);

        // Status and history are requested together and their callbacks can arrive in either
        // order. The teacher filter and sending both wait on the status.
        loadGroupStatus();
        loadHistory(null, true);

        // Shows the offline banner from the SDK status at creation only. Afterwards
        // onlineStatusObserver and a successful status load keep it current.
        if (NIMClient.getStatus() == StatusCode.NET_BROKEN) {
            layoutNetBroken.setVisibility(View.VISIBLE);
        } else {
            layoutNetBroken.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header and clock from the Group in the intent so something shows before
     * loadGroupStatus answers; refreshGroupInfo later overwrites the same views from the server
     * status. Type 2 hides the more button, which is what opens the tools panel.
     */
    private void showGroupInfo(Group group) {
        titleText.setText(group.name);
        filterMsgText.setVisibility(View.VISIBLE);

        clockView.setTid(group.tid);
        clockView.setType(group.type);
        clockView.setGroupId(group.id);
        clockView.setClockDesc(group.punchDesc);
        clockView.setClockTime(group.punchStart, group.punchEnd);
        if (group.mine != null) {
            clockView.setHasClocked(group.mine.hasPunch != 0);
        }
        if (group.type == 2) {
            moreImage.setVisibility(View.GONE);
        } else {
            moreImage.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        // Only rows whose item is an IMMessage with a numeric "giftID" in its remote extension
        // react: that id is looked up through queryGroupPresent and shown in a dialog. Header and
        // footer rows, and messages without the key, are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof IMMessage)) {
                    return;
                }
                Map<String, Object> map = ((IMMessage) item).getRemoteExtension();
                if (map != null && map.get("giftID") instanceof Number) {
                    queryGroupPresent(((Number) map.get("giftID")).longValue());
                }
            }
        });
        // While recording, the list swallows touches. Otherwise an open tools panel is closed, and
        // returning false passes the event on.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRecording) {
                    return true;
                }
                if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    hideToolsPanel(true);
                }
                v.performClick();
                return false;
            }
        });
        // Detects the soft keyboard by comparing the root view height with the visible window
        // frame, counting a gap over 300 pixels as open. With a 1920 root and a visible frame of
        // 1100, the gap is 820, so the emotion picker and tools panel close and the list scrolls
        // to the end. When the gap shrinks again, the list scrolls only if the keyboard had been
        // marked open.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom - r.top);

                if (heightDifference > 300) {
                    // 高度差较大时认为软键盘已弹出
                    inputFocused = true;
                    emojiImage.setImageDrawable(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.chat_change_to_text_btn));
                    emotionPicker.setVisibility(View.GONE);
                    hideToolsPanel(false);
                    listView.setSelection(adapter.getCount() - 1);
                } else {
                    if (inputFocused) {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                    inputFocused = false;
                }
            }
        });
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        // Settings open only once status is loaded, because they take the team id from it.
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus != null) {
                    GroupSettingActivity.start(GroupChatActivity.this, groupStatus.tid, pageName);
                }
            }
        });
        // Press-and-hold recording. ACTION_DOWN builds the recorder on first use and starts it;
        // ACTION_UP completes it as a send, but only if it is still recording. onTouchEvent has
        // its own release handling that can cancel instead.
        pressRecordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (audioRecorder == null) {
                        initRecorder();
                    }
                    isRecording = true;
                    recordingView.setVisibility(View.VISIBLE);
                    startRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isRecording && audioRecorder != null) {
                        if (recordingView != null) {
                            recordingView.setVisibility(View.GONE);
                        }
                        recordTimer.cancel();
                        isRecording = false;
                        audioRecorder.completeRecord(false);
                    }
                    pressRecordText.setBackground(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.chat_press_record_bg));
                }

                return false;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    sendText.setEnabled(true);
                    sendText.setBackground(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.chat_send_text_bg));
                } else {
                    sendText.setEnabled(true);
                    sendText.setBackground(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.chat_send_text_bg));
                }
            }
        });

        changeToRecordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceInput();
            }
        });

        changeToTextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextInput();
                inputEdit.setFocusable(true);
                showKeyboard(inputEdit);
            }
        });

        // Students (type 2) cannot open the tools panel. An open emotion picker is closed first so
        // the two panels never stack. Passing !toolsAnimating sends a tap made during a running
        // animation to the non-animated branch of showToolsPanel instead of starting another
        // slide.
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus != null && groupStatus.type == 2) {
                    return;
                }
                if (emotionPicker.getVisibility() == View.VISIBLE) {
                    emojiImage.setImageDrawable(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.chat_emoj_btn));
                    emotionPicker.setVisibility(View.GONE);
                }
                showToolsPanel(!toolsAnimating);
            }
        });

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToolsPanel(true);
                // Request code 2005 brings the chosen photo paths back to onActivityResult, where
                // each existing file is sent as an image message.
                startActivityForResult(new Intent(GroupChatActivity.this, PhotoPickerActivity.class), 2005);
            }
        });
        clockView.setOnClockListener(new ClockView.ClockClickListener() {
            @Override
            public void onClick(View v) {
                PunchActivity.start(GroupChatActivity.this, groupStatus);
            }
        });
        startCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideToolsPanel(true);
                // Needs status loaded, else nothing happens. inClass 1 ends the class and 0 starts
                // it; other values do nothing.
                if (groupStatus == null) {
                    return;
                }
                if (groupStatus.inClass == 1) {
                    endClass();
                } else if (groupStatus.inClass == 0) {
                    loadClassSlides();
                }
            }
        });
        sendCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus == null) {
                    return;
                }
                // Needs status for the group id handed to SendCourseActivity.
                SendCourseActivity.start(GroupChatActivity.this, groupStatus.id);
                hideToolsPanel(true);
            }
        });
        blackBoard.setOnBlackboardChangeListener(new PPTBlackBoard.BlackboardChangeListener() {
            @Override
            public void onAddClick() {
                new AddSlideTypeDialogFragment().show(getSupportFragmentManager(), "add");
            }

            @Override
            public void onDeleteClick() {
                // Deletion removes the slide at the blackboard's current index by copying every
                // other slide into an array one shorter: four slides at index 2 become slides 0, 1
                // and 3. classSlides itself only changes when syncSlides succeeds and the server's
                // list replaces it.
                if (classSlides == null || classSlides.slides == null || classSlides.slides.length <= 0) {
                    return;
                }
                int index = blackBoard.getIndex();
                ClassSlides.Slide[] slides = new ClassSlides.Slide[classSlides.slides.length - 1];
                for (int i = 0; i < slides.length; i++) {
                    if (i < index) {
                        slides[i] = classSlides.slides[i];
                    } else {
                        slides[i] = classSlides.slides[i + 1];
                    }
                }
                syncSlides(slides);
            }

            @Override
            public void onBigClick(int index) {
                // Enlarging opens the cover screen only when slides are loaded.
                if (classSlides == null || classSlides.slides == null || classSlides.slides.length <= 0) {
                    return;
                }
                GroupSlideCoverActivity.start(GroupChatActivity.this, index);
            }

            @Override
            public void onPageClick() {
                showPptPageMenu(blackBoard.getIndex());
            }
        });
        emojiImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the tools panel animates. If the emotion picker is open, the tap
                // switches back to the keyboard. Otherwise the tools and keyboard close and the
                // picker opens, and the text box is made visible in place of the record button.
                if (toolsAnimating) {
                    return;
                }

                if (emotionPicker.getVisibility() == View.VISIBLE) {
                    hideEmotionPicker();
                    showKeyboard(inputEdit);

                    listView.setSelection(adapter.getCount() - 1);
                } else {
                    hideToolsPanel(true);
                    hideKeyboard();

                    showEmotionPicker();
                    pressRecordText.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.VISIBLE);
                }
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        // On maps to setGagAll(1) and off to setGagAll(0).
        switchGagAll.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                setGagAll(1);
            }

            @Override
            public void toggleToOff(View view) {
                setGagAll(0);
            }
        });
        filterMsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the teacher-only view. Switching it off clears the adapter's filter
                // list, so the full messages list shows again, and resets the label.
                if (!teacherOnly) {
                    filterTeacherMessages();
                } else {
                    teacherOnly = false;
                    filterMsgText.setText("教师消息");
                    adapter.setFilterMessages((ArrayList<IMMessage>)null);
                    refreshListView(true);
                }
            }
        });
    }

    /**
     * Sends the mute-all flag for the group, updating groupStatus.disable only on success. On
     * failure the switch is flipped back, so toggling on and failing leaves it off again.
     * groupStatus must be loaded, since its id is read before the request.
     */
    private void setGagAll(final int mute) {
        GroupGagAllData data = new GroupGagAllData();
        data.disable = mute;
        data.groupId = groupStatus.id;
        RequestManager.getInstance().groupGagAll(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                if (errorType != RequestManager.NO_ERROR) {
                    switchGagAll.setOpened(!switchGagAll.isOpened());
                    ToastUtil.show(GroupChatActivity.this, "设置失败");

                } else {
                    groupStatus.disable = mute;
                }
            }
        });
    }

    /**
     * Rebuilds the teacher-only view from every loaded message. Teacher accounts are the
     * teacherIds plus the creator, all as strings. While the filter is on, onMessagesReceived
     * keeps appending matching new messages to teacherMessages. Does nothing until status is
     * loaded.
     */
    final void filterTeacherMessages() {
        if (groupStatus == null) {
            return;
        }
        if (teacherMessages == null) {
            teacherMessages = new ArrayList<>();
        } else {
            teacherMessages.clear();
        }
        teacherOnly = true;
        filterMsgText.setText("查看所有消息");
        if (groupStatus.teacherIds != null) {
            for (int i = 0; i < groupStatus.teacherIds.length; i++) {
                teacherAccounts.put(groupStatus.teacherIds[i], true);
            }
        }
        // The creator id is added as a string so that it matches getFromAccount.
        teacherAccounts.put(groupStatus.creatorId + "", true);
        for (int i = 0; i < messages.size(); i++) {
            IMMessage message = messages.get(i);
            // A sender counts only when its account maps to true; accounts that were never added
            // map to null and are skipped.
            if (teacherAccounts.get(message.getFromAccount()) != null && teacherAccounts.get(message.getFromAccount())) {
                teacherMessages.add(message);
            }
        }
        adapter.setFilterMessages(teacherMessages);
        refreshListView(true);
    }

    // 显示工具面板
    private void showToolsPanel(boolean visible) {
        // Animated path: the panel and the bottom bar slide up from one panel height below over
        // 300 ms, and the more icon turns 225 degrees and keeps that angle. toolsAnimating is set
        // here and cleared in onAnimationEnd; hideToolsPanel and the emoji button wait on it.
        if (visible && teacherToolsLayout.getVisibility() != View.VISIBLE) {
            // 执行显示动画
            toolsAnimating = true;
            teacherToolsLayout.setVisibility(View.VISIBLE);
            TranslateAnimation toolsAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            toolsAnimation.setDuration(300);
            teacherToolsLayout.startAnimation(toolsAnimation);
            layoutBottom.startAnimation(toolsAnimation);
            int[] location = new int[2];
            moreImage.getLocationOnScreen(location);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 225, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    (float) 0.5);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            moreImage.startAnimation(rotateAnimation);
            toolsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolsAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (teacherToolsLayout.getVisibility() != View.VISIBLE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }, 300);
            teacherToolsLayout.setVisibility(View.VISIBLE);
            startCourseLayout.setClickable(true);
            switchGagAll.setTouchable(true);
            sendCourseLayout.setClickable(true);
            gagAllLayout.setClickable(true);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 225, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            moreImage.startAnimation(rotateAnimation);
        }
    }

    // 隐藏工具面板
    private void hideToolsPanel(boolean withAnimation) {
        // Does nothing while any panel animation runs, so a hide cannot cut into a show. With
        // animation, the bottom bar moves down 90% of the panel height over 270 ms after a 10 ms
        // offset, while the panel moves its full height over 300 ms and becomes GONE only when
        // that ends. Without animation it is hidden at once. Both paths rotate the more icon from
        // 45 to -180 degrees.
        if (toolsAnimating) {
            return;
        }
        synchronized (this) {
            if (withAnimation && teacherToolsLayout.getVisibility() == View.VISIBLE) {
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, teacherToolsLayout.getHeight() * 0.9f);
                animation.setDuration(270);
                animation.setStartOffset(10);
                layoutBottom.startAnimation(animation);

                TranslateAnimation toolsAnimation = new TranslateAnimation(0, 0, 0, teacherToolsLayout.getHeight());
                toolsAnimation.setDuration(300);
                toolsAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        toolsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolsAnimating = false;
                        teacherToolsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                teacherToolsLayout.startAnimation(toolsAnimation);
                RotateAnimation rotateAnimation = new RotateAnimation(45, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(300);
                rotateAnimation.setFillAfter(true);
                moreImage.startAnimation(rotateAnimation);
            } else if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                teacherToolsLayout.setVisibility(View.GONE);
                RotateAnimation rotateAnimation = new RotateAnimation(45, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(300);
                rotateAnimation.setFillAfter(true);
                moreImage.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Starts a class on the server after resetting any local slide position to the first slide. On
     * success inClass becomes 1, and refreshGroupInfo switches the screen to the blackboard and
     * fetches the slides. groupStatus must be loaded.
     */
    final void loadClassSlides() {
        if (classSlides != null) {
            classSlides.index = 0;
        }
        GroupClassData data = new GroupClassData();
        data.groupId = groupStatus.id;
        RequestManager.getInstance().startGroupClass(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                if (errorType != RequestManager.NO_ERROR) {
                    ToastUtil.show(GroupChatActivity.this, "开启上课失败:" + errorDesc);
                } else {
                    groupStatus.inClass = 1;
                    refreshGroupInfo();
                    refreshBlackboard();
                }
            }
        });
    }

    /**
     * Ends the class. On success inClass becomes 0, and refreshGroupInfo empties the local slides
     * and brings the clock back.
     */
    final void endClass() {
        GroupClassData data = new GroupClassData();
        data.groupId = groupStatus.id;
        RequestManager.getInstance().endGroupClass(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                if (errorType != RequestManager.NO_ERROR) {
                    ToastUtil.show(GroupChatActivity.this, "结束上课失败:" + errorDesc);
                } else {
                    groupStatus.inClass = 0;
                    refreshGroupInfo();
                    refreshBlackboard();
                }
            }
        });
    }

    /**
     * Pushes every field of groupStatus into the header, clock, tools panel and blackboard.
     * inClass 1 shows the blackboard with the role's empty placeholder and then requests the real
     * slides; any other value drops the local slides and shows the clock. disable values other
     * than 0 and 1 leave the switch as it is.
     */
    final void refreshGroupInfo() {
        titleText.setText(groupStatus.name);
        if (groupStatus.type == 2) {
            filterMsgText.setVisibility(View.VISIBLE);
        } else {
            filterMsgText.setVisibility(View.GONE);
        }
        clockView.setTid(groupStatus.tid);
        clockView.setType(groupStatus.type);
        clockView.setGroupId(groupStatus.id);
        clockView.setGroupName(groupStatus.name);
        clockView.setHasClocked(groupStatus.hasPunch != 0);
        clockView.setClockCount(groupStatus.punchTotal, groupStatus.punchCount);
        clockView.setClockDesc(groupStatus.punchDesc);
        clockView.setClockTime(groupStatus.punchStart, groupStatus.punchEnd);
        if (groupStatus.type == 2) {
            moreImage.setVisibility(View.GONE);
        } else {
            moreImage.setVisibility(View.VISIBLE);
        }
        if (groupStatus.inClass == 1) {
            startCourseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_end_course_icon));
            startCourseText.setText("结束上课");
            blackBoard.setVisibility(View.VISIBLE);
            clockView.setVisibility(View.GONE);
            if (groupStatus.type == 2) {
                blackBoard.showStudentEmpty();
            } else {
                blackBoard.showTeacherEmpty();
            }
            loadGroupSlides();
        } else {
            if (classSlides != null) {
                classSlides.slides = new ClassSlides.Slide[0];
            }
            startCourseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_start_course_icon));
            startCourseText.setText("开始上课");
            blackBoard.setVisibility(View.GONE);
            clockView.setVisibility(View.VISIBLE);
        }
        if (groupStatus.disable == 0) {
            switchGagAll.setOpened(false);
        } else if (groupStatus.disable == 1) {
            switchGagAll.setOpened(true);
        }
    }

    final void refreshBlackboard() {
        // Shows the pages at the stored index when slides are loaded. Otherwise it shows the
        // role's placeholder: the student one for type 2, the teacher one for any other type.
        if (classSlides != null && classSlides.slides != null && classSlides.slides.length > 0) {
            blackBoard.showPages();
            blackBoard.setPageDatas(classSlides.slides);
            blackBoard.setIndex(classSlides.index);
        } else {
            if (groupStatus.type == 2) {
                blackBoard.showStudentEmpty();
            } else {
                blackBoard.showTeacherEmpty();
            }
        }
    }

    /**
     * Requests the current class slides. A failure shows a placeholder only when nothing is
     * loaded, so earlier slides stay visible. A success replaces classSlides, and an empty list or
     * an index past the end shows the placeholder; for example, index 3 with three slides.
     */
    private void loadGroupSlides() {
        GetGroupClassSlidesData data = new GetGroupClassSlidesData();
        data.groupId = groupStatus.id;
        RequestManager.getInstance().getGroupClassSlides(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                if (errorType != RequestManager.NO_ERROR) {
                    if (classSlides == null || classSlides.slides == null || classSlides.slides.length <= 0) {
                        if (groupStatus.type == 2) {
                            blackBoard.showStudentEmpty();
                        } else {
                            blackBoard.showTeacherEmpty();
                        }
                    }
                } else {
                    classSlides = (ClassSlides) obj;
                    ClassSlides.Slide[] slides = classSlides.slides;
                    if (slides == null || slides.length <= 0 || classSlides.index >= slides.length) {
                        if (groupStatus.type == 2) {
                            blackBoard.showStudentEmpty();
                        } else {
                            blackBoard.showTeacherEmpty();
                        }
                    } else {
                        blackBoard.showPages();
                        blackBoard.setPageDatas(classSlides.slides);
                    }
                }
            }
        });
    }

    /**
     * Only one status request is live at a time, because a newer call cancels the previous one.
     * Results arriving after finish are dropped. A successful reply also hides the offline banner,
     * and a status without a name closes the screen instead of drawing it.
     */
    private void loadGroupStatus() {
        if (groupStatusRequest != null) {
            groupStatusRequest.cancelRequest();
        }
        GetGroupStatusData data = new GetGroupStatusData();
        data.tid = groupTid;
        groupStatusRequest = RequestManager.getInstance().getGroupStatus(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                if (errorType != RequestManager.NO_ERROR) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.show(GroupChatActivity.this, errorDesc);
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    layoutNetBroken.setVisibility(View.GONE);
                    groupStatus = (GroupStatus) obj;
                    if (TextUtils.isEmpty(groupStatus.name)) {
                        finish();
                        return;
                    }
                    refreshGroupInfo();
                }
            }
        });
    }

    private void refreshListView(boolean scrollNeeded) {
        adapter.notifyDataSetChanged();
        // The scroll to the last row is posted 200 ms after the adapter is notified, not run at
        // once.
        if (scrollNeeded) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }, 200);
        }
    }

    private void observeMessages(boolean register) {
        // One flag registers or unregisters all four observers, keeping onCreate and onDestroy
        // symmetric.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(statusObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, register);

        AuthServiceObserver authService = NIMClient.getService(AuthServiceObserver.class);
        authService.observeOnlineStatus(onlineStatusObserver, register);
    }

    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> list) {
            // Null or empty batches stop here, because onMessagesReceived reads the last element
            // of the batch.
            if (list == null || list.size() <= 0) {
                return;
            }
            onMessagesReceived(list);
        }
    };

    /**
     * Keeps only messages for this team and decides by type whether to show each one. Custom 208
     * updates the mute switch and custom 206 from another user reloads the slides; both are still
     * shown, as are custom types below 200. Other custom types from 200 up go to
     * handleCustomMessage and are not shown. Notifications are shown only for accepted invites,
     * manager changes, leaves and kicks, and tips never. Shown messages are appended together
     * after the loop.
     */
    public void onMessagesReceived(List<IMMessage> list) {
        List<IMMessage> temp = new ArrayList<>(list.size());
        boolean needNotify = false;
        ArrayList<IMMessage> teacherTemp = new ArrayList<>();
        for (IMMessage message : list) {
            if (!isCurrentGroupMessage(message)) {
                continue;
            }
            if (message.getMsgType() == MsgTypeEnum.custom) {
                Map<String, Object> map = message.getRemoteExtension();
                Object typeValue = map == null ? null : map.get("type");
                // A missing or non-numeric "type" counts as 0, so the message falls through and is
                // shown.
                int type = typeValue instanceof Number ? ((Number) typeValue).intValue() : 0;
                if (type == 208) {
                    try {
                        // The cast succeeds only for an Integer value; anything else throws, is
                        // caught, and leaves the switch as it was.
                        int mute = (int)message.getRemoteExtension().get("mute");
                        groupStatus.disable = mute;
                        if (mute == 0) {
                            if (groupStatus != null && switchGagAll.isOpened()) {
                                switchGagAll.setOpened(false);
                            }
                        } else {
                            if (groupStatus != null && !switchGagAll.isOpened()) {
                                switchGagAll.setOpened(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type == 206) { // 上课
                    long uid = PreferenceHelper.getInstance().getLong("last_login", "uid", -1L);
                    // A class start sent by the current user is skipped, because the starter
                    // already fetches its slides through refreshGroupInfo once startGroupClass
                    // succeeds.
                    if (!message.getFromAccount().equals(uid + "") && groupStatus != null) {
                        loadGroupSlides();
                    }
                } else if (type >= 200) {
                    handleCustomMessage(message);
                    continue;
                }
            } else if (message.getMsgType() == MsgTypeEnum.notification) {
                NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
                if (attachment == null) {
                    return;
                }
                NotificationType notificationType = attachment.getType();

                if (notificationType != NotificationType.AcceptInvite && notificationType != NotificationType.AddTeamManager
                        && notificationType != NotificationType.RemoveTeamManager && notificationType != NotificationType.LeaveTeam) {
                    if (notificationType != NotificationType.KickMember) {
                        continue;
                    }
                    // A kick naming the current user removes the group from the recent groups and
                    // bought courses, shows a notice, and closes the screen after 500 ms. Kicks of
                    // other members are only shown.
                    MemberChangeAttachment memberChange = (MemberChangeAttachment) attachment;
                    List<String> targets = memberChange.getTargets();
                    if (targets != null && targets.size() > 0) {
                        long uid = PreferenceHelper.getInstance().getLong("last_login", "uid", -1L);
                        for (String tempAccount : targets) {
                            if ((uid + "").equals(tempAccount)) {
                                RecentGroupFragment.removeGroup(groupTid);
                                if (groupStatus != null) {
                                    BoughtCourseManager.getInstance().remove("g_" + groupStatus.id);
                                }
                                ToastUtil.show(GroupChatActivity.this, "你已被移出群");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                                break;
                            }
                        }
                    }
                }
            } else if (message.getMsgType() == MsgTypeEnum.tip) {
                continue;
            }
            temp.add(message);
            // With the teacher filter on, a message triggers a refresh only if it comes from a
            // teacher account. Other messages still enter messages, so they appear when the filter
            // is switched off.
            if (!teacherOnly) {
                needNotify = true;
            } else {
                if (teacherAccounts.get(message.getFromAccount()) != null && teacherAccounts.get(message.getFromAccount())) {
                    teacherTemp.add(message);
                    needNotify = true;
                }
            }
        }
        messages.addAll(temp);
        if (teacherMessages != null) {
            teacherMessages.addAll(teacherTemp);
        }

        if (needNotify) {
            // Scrolls to the end when the last message of the batch belongs to this team. The
            // immediate setSelection is followed by the delayed scroll in refreshListView.
            if (isCurrentGroupMessage(list.get(list.size() -1))) {
                listView.setSelection(list.size());
                refreshListView(true);
            } else {
                refreshListView(false);
            }
        }
    }

    /**
     * Handles class and punch-clock events (custom types 200 and up). If status is not loaded yet,
     * the event is dropped and a status load starts, so the values come from the server instead.
     * Each field is read in its own try block, so a missing or differently typed value skips only
     * that field.
     */
    private void handleCustomMessage(IMMessage customMessage) {
        if (groupStatus == null) {
            layoutNetBroken.setVisibility(View.GONE);
            loadGroupStatus();
            return;
        }
        Map<String, Object> map = customMessage.getRemoteExtension();
        Object typeValue = map == null ? null : map.get("type");
        if (!(typeValue instanceof Number)) {
            return;
        }
        int type = ((Number) typeValue).intValue();
        // Types 200, 201 and 205 copy the clock window, description, counts and class state, and
        // 205 also empties the slides. Start and end times are divided by 1000 before storing, so
        // 90000 becomes 90.
        if (type == 200 || type == 201 || type == 205) {
            try {
                int punchStart = (int) customMessage.getRemoteExtension().get("signin_start_time");
                groupStatus.punchStart = punchStart / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchEnd = (int)customMessage.getRemoteExtension().get("signin_end_time");
                groupStatus.punchEnd = punchEnd / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String punchDesc = (String)customMessage.getRemoteExtension().get("msg");
                groupStatus.punchDesc = punchDesc;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchCount = (int)customMessage.getRemoteExtension().get("signin_count");
                groupStatus.punchCount = punchCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchTotal = (int)customMessage.getRemoteExtension().get("signin_total_count");
                groupStatus.punchTotal = punchTotal;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int inClass = (int)customMessage.getRemoteExtension().get("class_status");
                groupStatus.inClass = inClass;
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshGroupInfo();
            if (type == 205) {
                if (classSlides != null) {
                    classSlides.slides = new ClassSlides.Slide[0];
                    classSlides.index = 0;
                }
                blackBoard.setPageDatas(new ClassSlides.Slide[0]);
            }
        } else if (type == 202) {
            try {
                int punchStart = (int) customMessage.getRemoteExtension().get("signin_start_time");
                groupStatus.punchStart = punchStart / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchEnd = (int)customMessage.getRemoteExtension().get("signin_end_time");
                groupStatus.punchEnd = punchEnd / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String punchDesc = (String)customMessage.getRemoteExtension().get("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchCount = (int)customMessage.getRemoteExtension().get("signin_count");
                groupStatus.punchCount = punchCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int punchTotal = (int)customMessage.getRemoteExtension().get("signin_total_count");
                groupStatus.punchTotal = punchTotal;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int inClass = (int)customMessage.getRemoteExtension().get("class_status");
                groupStatus.inClass = inClass;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The uid may arrive as a Long or an Integer. Both casts are tried, and -1 remains
            // when neither fits.
            long uid = -1;
            try {
                uid = (long) customMessage.getRemoteExtension().get("uid");
            } catch (Exception e) {
                try {
                    uid = (int) customMessage.getRemoteExtension().get("uid");
                } catch (Exception t) {
                }
            }
            // Type 202 adds a clock record built from "time", the uid, "name", "avatar", the first
            // entry of "pics" as cover, and "content". A time that is not a Long, or a non-String
            // name or avatar, skips the record. The cover stays empty when "pics" is missing,
            // empty or not a list.
            try {
                long timestamp = (long)customMessage.getRemoteExtension().get("time");
                String name = (String)customMessage.getRemoteExtension().get("name");
                String avatar = (String)customMessage.getRemoteExtension().get("avatar");
                String cover = "";
                try {
                    ArrayList<String> images = (ArrayList<String>)customMessage.getRemoteExtension().get("pics");
                    if (images != null && images.size() > 0) {
                         cover = images.get(0);
                    }
                } catch (Exception e) {}
                String content = "";
                try {
                    content = (String)customMessage.getRemoteExtension().get("content");
                } catch (Exception e) {}
                clockView.addClockRecord(timestamp, uid, avatar, name, cover, content);
            } catch (Exception e) {
            }
            refreshGroupInfo();
        } else if (type == 203) {
            // Type 203 records only the time, uid and "msg" text, leaving name, avatar and cover
            // empty.
            try {
                int punchStart = (int) customMessage.getRemoteExtension().get("signin_start_time");
                groupStatus.punchStart = punchStart / 1000;
            } catch (Exception e) {
            }
            try {
                int punchEnd = (int) customMessage.getRemoteExtension().get("signin_end_time");
                groupStatus.punchEnd = punchEnd / 1000;
            } catch (Exception e) {
            }
            try {
                int inClass = (int)customMessage.getRemoteExtension().get("class_status");
                groupStatus.inClass = inClass;
            } catch (Exception e) {
            }
            long uid = -1;
            try {
                uid = (long) customMessage.getRemoteExtension().get("uid");
            } catch (Exception e) {
                try {
                    uid = (int) customMessage.getRemoteExtension().get("uid");
                } catch (Exception t) {
                }
            }
            try {
                long timestamp = (long)customMessage.getRemoteExtension().get("time");
                String content = (String)customMessage.getRemoteExtension().get("msg");
                clockView.addClockRecord(timestamp, uid, "", "", "", content);
            } catch (Exception e) {

            }
            refreshGroupInfo();
        } else if (type == 204) {
            // Type 204 updates the clock window and class state and clears the slides, like the
            // tail of type 205.
            try {
                int punchStart = (int) customMessage.getRemoteExtension().get("signin_start_time");
                groupStatus.punchStart = punchStart / 1000;
            } catch (Exception e) {
            }
            try {
                int punchEnd = (int) customMessage.getRemoteExtension().get("signin_end_time");
                groupStatus.punchEnd = punchEnd / 1000;
            } catch (Exception e) {
            }
            try {
                int inClass = (int)customMessage.getRemoteExtension().get("class_status");
                groupStatus.inClass = inClass;
            } catch (Exception e) {
            }
            if (classSlides != null) {
                classSlides.slides = new ClassSlides.Slide[0];
                classSlides.index = 0;
            }
            refreshGroupInfo();
            blackBoard.setPageDatas(new ClassSlides.Slide[0]);
        }
    }

    Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            if (isCurrentGroupMessage(message)) {
                updateMessageStatus(message);
            }
        }
    };

    /**
     * Matches by UUID and copies the send and attachment status onto the loaded copy. The
     * attachment itself is swapped only for audio and AV chat attachments. Each match triggers a
     * refresh without scrolling.
     */
    private void updateMessageStatus(IMMessage message) {
        if (!isCurrentGroupMessage(message)) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            IMMessage temp = messages.get(i);
            if (TextUtils.equals(message.getUuid(), temp.getUuid())) {
                temp.setStatus(message.getStatus());
                temp.setAttachStatus(message.getAttachStatus());
                if (temp.getAttachment() instanceof AVChatAttachment || temp.getAttachment() instanceof AudioAttachment) {
                    temp.setAttachment(message.getAttachment());
                }
                refreshListView(false);
            }
        }
    }

    public boolean isCurrentGroupMessage(IMMessage message) {
        // groupTid + "" turns a null id into the text "null", so the comparison never throws.
        return message.getSessionType() == SessionTypeEnum.Team && (message.getSessionId() != null)
                && message.getSessionId().equals(groupTid + "");
    }

    Observer<CustomNotification> notificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification customMessage) {
            onCustomNotification(customMessage);
        }
    };

    public void onCustomNotification(CustomNotification customMessage) {
        // A content of exactly "206" reloads the slides. Any other content is parsed as JSON. Type
        // 207 aimed at the current user sets the role from "promote", with 0 giving type 2 and any
        // other value type 1, and shows or hides the more button to match. Content that is not
        // JSON, or that lacks a key, is caught and ignored.
        if ("206".equals(customMessage.getContent())) {
            loadGroupSlides();
        } else {
            try {
                JSONObject object = new JSONObject(customMessage.getContent());
                int type = object.getInt("type");
                if (type == 207) { // 身份变更
                    final long targetUid = object.getLong("uid");

                    int promote = object.getInt("promote");
                    long uid = PreferenceHelper.getInstance().getLong("last_login", "uid", -1L);
                    if (targetUid == uid) {
                        groupStatus.type = promote == 0 ? 2 : 1;
                        if (groupStatus.type == 2) {
                            moreImage.setVisibility(View.GONE);
                        } else {
                            moreImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode code) {
            // NET_BROKEN shows the banner, and UNLOGIN and LOGINED hide it. The first LOGINED only
            // increments counter; each later one reloads the newest page of history.
            if (code == StatusCode.NET_BROKEN) {
                layoutNetBroken.setVisibility(View.VISIBLE);
            } else if (code == StatusCode.UNLOGIN) {
                layoutNetBroken.setVisibility(View.GONE);
            } else if (code == StatusCode.LOGINED) {
                layoutNetBroken.setVisibility(View.GONE);
                if (counter > 0) {
                    loadHistory(null, true);
                }
                counter++;
            }
        }
    };

    @Override
    public void onPullToRefresh() {
        super.onPullToRefresh();
        // Pages backwards from the oldest loaded message. With an empty list nothing is requested.
        if (messages != null && messages.size() > 0) {
            IMMessage oldest = messages.get(0);
            loadHistory(oldest, false);
        }
    }

    @Override
    public void setupPullToRefresh(ListView view) {
        super.setupPullToRefresh(view);
    }

    @Override
    public void onMessageLongClick(IMMessage message, View view) {
        showMessageMenu(view, message);
    }

    public void showLoading(String title) {
        loadingDialog.show(title);
        loadingDialog.setGravity(Gravity.CENTER);
    }

    final void initRecorder() {
        if (audioRecorder == null) {
            // Builds the SDK recorder once, in AAC format, with this activity receiving its
            // callbacks.
            audioRecorder = new AudioRecorder(this, RecordType.AAC, 63, this);
        }
    }

    final void startRecord() {
        // Stops any playing audio before recording. If the recorder cannot start, the overlay is
        // hidden and isRecording is cleared, so the touch handlers stop treating the gesture as a
        // recording.
        AudioPlayerManager.getInstance().stop();
        boolean init = audioRecorder.startRecord();
        if (!init) {
            ToastUtil.show(GroupChatActivity.this, "初始化录音失败");
            recordingView.setVisibility(View.GONE);
            isRecording = false;
        }
    }

    @Override
    public void onRecordReady() {
    }

    @Override
    public void onRecordStart(File audioFile, RecordType recordType) {
        recordingView.showRecording();
        // Starts the 102 refresh loop, and the next line starts a fresh 60-second timer for this
        // recording.
        handler.sendEmptyMessageDelayed(102, 40);
        recordingView.showRecording();
        recordTimer = new RecordCountDownTimer(60000, 800);
        recordTimer.start();
    }

    @Override
    public void onRecordSuccess(File audioFile, long audioLength, RecordType recordType) {
        recordingView.reset();
        recordTimer.cancel();
        // Recordings under 1000 ms show a too-short hint for 500 ms and are not sent. Longer ones
        // are sent with the user type once status is loaded.
        if (audioLength < 1000) {
            recordingView.showTooShort();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    recordingView.setVisibility(View.GONE);
                }
            }, 500);
        } else {
            recordingView.setVisibility(View.GONE);
            IMMessage message = MessageBuilder.createAudioMessage(groupTid + "", SessionTypeEnum.Team, audioFile, audioLength);
            if (groupStatus != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("userType", groupStatus.type);
                message.setRemoteExtension(map);
                sendMessage3(message);
            }
        }
        isRecording = false;
        recordTimer.cancel();

        // Separately from sending, while a class runs and the user type is 0 or 1, the file is
        // saved for upload with its length in whole seconds (4500 ms is stored as 4). This happens
        // whatever the recording's length.
        if (groupStatus != null && groupStatus.inClass == 1 && (groupStatus.type == 1 || groupStatus.type == 0)) {
            saveRecord(audioFile.getPath(), audioLength / 1000);
        }
    }

    /**
     * Stores the record with the group tid and the current slide id. With the network up, the
     * state is 1 and an upload starts through the bound service; otherwise the state is 0. The
     * record is saved through RecordUploader in both cases.
     */
    private void saveRecord(String path, long length) {
        RecordMedia media = new RecordMedia();
        media.setCreateTime(System.currentTimeMillis());
        media.setTimeStamp(System.currentTimeMillis());
        media.setUserId(userId);
        media.setPath(path);
        media.setLength(length);
        media.setGroupId(groupStatus.tid);
        media.setSlideId(blackBoard.getSlideId());
        media.setSize(FileUtil.getFileSize(new File(path)));
        if (PriceFormatter.isNetworkAvailable(this)) {
            media.setUploadState(1);
            uploadRecord(media);
        } else {
            media.setUploadState(0);
        }
        new RecordUploader(this).save(CourseConverter.convert(media));
    }

    private void uploadRecord(RecordMedia media) {
        // Each upload binds a new connection to JdxkService carrying the record.
        RecordUploadConnection connection = new RecordUploadConnection(media, recordServiceConnection);
        bindService(new Intent(this, JdxkService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onRecordFail() {
        recordingView.setVisibility(View.GONE);
        isRecording = false;
        recordTimer.cancel();
    }

    @Override
    public void onRecordCancel() {
        recordingView.setVisibility(View.GONE);
        isRecording = false;
        recordTimer.cancel();
    }

    @Override
    public void onRecordReachedMaxTime(int maxTime) {
        recordingView.setVisibility(View.GONE);
        isRecording = false;
        // Reaching the limit completes the recording with false, the same flag a normal release
        // uses.
        recordTimer.onFinish();
        audioRecorder.completeRecord(false);
        recordingView.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only while recording. Moving above the button's top shows the cancel hint. A
        // release inside the button completes with false, the normal send. A release anywhere else
        // hides the overlay and completes with true, the same flag the countdown passes when it
        // reaches zero.
        if (isRecording) {
            int[] location = new int[2];
            pressRecordText.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = pressRecordText.getWidth() + left;
            int bottom = pressRecordText.getHeight() + top;
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // 手指移出录音按钮上方时提示松开取消
                    if (event.getY() < top) {
                        recordingView.showCancelHint();
                    } else {
                        recordingView.showRecording();
                    }
                }
            } else {
                double x = event.getX();
                double y = event.getY();
                if (x > left && x < right && y > top && y < bottom) {
                    isRecording = false;
                    audioRecorder.completeRecord(false);
                    pressRecordText.setBackground(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                } else {
                    recordingView.setVisibility(View.GONE);
                    isRecording = false;
                    audioRecorder.completeRecord(true);
                    pressRecordText.setBackground(ContextCompat.getDrawable(this, R.drawable.chat_press_record_bg));
                }
            }
        }
        return super.onTouchEvent(event);
    }

    final void showEmotionPicker() {
        emotionPicker.setVisibility(View.VISIBLE);
        emojiImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_change_to_text_btn));
        listView.setSelection(messages.size() - 1);
    }

    final void hideEmotionPicker() {
        emotionPicker.setVisibility(View.GONE);
        emojiImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_emoj_btn));
    }

    final void showTextInput() {
        inputEdit.setVisibility(View.VISIBLE);
        pressRecordText.setVisibility(View.GONE);
        changeToRecordIcon.setVisibility(View.VISIBLE);
        changeToTextIcon.setVisibility(View.GONE);
    }

    final void showVoiceInput() {
        inputEdit.setVisibility(View.GONE);
        pressRecordText.setVisibility(View.VISIBLE);
        changeToRecordIcon.setVisibility(View.GONE);
        changeToTextIcon.setVisibility(View.VISIBLE);
        hideEmotionPicker();
        hideToolsPanel(true);
        hideKeyboard();
    }

    final void hideKeyboard() {
        // inputFocused is cleared before hiding, so the layout listener's closing branch does not
        // scroll the list.
        inputFocused = false;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    /**
     * The popup is built once by showLongClickPanel and reused. It sits above the message when
     * there is room, otherwise below, and is centred on it: a view at x 100 and 400 wide, with a
     * 160-wide popup, gives x 220. Only text messages get a copy action, which copies the pressed
     * view's text when that view is a TextView; other types dismiss the popup at once.
     */
    private void showMessageMenu(final View view, IMMessage message) {
        if (longClickPopup == null) {
            showLongClickPanel(view);
        } else {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            int y;
            if (calcPopupSide(location) == 0) {
                imageTop.setVisibility(View.INVISIBLE);
                imageBottom.setVisibility(View.VISIBLE);
                y = location[1] - (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
            } else {
                imageTop.setVisibility(View.VISIBLE);
                imageBottom.setVisibility(View.INVISIBLE);
                y = location[1] + view.getHeight();
            }

            longClickPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - longClickWidth / 2, y);
        }
        if (message.getMsgType() == MsgTypeEnum.text) {
            popupText.setText("复制");
            popupText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (view instanceof TextView) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("text", ((TextView) view).getText()));
                    }
                    longClickPopup.dismiss();
                }
            });
        } else {
            longClickPopup.dismiss();
        }
    }

    // 0: 面板显示在消息上方；1: 显示在下方
    private int calcPopupSide(int[] location) {
        // Above when the message top is more than one panel height below the list top: 500 against
        // a list top of 200 with a 150 panel gives 0.
        int panelHeight = (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
        int[] listLocation = new int[2];
        listView.getLocationOnScreen(listLocation);
        if (location[1] - listLocation[1] > panelHeight) {
            return 0;
        }

        return 1;
    }
    private void showLongClickPanel(View anchor) {
        // First-time setup of the popup, sized to the fixed text width. The same placement logic
        // as showMessageMenu runs, followed by an update after showing.
        longClickWidth = (int) getResources().getDimension(R.dimen.chat_long_click_text_width);
        longClickView = LayoutInflater.from(this).inflate(R.layout.popup_chat_longclick_panel, null);
        longClickPopup = new PopupWindow(longClickView, longClickWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupText = (TextView) longClickView.findViewById(R.id.text);
        imageTop = (ImageView) longClickView.findViewById(R.id.image_top);
        imageBottom = (ImageView) longClickView.findViewById(R.id.image_bottom);
        longClickPopup.setOutsideTouchable(true);
        longClickPopup.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int y;
        if (calcPopupSide(location) == 0) {
            imageTop.setVisibility(View.INVISIBLE);
            imageBottom.setVisibility(View.VISIBLE);
            y = location[1] - (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
        } else {
            imageTop.setVisibility(View.VISIBLE);
            imageBottom.setVisibility(View.INVISIBLE);
            y = location[1] + anchor.getHeight();
        }
        longClickPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - longClickWidth / 2, y);
        longClickPopup.update();
    }

    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        // The cursor moves to the end only when the input was not already marked focused.
        if (!inputFocused) {
            editText.setSelection(editText.getText().length());
            inputFocused = true;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }
    /**
     * Drives the final ten seconds of a recording. Once ten seconds or less remain, the remaining
     * time is shown in whole seconds, so 9600 ms shows "9". onFinish completes the recording as a
     * send.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时长（毫秒）
         * @param countDownInterval 每隔 countDownInterval 毫秒调用一次 onTick()
         */
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            audioRecorder.completeRecord(false);
        }

        @Override
        public void onTick(long l) {
            if (l <= 10000) {
                recordingView.showCountDown(l / 1000 + "");
                if (l <= 0) {
                    audioRecorder.completeRecord(true);
                }
            }
        }
    }
    /**
     * Sends whatever the input holds, including blank text, and sends nothing before status loads.
     * The input is cleared only when sendMessage3 accepts the message.
     */
    final void sendText() {
        String text = inputEdit.getText().toString();
        IMMessage message = MessageBuilder.createTextMessage(groupTid + "", SessionTypeEnum.Team, text);
        if (groupStatus != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("userType", groupStatus.type);
            message.setRemoteExtension(map);
            if (sendMessage3(message)) {
                inputEdit.setText("");
            }
        }
    }

    private boolean sendMessage3(IMMessage message) {
        // Students (type 2) are blocked while disable is 1; everyone else, and anyone before
        // status loads, may send. An accepted message is appended to the list at once, before the
        // server replies. Code 508, or code 507 with an exception, only shows a toast and leaves
        // the message in the list.
        boolean canSend = true;
        if (groupStatus != null) {
            if (groupStatus.type == 2) {
                if (groupStatus.disable == 1) {
                    canSend = false;
                }
            }
        }
        if (canSend) {
            NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new RequestCallbackWrapper<Void>() {

                @Override
                public void onResult(int code, Void result, Throwable exception) {
                    if (code == 200) {

                    } else if (code == 508) {
                        ToastUtil.show(GroupChatActivity.this, "群聊60秒内只能向1个学生发送1条消息，请先向它回复消息!");
                    } else if (code == 507 && exception != null) {
                        ToastUtil.show(GroupChatActivity.this, exception.getMessage());
                    }
                }
            });
            appendMessage(message);
            return true;
        }

        if (groupStatus.type == 2 && groupStatus.disable == 1) {
            ToastUtil.show(GroupChatActivity.this, "群组已开启禁言，只有老师和助教可发言");
        }
        return false;
    }

    private void appendMessage(IMMessage message) {
        messages.add(message);
        refreshListView(true);
    }

    private void syncSlides(ClassSlides.Slide[] slides) {
        // Sends the whole new slide list and a position to the server, first cancelling any
        // unfinished sync. A negative local index is reset to 0, and an index at or past the new
        // length is sent as 0: deleting the last of three slides at index 2 sends index 0. Null
        // entries are left out. On success the server's slides and index replace the local ones;
        // on failure the local list stays as it was.
        if (slidesRequest != null) {
            slidesRequest.cancelRequest();
        }
        showLoading("正在同步");
        PostChangeGroupSlideData data = new PostChangeGroupSlideData();
        JSONObject object = new JSONObject();
        try {
            object.put("groupId", groupStatus.id);
            if (classSlides.index < 0) {
                classSlides.index = 0;
            }
            object.put("index", classSlides.index >= slides.length ? 0 : classSlides.index);
            JSONArray array = new JSONArray();
            if (slides != null && slides.length > 0) {
                for (ClassSlides.Slide slide : slides) {
                    if (slide == null) {
                        continue;
                    }
                    JSONObject data1 = new JSONObject();
                    data1.put("content", slide.content);
                    data1.put("id", slide.id);
                    data1.put("name", slide.name);
                    data1.put("type", slide.type);
                    array.put(data1);
                }
            }
            object.put("slides", array);
        } catch (Exception e) {

        }
        data.jsonObject = object;
        slidesRequest = RequestManager.getInstance().postChangeGroupSlide(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                loadingDialog.dismiss();
                if (errorType != RequestManager.NO_ERROR) {
                    ToastUtil.show(GroupChatActivity.this, "同步失败");
                } else {
                    ClassSlides slides1 = (ClassSlides)obj;

                    classSlides.slides = slides1.slides;
                    classSlides.index = slides1.index;
                    refreshBlackboard();
                }
            }
        });
    }

    /**
     * Shows the included or not-included layout according to gift.included, the name, and a cover
     * resized to 50dp. The check button closes the dialog and opens the gift preview, and the
     * dialog width comes from a dimension resource.
     */
    private void showGiftDialog(final Gift gift) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_group_present, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        if (gift.included) {
            view.findViewById(R.id.layout_include).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_uninclude).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layout_include).setVisibility(View.GONE);
            view.findViewById(R.id.layout_uninclude).setVisibility(View.VISIBLE);
        }
        ((TextView)view.findViewById(R.id.text_name)).setText(gift.name);
        ImageView cover = (ImageView) view.findViewById(R.id.cover);
        int px = (int)getResources().getDimension(R.dimen.size_50dip);
        try {
            ImageLoader.getInstance().displayImage(cover, ImageUrlUtil.getResizedUrl(gift.cover, px), px, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.text_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GiftPreviewActivity.start(GroupChatActivity.this, gift, true, -1, new ArrayList<String>());
            }
        });
        view.findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int)getResources().getDimension(R.dimen.present_dialog_width);
        window.setAttributes(params);
    }

    private void queryGroupPresent(long giftId) {
        // The loading dialog stays up until the lookup ends, whether it succeeds or fails.
        showLoading(getResources().getString(R.string.loading));
        QueryGroupPresentData data = new QueryGroupPresentData();
        data.giftId = giftId;
        RequestManager.getInstance().queryGroupPresent(data, new RequestManager.CommonRequestListener() {
            @Override
            public void onComplete(int errorType, String errorDesc, Object obj) {
                loadingDialog.dismiss();
                if (errorType != RequestManager.NO_ERROR) {
                    ToastUtil.show(GroupChatActivity.this, errorDesc);
                } else {
                    Gift gift = (Gift) obj;
                    showGiftDialog(gift);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2001 inserts slides right after the current one: picked photos become image
        // slides (type 1), or a "text" extra becomes one text slide (type 2). The whole list then
        // goes to syncSlides. A missing classSlides is first created for this group at index 0.
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> existPhotos = data.getStringArrayListExtra("selects");
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupStatus.id;
                    classSlides.index = 0;
                }
                // Copies the slides up to and including the current index, then the photos, then
                // the remaining slides shifted by the photo count. Three slides at index 1 plus
                // two photos give s0, s1, p0, p1, s2. With no slides yet, the photos fill the
                // array from position 0.
                ClassSlides.Slide[] slideTemp = new ClassSlides.Slide[(classSlides.slides == null ? 0 : classSlides.slides.length) + existPhotos.size()];
                if (classSlides != null && classSlides.slides != null && classSlides.index < classSlides.slides.length) {
                    for (int i = 0 ; i <= classSlides.index; i++) {
                        slideTemp[i] = classSlides.slides[i];
                    }
                }
                for (int i = 0 ; i < existPhotos.size(); i++) {
                    String path = existPhotos.get(i);
                    ClassSlides.Slide slide = new ClassSlides.Slide();
                    slide.type = 1;
                    slide.content = path;

                    int index = i + 0;
                    if (classSlides != null && classSlides.slides != null && (classSlides.index != 0 || classSlides.slides.length > 0)) {
                        index = classSlides.index + i + 1;
                    }
                    slideTemp[index] = slide;
                }
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > classSlides.index + 1) {
                    for (int i = classSlides.index + 1; i < classSlides.slides.length; i++) {
                        slideTemp[existPhotos.size() + i] = classSlides.slides[i];
                    }
                }
                syncSlides(slideTemp);
            } else if (data != null && data.getStringExtra("text") != null) {
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupStatus.id;
                    classSlides.index = 0;
                }
                ClassSlides.Slide slide = new ClassSlides.Slide();
                slide.type = 2;
                slide.content = data.getStringExtra("text");
                // Same layout for a single text slide: three slides at index 1 give s0, s1, t, s2,
                // and with no slides the text slide alone goes to position 0.
                int length = classSlides == null ? 1 : (classSlides.slides == null ? 0 : classSlides.slides.length) + 1;
                ClassSlides.Slide[] slidesTemp = new ClassSlides.Slide[length];
                if (classSlides != null && classSlides.slides != null && classSlides.index < classSlides.slides.length) {
                    for (int i = 0 ; i <= classSlides.index; i++) {
                        slidesTemp[i] = classSlides.slides[i];
                    }
                }
                int index = 0;
                if (classSlides != null && classSlides.slides != null && (classSlides.index != 0 || classSlides.slides.length > 0)) {
                    index = classSlides.index + 1;
                }
                slidesTemp[index] = slide;
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > classSlides.index + 1) {
                    for (int i = classSlides.index + 1; i < classSlides.slides.length; i++) {
                        slidesTemp[i + 1] = classSlides.slides[i];
                    }
                }
                syncSlides(slidesTemp);
            }
        } else if (requestCode == 2004 && resultCode == Activity.RESULT_OK) {
            // Result 2004 marks the punch as done when "clocked" is set, then redraws.
            boolean hasPunch = data.getBooleanExtra("clocked", false);
            if (hasPunch) {
                groupStatus.hasPunch = 1;
            }
            refreshGroupInfo();
        } else if (requestCode == 2005 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> existPhotos = data.getStringArrayListExtra("selects");
                for (String path: existPhotos) {
                    File file = new File(path);
                    if (file.exists()) {
                        IMMessage message = MessageBuilder.createImageMessage(groupTid + "", SessionTypeEnum.Team, file, file.getName());
                        if (groupStatus != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("userType", groupStatus.type);
                            message.setRemoteExtension(map);
                            sendMessage3(message);
                        }
                    }
                }
            }
        } else if (requestCode == 2006 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // Result 2006 sends gifts to the chosen members, whose ids go into the message as
            // strings. For a type 0 album with only some courses picked, one message is sent per
            // picked course, so five courses with three picked give three course messages. With
            // all courses picked, or for other album types, one album message is sent. A type 0
            // album with no selection list sends nothing.
            HashMap<Long, GiftAlbum> result = (HashMap) data.getSerializableExtra("courses");
            long[] selectStudents = data.getLongArrayExtra("members");
            int sendType = data.getIntExtra("sendType", -1);
            JSONArray array = new JSONArray();
            if (selectStudents != null) {
                for (int i = 0; i < selectStudents.length; i++) {
                    array.put("" + selectStudents[i]);
                }
            }
            for (GiftAlbum album: result.values()) {
                if (album.type == 0) {
                    ArrayList<GiftAlbum.GiftCourse> giftCourses = album.getSelectCourses();
                    if (giftCourses == null || giftCourses.size() < album.courses.length) {
                        if (giftCourses != null) {
                            for (GiftAlbum.GiftCourse course: giftCourses) {
                                sendCourseGiftMessage(course, array, sendType);
                            }
                        }
                    } else {
                        sendAlbumGiftMessage(album, array, sendType);
                    }
                } else {
                    sendAlbumGiftMessage(album, array, sendType);
                }
            }
        } else if (requestCode == 2007 && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }
            // Result 2007 with "quit" closes the screen, opening the main screen first when it was
            // started with "jump". A "hasPunch" of 1 marks the punch as done.
            if (data.getBooleanExtra("quit", false)) {
                if (jumpToMain) {
                    Intent intent = new Intent(GroupChatActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
            int hasPunch = data.getIntExtra("hasPunch", -1);
            if (hasPunch == 1) {
                groupStatus.hasPunch = 1;
                refreshGroupInfo();
            }
        }
    }

    /**
     * Builds a custom message of type 101 for send type 0, carrying the recipient uids and the
     * gift id, and 103 otherwise. "count" is the number of chosen members. It is sent only once
     * status is loaded.
     */
    private void sendAlbumGiftMessage(GiftAlbum album, JSONArray array, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(groupTid + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", sendType == 0 ? 101 : 103);
        map.put("id", album.id);
        map.put("cover", album.cover);
        map.put("name", album.name);
        map.put("count", array.length());
        if (sendType == 0) {
            map.put("uids", array);
            map.put("giftID", album.getGift().id);
        }
        if (groupStatus != null) {
            map.put("userType", groupStatus.type);
            message.setRemoteExtension(map);
            sendMessage3(message);
        }
    }

    /**
     * Same message shape as the album case, for a single course, using types 102 and 104.
     */
    private void sendCourseGiftMessage(GiftAlbum.GiftCourse course, JSONArray array, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(groupTid + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", sendType == 0 ? 102 : 104);
        map.put("id", course.id);
        map.put("cover", course.cover);
        map.put("name", course.name);
        map.put("count", array.length());
        if (sendType == 0) {
            map.put("uids", array);
            map.put("giftID", course.getGift().id);
        }
        if (groupStatus != null) {
            map.put("userType", groupStatus.type);
            message.setRemoteExtension(map);
            sendMessage3(message);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the tools panel first, then the emotion picker, and only then the screen,
        // opening the main screen first when the screen was started with "jump".
        if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
            hideToolsPanel(true);
        } else if (emotionPicker.getVisibility() == View.VISIBLE) {
            hideEmotionPicker();
        } else {
            if (jumpToMain) {
                Intent intent = new Intent(GroupChatActivity.this, MainActivity.class);
                startActivity(intent);
            }
            this.finish();
        }
    }

    /**
     * Full-screen popup of actions for the slide at index: enlarge, delete (the same copying as
     * the blackboard delete), add, end the class, or cancel. The index is fixed when the menu
     * opens.
     */
    private void showPptPageMenu(final int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_chat_ppt_page_window, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.findViewById(R.id.big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (classSlides == null || classSlides.slides == null || classSlides.slides.length <= 0) {
                    return;
                }
                GroupSlideCoverActivity.start(GroupChatActivity.this, index);
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > 0) {
                    ClassSlides.Slide[] slides = new ClassSlides.Slide[classSlides.slides.length - 1];
                    for (int i = 0; i < slides.length; i++) {
                        if (i < index) {
                            slides[i] = classSlides.slides[i];
                        } else {
                            slides[i] = classSlides.slides[i + 1];
                        }
                    }
                    syncSlides(slides);
                }
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                new AddSlideTypeDialogFragment().show(getSupportFragmentManager(), "add");
            }
        });
        view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endClass();
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
}
