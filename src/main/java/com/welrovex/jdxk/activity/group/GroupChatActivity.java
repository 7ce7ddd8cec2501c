/*
 * Runs the chat screen for one NIM team. It shows the team's history and live messages in one
 * list, sends text, image, audio and custom course or gift messages, and adds class features: a
 * slide blackboard, a punch clock, a notice banner, a reward ranking and a two-page teacher tool
 * pager. onCreate builds the views, reads the intent, wires listeners and registers SDK observers.
 * History comes through MessageCacheManager's onMessages callback after loadMore; live messages,
 * status changes and custom notifications come through the registered observers. Server calls
 * report back to handleMessage by what-code, and the loaded groupStatus controls most UI decisions
 * and whether sending is allowed.
 */
package com.welrovex.jdxk.activity.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ChatMessageAdapter2;
import com.welrovex.jdxk.adapter.RewardAdapter;
import com.welrovex.jdxk.adapter.ViewArrayPagerAdapter;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.StudentTaskListActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.activity.photo.BigPptActivity;
import com.welrovex.jdxk.activity.photo.PhotoPickerActivity;
import com.welrovex.jdxk.activity.punch.ClockActivity;
import com.welrovex.jdxk.activity.punch.ClockTimeSettingActivity;
import com.welrovex.jdxk.activity.punch.PunchHistoryActivity;
import com.welrovex.jdxk.activity.user.AudioRecordActivity;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupStatus;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.bean.LiveRewardRanking;
import com.welrovex.jdxk.listener.ControlListener;
import com.welrovex.jdxk.listener.MessageClickListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.manager.MessageCacheManager;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupClassSlidesData;
import com.welrovex.jdxk.net.data.GetGroupStatusData;
import com.welrovex.jdxk.net.data.GetLiveRewardRankingData;
import com.welrovex.jdxk.net.data.GetStudentTaskListData;
import com.welrovex.jdxk.net.data.GroupClassData;
import com.welrovex.jdxk.net.data.GroupGagAllData;
import com.welrovex.jdxk.net.data.PostChangeGroupSlideData;
import com.welrovex.jdxk.net.data.QueryGroupPresentData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.HtmlUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ClockView;
import com.welrovex.jdxk.widget.EmotionPickerView;
import com.welrovex.jdxk.widget.LiveRewardRankView;
import com.welrovex.jdxk.widget.PPTBlackBoard;
import com.welrovex.jdxk.widget.RewardView;
import com.welrovex.jdxk.widget.SwitchView;
import com.welrovex.jdxk.widget.group.MessageLongClickPanel;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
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
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群组聊天界面
 */
public class GroupChatActivity extends AudioRecordActivity implements MessageClickListener, MessageCacheManager.MessageListener {
    /*消息列表*/
    private ListView listView;

    /*消息列表的适配器*/
    private ChatMessageAdapter2 messageAdapter;

    /*消息列表*/
    private ArrayList<IMMessage> messages;

    /*改为文字输入按钮*/
    private ImageView changeToTextButton;

    /*改为语音输入按钮*/
    private ImageView changeToRecordButton;

    /*表情按钮*/
    private ImageView emojiButton;

    /*照片按钮*/
    private ImageView photoButton;

    /*更多按钮*/
    private ImageView moreButton;

    /*切换到输入面板*/
    private ImageView showInputPanelButton;

    /*切换到学生面板*/
    private ImageView showStudentPanelButton;

    /*打赏按钮*/
    private ImageView rewardButton;

    /*今日任务图标*/
    private ImageView todayTaskView;

    /*输入面板*/
    private LinearLayout inputPanel;

    /*学生面板*/
    private FrameLayout studentPanel;

    /*发送按钮*/
    private TextView sendButton;

    /*输入框*/
    private EditText inputEdit;

    /*老师功能面板*/
    private LinearLayout teacherToolsLayout;

    /*断网提示*/
    private LinearLayout netBrokenLayout;

    /*标题*/
    private RelativeLayout titleLayout;

    /*根布局*/
    private FrameLayout rootView;

    /*加载提示*/
    private FrameLayout loadingLayout;

    /*底部工具栏*/
    private FrameLayout bottomLayout;

    /*开始上课布局*/
    private FrameLayout startCourseLayout;

    /*送课布局*/
    private FrameLayout sendCourseLayout;

    /*全员禁言布局*/
    private FrameLayout gagAllLayout;

    /*内容区布局*/
    private FrameLayout contentLayout;

    /*收件箱*/
    private FrameLayout inboxLayout;

    /*公告*/
    private FrameLayout noticeLayout;

    /*课程表*/
    private FrameLayout curriculumLayout;

    /*打卡时间要求*/
    private FrameLayout clockRequireLayout;

    /*踢人*/
    private FrameLayout deleteMemberLayout;

    /*作业管理*/
    private FrameLayout assignmentLayout;

    /*全员禁言开关*/
    private SwitchView gagAllSwitch;

    /*时钟控件*/
    private ClockView clockView;

    /*黑板*/
    private PPTBlackBoard blackboard;

    /*表情选择器*/
    private EmotionPickerView emojiPicker;

    /*组状态请求*/
    private BaseRequest statusRequest;

    /*过滤老师消息*/
    private TextView filterMessageButton;

    /*开始上课图标*/
    private ImageView startCourseIcon;

    /*开始上课文字*/
    private TextView startCourseText;

    /*标题文字*/
    private TextView titleText;

    /*打卡按钮*/
    private TextView clockButton;

    /*打卡按钮所在布局*/
    private FrameLayout clockButtonLayout;

    /*老师功能按钮页*/
    private ViewPager teacherToolsPager;

    /*老师功能按钮页适配器*/
    private ViewArrayPagerAdapter teacherToolsAdapter;

    /*老师功能按钮页指示器*/
    private ImageView[] teacherToolIndicators;

    /*我的作业页*/
    private LinearLayout myAssignmentLayout;

    /*我的作业图标*/
    private ImageView myAssignmentImage;

    /*长按功能面板*/
    private MessageLongClickPanel chatViewHelper;

    /*当前teamId*/
    private String teamId;

    /*幻灯片*/
    private ClassSlides classSlides;

    /*是否是跳转过来的*/
    private boolean fromJump;

    /*最后的消息*/
    private IMMessage lastMessage;
    /*老师消息*/
    private ArrayList<IMMessage> teacherMessages;

    /*开始上课请求*/
    private BaseRequest classRequest;

    /*开始上课要发送的数据*/
    private GroupClassData classData;

    /*下课请求*/
    private BaseRequest endClassRequest;

    /*下课发送的数据*/
    private GroupClassData endClassData;

    /*ppt上传请求*/
    private BaseJsonRequest slidesPostRequest;

    /*ppt上传数据*/
    private PostChangeGroupSlideData slidesPostData;

    /*ppt请求*/
    private BaseRequest slidesRequest;

    /*ppt请求参数*/
    private GetGroupClassSlidesData slidesData;

    /*作业列表请求*/
    private BaseRequest taskListRequest;

    /*学生任务列表数据*/
    private GetStudentTaskListData taskListData;

    /*打赏弹幕*/
    private RewardView rewardView;

    /*打赏适配器*/
    private RewardAdapter rewardAdapter;

    /*排行榜打赏面板*/
    private LiveRewardRankView rewardRankView;

    /*排行榜请求*/
    private BaseRequest<BaseResponseData> rewardRankRequest;

    /*打赏排行*/
    private ArrayList<LiveRewardRanking> rewardRankings;

    /*排行榜时间戳*/
    private long rewardTimestamp;

    /*打赏总金额*/
    private int totalReward;

    /*组状态*/
    public GroupStatus groupStatus;

    /*小组公告*/
    FrameLayout groupNoticeLayout;
    /*小组公告文字*/
    EditText groupNoticeText;
    /*收起按钮*/
    TextView noticeCollapseButton;
    /*展开按钮*/
    TextView noticeExpandButton;

    /*展开的公告内容*/
    LinearLayout collapseContent;

    /*展开文字*/
    TextView collapseText;

    /*当前实例*/
    public static GroupChatActivity instance;

    /*按群组id保存的界面*/
    public static HashMap<Long, ArrayList<GroupChatActivity>> openedActivities = new HashMap<>();

    /*状态监听*/
    Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // The banner also stays up while groupStatus is still null, so a failed status load
            // keeps it visible even when the SDK is online; any other status code hides it once
            // status has loaded.
            if (statusCode == StatusCode.NET_BROKEN || groupStatus == null) {
                netBrokenLayout.setVisibility(View.VISIBLE);
            } else {
                netBrokenLayout.setVisibility(View.GONE);
            }
        }
    };

    /*键盘是否显示*/
    private boolean keyboardVisible = false;

    /*老师消息过滤标识*/
    private boolean teacherOnlyMode = false;

    /*键盘高度*/
    private int keyboardHeight = 0;

    /*老师账号标记*/
    private HashMap<String, Boolean> teacherAccountMap = new HashMap<>();

    /*消息监听*/
    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Null or empty batches are dropped here; handleMessages does its own per-message team
            // filtering, because this observer receives messages for every session.
            if (messages != null && !messages.isEmpty()) {
                handleMessages(messages);
            }
        }
    };

    /*消息状态变化监听*/
    Observer<IMMessage> messageStatusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage imMessage) {
            // The SDK reports status changes for every session, so only messages whose session is
            // this team id reach updateMessageStatus.
            if (isCurrentTeam(imMessage)) {
                updateMessageStatus(imMessage);
            }
        }
    };

    /*第一次加载*/
    private boolean firstLoad = true;

    /*插入的位置*/
    private int insertIndex = 0;


    /*老师工具是否在动画中*/
    private boolean teacherToolsAnimating = false;

    /*自定义消息监听*/
    Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification customNotification) {
            // Custom notifications are not filtered by team here; handleCustomNotification decides
            // by the notification content alone.
            handleCustomNotification(customNotification);
        }
    };

    /**
     * 附加用户类型后发送消息，返回是否已发送
     */
    public static boolean sendWithUserType(IMMessage message) {
        // Returns false without sending when no screen is currently created or its group status
        // has not loaded; otherwise the result is whatever sendMessage2 returns, which is false
        // when the group is muted for member type 2.
        boolean result = false;
        if (instance != null && instance.groupStatus != null) {
            // An existing remote extension is reused and only "userType" is added or overwritten,
            // so other keys the caller put in survive; a null extension is replaced by a new map.
            Map<String, Object> map = message.getRemoteExtension();
            if (map == null) {
                map = new HashMap<>();
            }
            map.put("userType", instance.groupStatus.type);
            message.setRemoteExtension(map);
            result = instance.sendMessage2(message);
        }
        return result;
    }

    /*启动Activity*/
    public static void start2(Context context, String teamId, Group group) {
        // The "tId" and "group" extras are the ones loadIntentData reads; no "jump" extra is set,
        // so a screen started this way has fromJump false and returns a result on close instead of
        // relaunching MainActivity.
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("tId", teamId);
        intent.putExtra("group", group);
        context.startActivity(intent);
    }

    /*处理Handler消息*/
    @Override
    public void handleMessage(Message msg) {
        // Server callbacks and delayed work post their results here by what-code, so view changes
        // for every request are made in this one switch.
        super.handleMessage(msg);
        switch (msg.what) {
            case 100:
                /*加载组状态失败*/
                netBrokenLayout.setVisibility(View.VISIBLE);
                break;
            case 101:
                /*加载组状态成功*/
                loadingLayout.setVisibility(View.GONE);
                // A successful status load does not prove the IM connection is up, so the banner
                // is hidden only when the SDK is not in NET_BROKEN.
                if (NIMClient.getStatus() != StatusCode.NET_BROKEN) {
                    netBrokenLayout.setVisibility(View.GONE);
                }
                // The adapter learns the group id and the member type from the loaded status,
                // replacing the values set from the intent's Group in loadIntentData.
                messageAdapter.setGroupId(groupStatus.id);
                messageAdapter.setMemberType(groupStatus.type);

                // Only member types 0 and 1 get the reward ranking; type 2 instead gets the reward
                // button in refreshGroupUi.
                if (groupStatus != null && (groupStatus.type == 0 || groupStatus.type == 1)) {
                    loadRewardRanking();
                }

                // Every successful status load, including the reload from onNewIntent and from
                // handleCustomMessage, refreshes today's tasks and redraws the whole group UI.
                loadTodayTasks();
                refreshGroupUi();
                break;
            case 104:
                /*设置全员禁言失败*/
                int disable = msg.arg1;
                // setGagAll puts the opposite of the requested value in arg1, so on failure the
                // switch returns to where it was before the toggle; for example, turning mute on
                // calls setGagAll(1), a failure sends arg1 0, and the switch is unchecked again.
                if (disable == 0) {
                    gagAllSwitch.setChecked(false);
                } else if (disable == 1) {
                    gagAllSwitch.setChecked(true);
                }
                break;
            case 105:
                /*加载ppt成功*/
                refreshSlides();
                break;
            case 106:
                /*加载礼物成功*/
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                Gift gift = (Gift) msg.obj;
                if (gift != null) {
                    showGiftDialog(gift);
                }
                break;
            case 107:
                /*加载礼物失败*/
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(GroupChatActivity.this, (String) msg.obj);
                break;
            case 108:
                /*开始上课成功*/
                groupStatus.inClass = 1;
                if (classSlides != null) {
                    classSlides.slides = new ClassSlides.Slide[0];
                    classSlides.index = 0;
                }
                refreshGroupUi();
                // The pager only slides away here if no show animation is running, because
                // hideTeacherTools does nothing while teacherToolsAnimating is set.
                hideTeacherTools(true);
                blackboard.setPageDatas(new ClassSlides.Slide[0]);
                break;
            case 110:
                /*结束上课成功*/
                groupStatus.inClass = 0;
                if (classSlides != null) {
                    classSlides.slides = new ClassSlides.Slide[0];
                    classSlides.index = 0;
                }
                refreshGroupUi();
                hideTeacherTools(true);
                blackboard.setPageDatas(new ClassSlides.Slide[0]);
                break;
            case 112:
                /*同步PPT失败*/
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                break;
            case 113:
                /*同步PPT成功*/
                refreshSlides();
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                break;
            case 114:
                /*展示任务图标*/
                myAssignmentImage.setVisibility(View.VISIBLE);
                if (groupStatus == null || groupStatus.type == 2) {
                    todayTaskView.setVisibility(View.VISIBLE);
                }
                break;
            case 115:
                /*隐藏任务图标*/
                myAssignmentImage.setVisibility(View.GONE);
                todayTaskView.setVisibility(View.GONE);
                break;
            case 116:
                /*刷新排行榜*/
                rewardRankView.setData(rewardRankings, rewardTimestamp, totalReward);
                if (rewardRankings.size() > 0) {
                    rewardRankView.setVisibility(View.VISIBLE);
                } else {
                    rewardRankView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        // pendingTag is a field of the base activity; it is set before any view or request work
        // starts.
        pendingTag = "群组聊天页";
        // Order matters: loadIntentData sets the adapter on the list and toggles the banner, so
        // the views must exist; registerObservers needs teamId from the intent as its
        // MessageCacheManager key.
        initViews();
        loadIntentData();
        setListeners();
        registerObservers(true);
        // instance is assigned last and cleared in onDestroy, so sendWithUserType only sends
        // through a fully created screen.
        instance = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only teamId is taken from the new intent; the history sync and the status request that
        // follow both use it.
        teamId = intent.getStringExtra("tId");
        loadMore((IMMessage) null, true);
        loadGroupStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK is told that this team is the open conversation while the screen is resumed;
        // onPause sets it back to none.
        NIMClient.getService(MsgService.class).setChattingAccount(teamId + "", SessionTypeEnum.Team);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A slide post still in flight is destroyed so its callback no longer reaches this screen.
        if (slidesPostRequest != null) {
            slidesPostRequest.destory();
        }
        // The same observer objects created as fields are passed again with false, which is what
        // the SDK needs to unregister them.
        registerObservers(false);
        // The shared MediaManager is released when the screen goes, stopping its playback.
        MediaManager.getInstance().release();
        instance = null;
    }

    /*注册监听器*/
    private void registerObservers(boolean register) {
        // One method registers and unregisters through its flag, so the two paths always stay
        // symmetrical over the four SDK observers and the cache listener.
        MsgServiceObserve msgServiceObserve = NIMClient.getService(MsgServiceObserve.class);
        msgServiceObserve.observeReceiveMessage(messageObserver, register);
        msgServiceObserve.observeMsgStatus(messageStatusObserver, register);
        msgServiceObserve.observeCustomNotification(customNotificationObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, register);

        if (register) {
            // The cache listener is keyed by teamId, so onMessages receives only history synced
            // for this team.
            MessageCacheManager.getInstance().addListener(teamId, this);
        } else {
            MessageCacheManager.getInstance().removeListener(teamId, this);
        }
    }

    /*初始化视图*/
    private void initViews() {
        // Sets up the base class's recording views, including pressRecordText, which showTextInput
        // and showVoiceInput toggle.
        initRecordViews();
        chatViewHelper = new MessageLongClickPanel(this);

        titleText = (TextView) findViewById(R.id.title_text);
        listView = (ListView) findViewById(R.id.listview);
        // Headers are added here, before loadIntentData sets the adapter, which older ListView
        // versions require.
        setupLoadingHeader(listView);
        initListHeaderFooter();
        rootView = (FrameLayout) findViewById(R.id.root_view);
        loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
        netBrokenLayout = (LinearLayout) findViewById(R.id.layout_net_broken);
        contentLayout = (FrameLayout) findViewById(R.id.layout_content);
        ImageView rightView = (ImageView) findViewById(R.id.title_right);
        rightView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_title_right_icon));
        changeToTextButton = (ImageView) findViewById(R.id.change_to_text);
        changeToRecordButton = (ImageView) findViewById(R.id.change_to_record);
        emojiButton = (ImageView) findViewById(R.id.emoj_image);
        photoButton = (ImageView) findViewById(R.id.photo_image);
        moreButton = (ImageView) findViewById(R.id.more_image);
        sendButton = (TextView) findViewById(R.id.send_text);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        bottomLayout = (FrameLayout) findViewById(R.id.layout_bottom);
        filterMessageButton = (TextView) findViewById(R.id.text_bt_filter_msg);
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        showInputPanelButton = (ImageView) findViewById(R.id.image_show_input_panel);
        showStudentPanelButton = (ImageView) findViewById(R.id.image_show_student_panel);
        inputPanel = (LinearLayout) findViewById(R.id.layout_input_panel);
        studentPanel = (FrameLayout) findViewById(R.id.layout_student_panel);
        teacherToolsLayout = (LinearLayout) findViewById(R.id.teacher_tools_layout);

        teacherToolsPager = (ViewPager) findViewById(R.id.pager_teacher_tools);
		/*界面当中用到的view*/
        View teacherToolsPage1 = LayoutInflater.from(this).inflate(R.layout.pager_group_teachers_tools1, null);
        View teacherToolsPage2 = LayoutInflater.from(this).inflate(R.layout.pager_group_teachers_tools2, null);

        teacherToolsAdapter = new ViewArrayPagerAdapter(new View[]{teacherToolsPage1, teacherToolsPage2});
        teacherToolsPager.setAdapter(teacherToolsAdapter);

        // The indicator array takes the first two children of the indicator layout, one per pager
        // page; onPageSelected loops over it to highlight the current page.
        teacherToolIndicators = new ImageView[2];
        LinearLayout teacherToolIndicatorLayout = (LinearLayout) findViewById(R.id.ll_teacher_tools_indicator);
        teacherToolIndicators[0] = (ImageView) teacherToolIndicatorLayout.getChildAt(0);
        teacherToolIndicators[1] = (ImageView) teacherToolIndicatorLayout.getChildAt(1);

        myAssignmentLayout = (LinearLayout) findViewById(R.id.layout_my_assignment);
        myAssignmentImage = (ImageView) findViewById(R.id.image_my_assignment);

        assignmentLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.layout_assignment);
        noticeLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.layout_notice);
        startCourseLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.start_course);
        sendCourseLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.send_course);
        inboxLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.layout_inbox);
        gagAllLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.gag_all);
        gagAllSwitch = (SwitchView) teacherToolsPage1.findViewById(R.id.switch_gag_all);
        deleteMemberLayout = (FrameLayout) teacherToolsPage2.findViewById(R.id.layout_delete_member);

        curriculumLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.layout_curriculum);
        clockRequireLayout = (FrameLayout) teacherToolsPage1.findViewById(R.id.layout_clock_require);
        clockView = (ClockView) findViewById(R.id.clock);
        blackboard = (PPTBlackBoard) findViewById(R.id.blackboard);
        clockButton = (TextView) findViewById(R.id.text_bt_clock);
        clockButtonLayout = (FrameLayout) findViewById(R.id.layout_bt_clock);
        startCourseIcon = (ImageView) teacherToolsPage1.findViewById(R.id.image_start_course);
        startCourseText = (TextView) teacherToolsPage1.findViewById(R.id.text_start_course);

        groupNoticeLayout = (FrameLayout) findViewById(R.id.layout_group_notice);
        groupNoticeText = (EditText) findViewById(R.id.content_group_notice);
        // Returning false from onCreateActionMode stops the selection action mode, so the notice
        // text offers no copy or paste menu.
        groupNoticeText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        noticeCollapseButton = (TextView) findViewById(R.id.text_group_notice_collapse);
        noticeExpandButton = (TextView) findViewById(R.id.text_group_notice_expand);
        collapseContent = (LinearLayout) findViewById(R.id.layout_collapse_content);
        collapseText = (TextView) findViewById(R.id.text_collapse_content);
        todayTaskView = (ImageView) findViewById(R.id.agc_tv_today_task);

        rewardButton = (ImageView) findViewById(R.id.agc_iv_reward);
        rewardView = ((RewardView) findViewById(R.id.rewardview));
        rewardRankView = ((LiveRewardRankView) findViewById(R.id.reward_rank_view));

        // The blackboard takes the full screen width and a 4:3 height; for example, a width of
        // 1080 gives a height of 810.
        int[] screensize = CommonUtils.getScreenSizeFromApp();
        int width = screensize[0];
        int height = width * 3 / 4;
        LinearLayout.LayoutParams pptParams = new LinearLayout.LayoutParams(width, height);
        blackboard.setLayoutParams(pptParams);

        emojiPicker = (EmotionPickerView) findViewById(R.id.emoji_picker);
        // The picker sends either the "/DEL" marker, which is turned into a real delete key press
        // so the edit deletes as normal, or emoji text to insert.
        emojiPicker.bind(new com.welrovex.jdxk.listener.MessageListener() {
            @Override
            public void onMessage(String emjo) {
                Editable editable = inputEdit.getText();
                if (emjo.equals("/DEL")) {
                    inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    int start = inputEdit.getSelectionStart();
                    int end = inputEdit.getSelectionEnd();
                    // After the clamp start is never negative, so the replace always runs from
                    // start to end; with a plain cursor the two are equal and the emoji is
                    // inserted at the cursor.
                    if (start < 0) {
                        start = 0;
                    }
                    editable.replace(start, start >= 0 ? end : 0, emjo);
                }
            }
        });
    }

    /*初始化列表头部*/
    private void initListHeaderFooter() {
        // Two 1 px spacer views are added around the list rows; together with the loading header
        // they are why position math below adds getHeaderViewsCount.
        View headerView = new View(this);
        View footerView = new View(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
        headerView.setLayoutParams(layoutParams);
        footerView.setLayoutParams(layoutParams);
        listView.addHeaderView(footerView);
        listView.addFooterView(headerView);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is used as an index into whichever list the adapter currently shows,
                // teacherMessages or messages; header and footer rows report a negative id, so the
                // bounds checks ignore them.
                IMMessage imMessage = null;
                if (teacherOnlyMode) {
                    if (id < 0 || id >= teacherMessages.size()) return;
                    imMessage = teacherMessages.get((int) id);
                } else {
                    if (id < 0 || id >= messages.size()) return;
                    imMessage = messages.get((int) id);
                }
                // Custom messages carry their kind in the remote extension's "type"; only 101 to
                // 108 respond to a tap, and each kind opens a different screen.
                if (imMessage.getMsgType() == MsgTypeEnum.custom) {
                    Map<String, Object> map = imMessage.getRemoteExtension();
                    int type = (int) map.get("type");
                    if (type == 101 || type == 103 || type == 104
                            || type == 102 || type == 105 || type == 106 || type == 107 || type == 108) {
                        int clickType = (int) map.get("type");
                        // Types 101 and 102 are the gift forms written by sendAlbumMessage and
                        // sendCourseMessage when sendType is 0; they carry "giftID" and open the
                        // gift dialog through loadGift.
                        if (clickType == 102 || clickType == 101) {
                            // Decoded extension numbers can arrive as Integer or Long, so the int
                            // cast is tried first and the long cast runs after a
                            // ClassCastException; the other branches try long first, then int.
                            long giftId = 0;
                            try {
                                giftId = (int) map.get("giftID");
                            } catch (Exception e) {
                                giftId = (long) map.get("giftID");
                            }
                            loadGift(giftId);
                        } else if (clickType == 104) {
                            // Type 104 is the plain course message from sendCourseMessage and
                            // opens the course screen by "id".
                            long sid = 0;
                            try {
                                sid = (long) map.get("id");
                            } catch (Exception e) {
                                sid = (int) map.get("id");
                            }
                            // A missing or non-positive id leaves the tap without effect.
                            if (sid > 0) {
                                Intent intent = new Intent(GroupChatActivity.this, CourseActivity.class);
                                intent.putExtra("courseId", sid);
                                startActivity(intent);
                            }
                        } else if (clickType == 103) {
                            // Type 103 is the plain album message from sendAlbumMessage and opens
                            // the album screen by "id".
                            long aid = 0;
                            try {
                                aid = (long) map.get("id");
                            } catch (Exception e) {
                                aid = (int) map.get("id");
                            }
                            if (aid > 0) {
                                Intent intent = new Intent(GroupChatActivity.this, AlbumActivity.class);
                                intent.putExtra("albumId", aid);
                                startActivity(intent);
                            }
                        } else if (clickType == 105) {
                            long lid = 0;
                            try {
                                lid = (long) map.get("id");
                            } catch (Exception e) {
                                lid = (int) map.get("id");
                            }
                            if (lid > 0) {
                                Intent intent = new Intent(GroupChatActivity.this, LiveDetailActivity.class);
                                intent.putExtra("liveId", lid);
                                startActivity(intent);
                            }
                        } else if (clickType == 106) {
                            long gId = 0;
                            try {
                                gId = (long) map.get("id");
                            } catch (Exception e) {
                                gId = (int) map.get("id");
                            }
                            if (gId > 0) {
                                Intent intent = new Intent(GroupChatActivity.this, GroupActivity.class);
                                intent.putExtra("groupId", gId);
                                startActivity(intent);
                            }
                        } else if (clickType == 107) {
                            long packageid = 0;
                            try {
                                packageid = (long) map.get("id");
                            } catch (Exception e) {
                                packageid = (int) map.get("id");
                            }
                            if (packageid > 0) {
                                Intent intent = new Intent(GroupChatActivity.this, TryStudyEntrenceActivity.class);
                                intent.putExtra("packageId", packageid);
                                startActivity(intent);
                            }
                        } else if (clickType == 108) {
                            String webShareUrl = "";
                            try {
                                webShareUrl = (String) map.get("webShareUrl");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only http and https links open in the web screen; an empty value or
                            // any other scheme is ignored.
                            if (!TextUtils.isEmpty(webShareUrl) && isWebUrl(webShareUrl)) {
                                Intent intent = new Intent(GroupChatActivity.this, WebActivity.class);
                                intent.putExtra("url", webShareUrl);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the list closes only the first open layer, in the order tool pager,
                // emoji picker, keyboard, and returns false so the list still scrolls and gets
                // item clicks.
                if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    hideTeacherTools(true);
                } else if (emojiPicker.getVisibility() == View.VISIBLE) {
                    hideEmojiPicker();
                } else if (keyboardVisible) {
                    hideKeyboard();
                }
                return false;
            }
        });
        /*键盘的监听*/
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the window's root height and this layout's height is measured on
                // every layout pass; the first non-zero gap is kept in keyboardHeight as a
                // baseline, and only a gap more than 100 px above it counts as the keyboard. For
                // example, a baseline of 72 and a later gap of 900 gives 828, so the keyboard is
                // shown.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff != 0 && keyboardHeight == 0) {
                    keyboardHeight = heightDiff;
                }
                if (heightDiff - keyboardHeight > 100) {
                    keyboardVisible = true;
                    // If the newest row was already in view, the list jumps to the bottom so it
                    // stays above the keyboard; a user reading older rows is left where they are.
                    if (listView.getLastVisiblePosition() + listView.getHeaderViewsCount() >= messageAdapter.getCount() - 1) {
                        listView.setSelectionFromTop(listView.getAdapter().getCount() + listView.getHeaderViewsCount() - 1, 0);
                    }
                    // A visible keyboard closes the emoji picker and hides the tool pager without
                    // animation.
                    hideEmojiPicker();                    // 软键盘已经显示
                    hideTeacherTools(false);
                } else {
                    keyboardVisible = false;                    // 软键盘已经隐藏
                }
            }
        });
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the screen was opened with the "jump" extra, closing it relaunches
                // MainActivity; otherwise prepareResult hands the schedule and tid back to the
                // caller.
                if (fromJump) {
                    Intent intent = new Intent(GroupChatActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    prepareResult();
                }
                finish();
            }
        });
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus != null) {
                    MobclickAgent.onEvent(GroupChatActivity.this, "Group_group_disturb");
                    Intent intent = new Intent(GroupChatActivity.this, GroupDetailActivity.class);
                    intent.putExtra("groupId", groupStatus.id);
                    // Request 2007 comes back in onActivityResult with "quit" and "hasPunch".
                    startActivityForResult(intent, 2007);
                }
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            private int start;
            private int count;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The changed range is kept so afterTextChanged converts emoji codes only in the
                // text that was just typed or pasted.
                this.start = start;
                this.count = count;
                moreButton.clearAnimation();
                // Non-empty text swaps the photo and more buttons for the send button; when empty,
                // the more button returns only for a loaded status whose type is not 2.
                if (inputEdit.getText() != null && inputEdit.getText().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    photoButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    photoButton.setVisibility(View.VISIBLE);
                    if (groupStatus != null && groupStatus.type != 2) {
                        moreButton.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                HtmlUtils.insertEmojiSpans(GroupChatActivity.this, editable, start, count);
            }
        });
        blackboard.setmOnPptTitleClickListener(new PPTBlackBoard.OnPptTitleClickListener() {
            @Override
            public void onTitleLeftClick() {
                if (fromJump) {
                    Intent intent = new Intent(GroupChatActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    prepareResult();
                }
                finish();
            }

            @Override
            public void onTitleRightClick() {
                if (groupStatus != null) {
                    MobclickAgent.onEvent(GroupChatActivity.this, "Group_group_disturb");
                    Intent intent = new Intent(GroupChatActivity.this, GroupDetailActivity.class);
                    intent.putExtra("groupId", groupStatus.id);
                    startActivityForResult(intent, 2007);
                }
            }
        });
        /*改为语音输入*/
        changeToRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceInput();
            }
        });
        /*改为文字输入*/
        changeToTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextInput();
                showKeyboard(inputEdit);
            }
        });
        /*toggle teacher tools*/
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the teacher tool pager; the emoji picker is closed before the pager is
                // shown.
                MobclickAgent.onEvent(GroupChatActivity.this, "Group_all");
                if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    hideTeacherTools(true);
                } else {
                    hideEmojiPicker();
                    if (keyboardVisible) {
                        // When the keyboard is open, the flag is set before hiding it, so the
                        // layout listener's hideTeacherTools calls do nothing while the keyboard
                        // closes; after 300 ms the pager is shown without animation and that path
                        // clears the flag.
                        teacherToolsAnimating = true;
                        hideKeyboard();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTeacherTools(false);
                            }
                        }, 300);
                    } else {
                        hideKeyboard();
                        showTeacherTools(true);
                    }
                }
            }
        });
        /*发图片*/
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEmojiPicker();
                hideTeacherTools(true);
                hideKeyboard();
                // The picked image paths come back under request 2005 as a "selects" list, and
                // each one becomes an image message.
                PhotoPickerActivity.launch(GroupChatActivity.this, false, true, 9, 1, false, 2005, 0);
            }
        });
        /*开课下课*/
        startCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and ends class, depending on the loaded inClass value.
                if (groupStatus.inClass == 1) {
                    endClass();
                } else {
                    MobclickAgent.onEvent(GroupChatActivity.this, "Group_teacher_class");
                    startClass();
                }
            }
        });
        /*老师收件箱*/
        inboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, GroupInboxActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                startActivity(intent);
                hideTeacherTools(true);
            }
        });

        /*送课*/
        sendCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending a course needs the group id, so the tap is ignored until status has
                // loaded; the choice comes back under request 2006.
                if (groupStatus == null) return;
                MobclickAgent.onEvent(GroupChatActivity.this, "Group_teacher_gift");
                Intent intent = new Intent(GroupChatActivity.this, SelectAlbumActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                intent.putExtra("groupType", 0);
                startActivityForResult(intent, 2006);
                hideTeacherTools(true);
            }
        });
        /*作业管理*/
        assignmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, TeacherAssignmentsActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                startActivity(intent);
                hideTeacherTools(true);
            }
        });
        /*删人*/
        deleteMemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, DeleteMembersActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                intent.putExtra("creator", groupStatus.creatorId);
                intent.putExtra("teachers", groupStatus.teacherIds);
                startActivity(intent);
                hideTeacherTools(true);
            }
        });
        /*黑板控制监听*/
        blackboard.setOnBlackboardChangeListener(new ControlListener() {
            /*导入幻灯片*/
            @Override
            public void onReset() {
                // An insertIndex of -1 makes onActivityResult place the picked slides before every
                // existing one; for example, 3 slides plus 2 picks give new0, new1, old0, old1,
                // old2.
                insertIndex = -1;
                PhotoPickerActivity.launch(GroupChatActivity.this, true, true, 9, 1, true, 2001, 0);
            }

            /*切换当前页*/
            @Override
            public void onSelect(int index) {
                // Only member types other than 2 push page changes. The pending post is cancelled
                // at once, and the sync runs 500 ms later only if the blackboard is still on that
                // page, so fast swiping posts just the page it stops on.
                if (groupStatus.type != 2) {
                    if (classSlides.index != index) {
                        if (slidesPostRequest != null) {
                            slidesPostRequest.cancelRequest();
                        }
                        final int position = index;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (position == blackboard.getIndex()) {
                                    classSlides.index = position;
                                    syncSlides(classSlides.slides);
                                }
                            }
                        }, 500);
                    }
                }
            }

            /*点击幻灯片页*/
            @Override
            public void onRemove(int index) {
                // A tap first closes any open layer, in the same order as a list touch; only with
                // nothing open does it act, opening full-screen slides for type 2 and the page
                // action popup for other types.
                if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    hideTeacherTools(true);
                } else if (emojiPicker.getVisibility() == View.VISIBLE) {
                    hideEmojiPicker();
                } else if (keyboardVisible) {
                    hideKeyboard();
                } else {
                    if (groupStatus.type == 2) {
                        Intent intent = new Intent(GroupChatActivity.this, BigPptActivity.class);
                        intent.putExtra("slides", classSlides.slides);
                        intent.putExtra("position", index);
                        startActivity(intent);
                    } else {
                        showPptPopup(index);
                    }
                }
            }
        });
        /*表情选择器*/
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap swaps the picker for the keyboard. Opening waits 200 ms after
                // hiding the keyboard so the picker appears once the keyboard is gone; either way
                // the input switches to text.
                if (emojiPicker.getVisibility() == View.VISIBLE) {
                    hideEmojiPicker();
                    showKeyboard(inputEdit);
                } else {
                    hideTeacherTools(true);
                    hideKeyboard();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showEmojiPicker();
                        }
                    }, 200);
                }
                showTextInput();
            }
        });
        /*发文字*/
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
        /*全员禁言开关*/
        gagAllSwitch.setOnStateChangedListener(new SwitchView.StateChangedListener() {
            @Override
            public void toggleToOn(View v) {
                // The switch is set at once and the server call follows; a failure reverts it
                // through handler case 104.
                gagAllSwitch.setChecked(true);
                setGagAll(1);
            }

            @Override
            public void toggleToOff(View v) {
                gagAllSwitch.setChecked(false);
                setGagAll(0);
            }
        });
        /*过滤老师留言*/
        filterMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the filter points the adapter back at the full list and scrolls to the
                // bottom; entering it rebuilds the teacher list from scratch.
                if (teacherOnlyMode) {
                    teacherOnlyMode = false;
                    filterMessageButton.setText("只看老师消息");
                    messageAdapter.setMessages(messages);
                    refreshMessageList(true);
                } else {
                    MobclickAgent.onEvent(GroupChatActivity.this, "Group_teacher_only");
                    showTeacherOnlyMessages();
                }
            }
        });
        /*小组公告*/
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, GroupNoticeEditActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                intent.putExtra("notice", groupStatus.notice);
                startActivityForResult(intent, 2009);
                hideTeacherTools(true);
            }
        });
        // noticeCollapseButton opens the full notice through expandNotice, and noticeExpandButton
        // folds it back through collapseNotice.
        noticeCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandNotice();
            }
        });
        noticeExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseNotice();
            }
        });
        /*课程表*/
        curriculumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, GroupShedulesActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                intent.putExtra("type", groupStatus.type);
                startActivity(intent);
                hideTeacherTools(true);
            }
        });
        /*打卡要求*/
        clockRequireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current window is passed both as the current values and as the initial
                // values; request 2008 returns the new start, end and description.
                Intent intent = new Intent(GroupChatActivity.this, ClockTimeSettingActivity.class);
                intent.putExtra("groupId", groupStatus.id);
                intent.putExtra("startCurrent", groupStatus.punchStart);
                intent.putExtra("endCurrent", groupStatus.punchEnd);
                intent.putExtra("start", groupStatus.punchStart);
                intent.putExtra("end", groupStatus.punchEnd);
                intent.putExtra("desc", groupStatus.punchDesc);
                startActivityForResult(intent, 2008);
                hideTeacherTools(true);
            }
        });
        /*显示输入面板*/
        showInputPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputPanel.getVisibility() != View.VISIBLE) {
                    studentPanel.setVisibility(View.GONE);
                    inputPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        /*显示学生面板*/
        showStudentPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (studentPanel.getVisibility() != View.VISIBLE) {
                    inputPanel.setVisibility(View.GONE);
                    studentPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // The student panel is shown until status loads; refreshGroupUi then picks the panel by
        // member type.
        studentPanel.setVisibility(View.VISIBLE);
        /*点击打卡*/
        clockButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus != null) {
                    // Today's local clock time is moved onto 1 Jan 1970 and reduced to seconds,
                    // the same scale as punchStart and punchEnd; for example, in a UTC+8 zone
                    // local 09:30 is 01:30 UTC, giving 5400.
                    Date currTime = new Date();
                    currTime.setYear(70);
                    currTime.setMonth(0);
                    currTime.setDate(1);
                    long currentSec = (currTime.getTime() % (24 * 3600 * 1000)) / 1000;
                    // A member who has already punched, or who is outside the window, goes to the
                    // punch history; inside the window an unpunched member gets the punch screen,
                    // whose result comes back as request 2004.
                    if (groupStatus.hasPunch == 1 || currentSec < groupStatus.punchStart || currentSec > groupStatus.punchEnd) {
                        MobclickAgent.onEvent(GroupChatActivity.this, "Group_group_timeline");
                        Intent intent = new Intent(GroupChatActivity.this, PunchHistoryActivity.class);
                        intent.putExtra("groupId", groupStatus.id);
                        intent.putExtra("type", groupStatus.type);
                        intent.putExtra("tid", groupStatus.tid);
                        intent.putExtra("groupName", groupStatus.name);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(GroupChatActivity.this, ClockActivity.class);
                        intent.putExtra("groupId", groupStatus.id);
                        intent.putExtra("start", groupStatus.punchStart);
                        intent.putExtra("end", groupStatus.punchEnd);
                        intent.putExtra("count", groupStatus.punchCount);
                        intent.putExtra("desc", groupStatus.punchDesc);
                        startActivityForResult(intent, 2004);
                    }
                }
            }
        });
        /*老师功能面板翻页事件*/
        teacherToolsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Exactly one indicator, the one matching the selected page, gets the selected
                // drawable.
                for (int index = 0; index < teacherToolIndicators.length; index++) {
                    if (index == i) {
                        teacherToolIndicators[index].setImageDrawable(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.indicator_group_tools_selected));
                    } else {
                        teacherToolIndicators[index].setImageDrawable(ContextCompat.getDrawable(GroupChatActivity.this, R.drawable.indicator_group_tools_unselected));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        /*我的作业*/
        myAssignmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentTaskList();
            }
        });
        todayTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentTaskList();
            }
        });
        /*打赏*/
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupStatus != null) {
                    Intent intent = new Intent(GroupChatActivity.this, RewardPayActivity.class);
                    intent.putExtra("id", groupStatus.id);
                    intent.putExtra("rewardType", 7);
                    startActivity(intent);
                    // The pay screen slides up from the bottom while this screen stays still.
                    overridePendingTransition(R.anim.push_up_in, R.anim.anim_no_anim);
                }
            }
        });

    }

    private static boolean isWebUrl(String url) {
        // The scheme comparison ignores case; a string with no scheme gives null and fails both
        // checks.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void openStudentTaskList() {
        // Any today-task request still running is cancelled before leaving, since the icons are
        // hidden here and reloaded on return through request 2010.
        if (taskListRequest != null) {
            taskListRequest.cancelRequest();
        }
        if (groupStatus != null) {
            StudentTaskListActivity.start(GroupChatActivity.this, groupStatus.id, 2010);
            // Case 115 hides both task icons; todayTaskView is also hidden directly so it
            // disappears before the handler runs.
            handler.sendEmptyMessage(115);
            if (todayTaskView != null) {
                todayTaskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMessageClick(IMMessage message, View view) {
        // The adapter reports message taps here, and the long-click panel is placed using the root
        // view, the list and the tapped row.
        chatViewHelper.showForMessage(rootView, listView, view, message);
    }

    /*加载传递的数据*/
    private void loadIntentData() {
        // The stored login uid, or -1 when absent, is what handleMessages compares with the sender
        // to spot the user's own messages.
        userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        teamId = getIntent().getStringExtra("tId");
        Group group = (Group) getIntent().getSerializableExtra("group");
        fromJump = getIntent().getBooleanExtra("jump", false);
        messages = new ArrayList<IMMessage>();
        rewardRankings = new ArrayList<>();
        messageAdapter = new ChatMessageAdapter2(this, messages, this);
        // A Group passed in the intent lets the title, clock text and adapter settings appear
        // before the status request returns.
        if (group != null) {
            applyGroupInfo(group);
            messageAdapter.setGroupId(group.id);
            messageAdapter.setMemberType(group.type);
        }
        messageAdapter.setSessionId(teamId);
        listView.setAdapter(messageAdapter);
        listView.setSelection(messages.size() - 1);
        // The status request and the first history sync start together; loadMore with no anchor
        // syncs from the newest end and scrolls to the bottom when done.
        loadGroupStatus();
        loadMore((IMMessage) null, true);
        // The banner starts from the SDK's current status; statusObserver keeps it updated
        // afterwards.
        if (NIMClient.getStatus() == StatusCode.NET_BROKEN) {
            netBrokenLayout.setVisibility(View.VISIBLE);
        } else {
            netBrokenLayout.setVisibility(View.GONE);
        }
        rewardAdapter = new RewardAdapter();
        rewardView.setRewardBaseAdapter(rewardAdapter);
    }

    private void refreshMessageList(boolean toBottom) {
        // One adapter serves both modes; it is pointed at teacherMessages only while the filter is
        // on and that list exists.
        if (teacherOnlyMode && teacherMessages != null) {
            messageAdapter.setMessages(teacherMessages);
        } else {
            messageAdapter.setMessages(messages);
        }
        messageAdapter.notifyDataSetChanged();
        if (toBottom) {
            // The jump is delayed 200 ms and then posted to the list again, so it runs after the
            // adapter change has been laid out; the target is the final row.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(listView.getAdapter().getCount() + listView.getHeaderViewsCount() - 1, 0);
                        }
                    });
                }
            }, 200);
        }
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base class cancels its requests, a sync is started from the oldest message
        // held, without scrolling to the bottom.
        if (messages != null && messages.size() > 0) {
            loadMore(messages.get(0), false);
        }
    }

    @Override
    public void hideLoadingHeader(ListView listView) {
        super.hideLoadingHeader(listView);
    }

    /*显示公告*/
    private void showNotice() {
        groupNoticeLayout.setVisibility(View.VISIBLE);
        // Which toggle shows follows the expanded content: folded shows noticeCollapseButton,
        // expanded shows noticeExpandButton.
        if (collapseContent.getVisibility() != View.VISIBLE) {
            noticeExpandButton.setVisibility(View.GONE);
            noticeCollapseButton.setVisibility(View.VISIBLE);
        } else {
            noticeExpandButton.setVisibility(View.VISIBLE);
            noticeCollapseButton.setVisibility(View.GONE);
        }
    }

    /*隐藏公告*/
    private void hideNotice() {
        groupNoticeLayout.setVisibility(View.GONE);
        noticeCollapseButton.setVisibility(View.GONE);
    }

    private void expandNotice() {
        groupNoticeText.setVisibility(View.GONE);
        collapseContent.setVisibility(View.VISIBLE);
        noticeCollapseButton.setVisibility(View.GONE);
        noticeExpandButton.setVisibility(View.VISIBLE);
    }

    private void collapseNotice() {
        groupNoticeText.setVisibility(View.VISIBLE);
        noticeCollapseButton.setVisibility(View.VISIBLE);
        noticeExpandButton.setVisibility(View.GONE);
        collapseContent.setVisibility(View.GONE);
    }

    private void loadTodayTasks() {
        // The request is built once with the group id; later calls only refresh the start-of-today
        // time and fire it again through doGetMore.
        if (taskListRequest != null) {
            taskListData.today = CalendarUtils.getTodayStartMillis();
            taskListRequest.doGetMore(taskListData);
        } else {
            taskListData = new GetStudentTaskListData();
            taskListData.groupId = groupStatus.id;
            taskListData.today = CalendarUtils.getTodayStartMillis();
            taskListRequest = ApiService.getInstance().getStudentTodayTasks(taskListData, new BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<GetStudentTaskListData.GiveStudentTaskListData> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        GroupTask[] tasks = response.data.data;
                        if (tasks != null && tasks.length > 0) {
                            /*查找已发布且未完成的作业*/
                            boolean foundPublished = false;
                            for (GroupTask task : tasks) {
                                // One task with status 0 whose publish time has passed is enough
                                // to show the icons; no such task, or an empty list, hides them,
                                // and an error response changes nothing.
                                if (task.status == 0 && System.currentTimeMillis() > task.pubTime) {
                                    foundPublished = true;
                                    break;
                                }
                            }
                            /*判断当前是否需要显示*/
                            if (foundPublished) {
                                handler.sendEmptyMessage(114);
                            } else {
                                handler.sendEmptyMessage(115);
                            }
                        } else {
                            handler.sendEmptyMessage(115);
                        }
                    }
                }
            });
        }

    }

    private void saveMessagesAsync(final ArrayList<IMMessage> messages) {
        // Saving runs on its own thread because queryMessageListByUuidBlock blocks until the
        // lookup finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveMessagesLocal(messages);
            }
        }).start();
    }

    private void saveMessagesLocal(ArrayList<IMMessage> messages) {
        List<IMMessage> queryMessages = null;
        // Saves are serialised on the activity, so two overlapping batches cannot both miss the
        // same uuid and store it twice.
        synchronized (this) {
            for (IMMessage imMessage : messages) {
                queryMessages = queryMessageByUuid(imMessage.getUuid());
                if (queryMessages != null && queryMessages.size() > 0) {
                    continue;
                }
                // A message already stored under its uuid is skipped; new ones are stored with
                // unread counting turned off so saved history does not raise the unread count.
                imMessage.getConfig().enableUnreadCount = false;
                NIMClient.getService(MsgService.class).saveMessageToLocal(imMessage, false);
            }
        }
    }

    private List<IMMessage> queryMessageByUuid(String uuid) {
        List<String> uuids = new ArrayList<String>();
        uuids.add(uuid);
        return NIMClient.getService(MsgService.class).queryMessageListByUuidBlock(uuids);
    }

    @Override
    public void onMessages(final ArrayList<IMMessage> messages, boolean saveMessages) {
        IMMessage imMessage = null;
        int frontMessageCounts = 0;
        // The batch is walked from last to first and each kept message is inserted at the front,
        // so the batch keeps its order; for example, a, b, c are inserted as c, then b, then a,
        // and the list starts a, b, c.
        for (int i = messages.size() - 1; i >= 0; i--) {
            imMessage = messages.get(i);
            boolean accept = true;
            if (imMessage.getMsgType() == MsgTypeEnum.notification) {
                NotificationAttachment attachment = (NotificationAttachment) imMessage.getAttachment();
                if (attachment != null) {
                    NotificationType type = attachment.getType();
                    // Only these membership and team-update notifications are kept; other
                    // notification types, and notifications without an attachment, are left out.
                    if (type == NotificationType.AcceptInvite
                            || type == NotificationType.AddTeamManager
                            || type == NotificationType.RemoveTeamManager
                            || type == NotificationType.LeaveTeam
                            || type == NotificationType.KickMember
                            || type == NotificationType.InviteMember
                            || type == NotificationType.UpdateTeam) {
                        accept = true;
                    } else {
                        accept = false;
                    }
                } else {
                    accept = false;
                }
            } else if (imMessage.getMsgType() == MsgTypeEnum.tip) {
                accept = false;
            } else if (imMessage.getMsgType() == MsgTypeEnum.custom) {
					/*禁言和ppt刷新消息显示，其余200以上的不显示*/
                accept = false;
                try {
                    int type = (int) imMessage.getRemoteExtension().get("type");
                    if (type == 208 || type == 206) {
                        accept = true;
                    } else if (type >= 200) {
                        accept = false;
                    } else {
                        accept = true;
                    }
                } catch (Exception e) {
                }

            }
            if (accept) {
                // frontMessageCounts counts only rows added to the list the adapter shows: every
                // kept message in full mode, only teacher messages in filter mode; messages always
                // gets every kept message.
                if (!teacherOnlyMode) {
                    frontMessageCounts++;
                }
                this.messages.add(0, imMessage);
                //如果是老师
                if (teacherOnlyMode && teacherAccountMap.get(imMessage.getFromAccount()) != null && teacherAccountMap.get(imMessage.getFromAccount())) {
                    teacherMessages.add(0, imMessage);
                    frontMessageCounts++;
                }
            }
            // lastMessage ends as the batch's first element, the oldest one, which is the anchor
            // for the next older page.
            lastMessage = imMessage;
        }
        if (saveMessages) {
            saveMessagesAsync(messages);
        }
        final int count = frontMessageCounts;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty batch that adds no visible row starts the next older page at once
                // with the same firstLoad; isLoading is cleared first because loadMore drops calls
                // while it is set.
                if (messages.size() > 0 && count <= 0) {
						/*没有可显示的消息，继续往前翻页*/
                    isLoading = false;
                    loadMore(lastMessage, firstLoad);
                } else {
                    refreshMessageList(firstLoad);
                    // When paging older history, the list is kept on the row that was on top
                    // before, using count plus the header rows; the 45 dip offset is applied only
                    // when that row and the one after it are within five minutes of each other.
                    if (!firstLoad && GroupChatActivity.this.messages.size() > count + 1) {
                        int addTime = 0;
                        if (TimeUtils.isWithinFiveMinutes(GroupChatActivity.this.messages.get(count).getTime(),
                                GroupChatActivity.this.messages.get(count + 1).getTime())) {
                            addTime = (int) getResources().getDimension(R.dimen.size_45dip);
                        }
                        listView.setSelectionFromTop(count + listView.getHeaderViewsCount(), addTime);
                        isLoading = false;
                    } else {
                        // On first load the position is set twice, the second time after 500 ms.
                        // isLoading is cleared only then, so no second page starts in
                        // between.
                        final int position = count;
                        listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
                                isLoading = false;
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    @Override
    public void cancelTasks() {
        // Clears the loading flag so the next loadMore can start a sync.
        isLoading = false;
    }

    @Override
    public void onFinished() {
        // Called when a sync ends; the flag is cleared at once, and the loading header is hidden
        // through the handler.
        isLoading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoadingHeader(listView);
            }
        });
    }

    /**
     * isLoading lets one sync run at a time, and a call made meanwhile is dropped. firstLoad
     * still takes the dropped call's scroll flag.
     */
    private synchronized void loadMore(IMMessage imMessage, boolean scrollToBottom) {
        firstLoad = scrollToBottom;
        if (!isLoading) {
            isLoading = true;
            if (imMessage == null)
                imMessage = MessageBuilder.createEmptyMessage(teamId + "", SessionTypeEnum.Team, 0);
            MessageCacheManager.getInstance().syncMessages(teamId + "", imMessage);
        }
    }

    /*查看老师消息*/
    private void showTeacherOnlyMessages() {
        // Nothing happens until status has loaded, because the teacher accounts come from
        // groupStatus.
        if (groupStatus != null) {
            if (teacherMessages == null) {
                teacherMessages = new ArrayList<>();
            } else {
                teacherMessages.clear();
            }
            teacherOnlyMode = true;
            filterMessageButton.setText("查看所有消息");
            if (groupStatus.teacherIds != null) {
                for (int i = 0; i < groupStatus.teacherIds.length; i++) {
                    // Marks are only added, never removed, so an account marked once keeps
                    // counting as a teacher for the life of the screen.
                    teacherAccountMap.put(groupStatus.teacherIds[i], true);
                }
            }
            // The creator id is turned into a string so it matches the string accounts returned by
            // getFromAccount.
            teacherAccountMap.put(groupStatus.creatorId + "", true);
            for (int i = 0; i < messages.size(); i++) {
                IMMessage imMessage = messages.get(i);
                if (teacherAccountMap.get(imMessage.getFromAccount()) != null && teacherAccountMap.get(imMessage.getFromAccount())) {
                    teacherMessages.add(imMessage);
                }
            }
            messageAdapter.setMessages(teacherMessages);
            refreshMessageList(true);
        }
    }

    /*开始上课*/
    private void startClass() {
        // Each call cancels the previous start request and builds a new one; success sends 108,
        // and a failure sends 109 with the server text or a default message.
        if (classSlides != null) {
            classSlides.index = 0;
        }
        if (classRequest != null) {
            classRequest.cancelRequest();
        }
        classData = new GroupClassData();
        classData.groupId = groupStatus.id;
        classRequest = ApiService.getInstance().startClass(classData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(108);
                } else {
                    String info = message;
                    if (info == null || info.length() <= 0) {
                        info = "开始上课失败";
                    }
                    Message handlerMessage = handler.obtainMessage();
                    handlerMessage.what = 109;
                    handlerMessage.obj = info;
                    handler.sendMessage(handlerMessage);
                }
            }
        });
        addRequest(classRequest);
    }

    /*下课*/
    private void endClass() {
        if (endClassRequest != null) {
            // The end-class request is built once and later calls only retry it, always for the
            // group id it was first built with; success sends 110 and failure sends 111.
            endClassRequest.retry();
        } else {
            endClassData = new GroupClassData();
            endClassData.groupId = groupStatus.id;
            endClassRequest = ApiService.getInstance().endClass(endClassData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        handler.sendEmptyMessage(110);
                    } else {
                        String info = message;
                        if (info == null || info.length() <= 0) {
                            info = "结束上课失败";
                        }
                        Message handlerMessage = handler.obtainMessage();
                        handlerMessage.what = 111;
                        handlerMessage.obj = info;
                        handler.sendMessage(handlerMessage);
                    }
                }
            });
            addRequest(endClassRequest);
        }
    }

    /*应用组信息*/
    private void applyGroupInfo(Group group) {
        titleText.setText(group.name);
        Date currTime = new Date();
        currTime.setYear(70);
        currTime.setMonth(0);
        currTime.setDate(1);
        // For example, in a UTC+8 zone local 18:00 becomes 10:00 UTC on 1 Jan 1970, so currentSec
        // is 36000, which is then compared with the group's punch window.
        long currentSec = (currTime.getTime() % (24 * 3600 * 1000)) / 1000;
        // Inside the window, inclusive at both ends, the text depends on whether the member has
        // punched; before it the start time is shown; the last branch is reached only after the
        // end.
        if (currentSec >= group.punchStart && currentSec <= group.punchEnd) {
            if (group.mine != null && group.mine.hasPunch == 1) {
                clockButton.setText("今日已打卡");
            } else {
                clockButton.setText("我要打卡");
            }
        } else if (currentSec < group.punchStart) {
            // punchStart seconds times 1000 are read as an epoch instant and formatted in the
            // local zone, giving back the local HH:mm of the start.
            Date startTime = new Date(group.punchStart * 1000l);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            clockButton.setText(sdf.format(startTime) + "开始打卡");
        } else if (currentSec >= group.punchEnd) {
            clockButton.setText("打卡已结束");
        }
    }

    /*刷新组UI信息*/
    private void refreshGroupUi() {
        if (groupStatus != null) {
            // The punch button text is only kept up to date for member type 2.
            if (groupStatus.type == 2) {
                Date currTime = new Date();
                currTime.setYear(70);
                currTime.setMonth(0);
                currTime.setDate(1);
                long currentSec = (currTime.getTime() % (24 * 3600 * 1000)) / 1000;
                if (currentSec >= groupStatus.punchStart && currentSec <= groupStatus.punchEnd) {
                    if (groupStatus.hasPunch == 1) {
                        clockButton.setText("今日已打卡");
                    } else {
                        clockButton.setText("我要打卡");
                    }
                } else if (currentSec < groupStatus.punchStart) {
                    Date startTime = new Date(groupStatus.punchStart * 1000l);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    clockButton.setText(sdf.format(startTime) + "开始打卡");
                } else if (currentSec >= groupStatus.punchEnd) {
                    clockButton.setText("打卡已结束");
                }
            }
            titleText.setText(groupStatus.name);
            clockView.setNotice(groupStatus.notice);
            // The notice is shown only when it is non-empty and no class is running; during class
            // the blackboard takes its place.
            if (groupStatus.notice != null && groupStatus.notice.length() > 0 && groupStatus.inClass != 1) {
                groupNoticeText.setText(groupStatus.notice);
                collapseText.setText(groupStatus.notice);
                showNotice();
                if (groupNoticeText.getVisibility() == View.VISIBLE) {
                    // After 100 ms, once the field has been measured, the width is estimated as
                    // text size times character count; for example, 16 px times 30 characters is
                    // 480, which fills a 400 px field, so the toggle button stays. A line break or
                    // a literal "/n" also keeps it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Paint paint = groupNoticeText.getPaint();
                            float width = paint.getTextSize() * groupStatus.notice.length();
                            if (width >= groupNoticeText.getMeasuredWidth() || groupStatus.notice.contains("/n") || groupStatus.notice.contains("\n")) {
                                noticeCollapseButton.setVisibility(View.VISIBLE);
                            } else {
                                noticeExpandButton.setVisibility(View.GONE);
                                noticeCollapseButton.setVisibility(View.GONE);
                            }
                        }
                    }, 100);
                }
            } else {
                hideNotice();
            }

            // Member type 2 gets the student panel, the message filter and the reward button;
            // other types get the input panel and the more button that opens the tool pager.
            if (groupStatus.type == 2) {
                moreButton.setVisibility(View.GONE);
                filterMessageButton.setVisibility(View.VISIBLE);
                studentPanel.setVisibility(View.VISIBLE);
                inputPanel.setVisibility(View.GONE);
                rewardButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
                inputPanel.setVisibility(View.VISIBLE);
                studentPanel.setVisibility(View.GONE);
                showStudentPanelButton.setVisibility(View.GONE);
                filterMessageButton.setVisibility(View.GONE);
                rewardButton.setVisibility(View.GONE);
            }
            // In class the blackboard replaces the clock, notice and title, and the slides are
            // loaded; out of class any held slides are dropped.
            if (groupStatus.inClass == 1) {
                startCourseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_end_course_icon));
                startCourseText.setText("结束上课");
                blackboard.setVisibility(View.VISIBLE);
                clockView.setVisibility(View.GONE);
                groupNoticeLayout.setVisibility(View.GONE);
                if (groupStatus.type == 2) {
                    blackboard.showPreparing();
                } else {
                    blackboard.showAdd();
                }
                loadClassSlides();
                titleLayout.setVisibility(View.GONE);
            } else {
                if (classSlides != null) {
                    classSlides.slides = new ClassSlides.Slide[0];
                }
                startCourseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_start_course_icon));
                startCourseText.setText("开始上课");
                blackboard.setVisibility(View.GONE);
                clockView.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);

            }
            // The switch follows disable 0 or 1; any other value leaves it as it is.
            if (groupStatus.disable == 0) {
                gagAllSwitch.setChecked(false);
            } else if (groupStatus.disable == 1) {
                gagAllSwitch.setChecked(true);
            }
        }
    }

    /*加载礼物*/
    private void loadGift(long giftId) {
        // The loading dialog opened here is closed by handler cases 106 and 107.
        showLoading(getResources().getString(R.string.loading));
        QueryGroupPresentData data = new QueryGroupPresentData();
        data.giftId = giftId;
        addRequest(ApiService.getInstance().queryGroupPresent(data, new BaseRequest.BaseResponseListener<Gift>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<Gift> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    Message handlerMessage = handler.obtainMessage();
                    handlerMessage.obj = response.data;
                    handlerMessage.what = 106;
                    handler.sendMessage(handlerMessage);
                } else {
                    handler.sendMessage(handler.obtainMessage(107, message));
                }
            }
        }));
    }

    private void showGiftDialog(final Gift gift) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_group_present, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown first and its content replaced afterwards; the width is then set on
        // its window, which exists once the dialog has been shown.
        dialog.show();
        if (gift.included) {
            view.findViewById(R.id.layout_include).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_uninclude).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layout_include).setVisibility(View.GONE);
            view.findViewById(R.id.layout_uninclude).setVisibility(View.VISIBLE);
        }
        TextView nameText = (TextView) view.findViewById(R.id.text_name);
        nameText.setText(gift.name);
        ImageView coverImage = (ImageView) view.findViewById(R.id.cover);
        int size = (int) getResources().getDimension(R.dimen.size_50dip);
        try {
            // A cover that fails to load is only logged, so the dialog still opens without an
            // image.
            ImageFetcher3.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(gift.cover, size), size, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.text_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gift type 1 opens the course screen; every other type opens the album screen
                // with the same target id.
                if (gift.type == 1) {
                    Intent intent = new Intent(GroupChatActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", gift.target);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GroupChatActivity.this, AlbumActivity.class);
                    intent.putExtra("albumId", gift.target);
                    startActivity(intent);
                }
                dialog.dismiss();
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
        WindowManager.LayoutParams layoutParams = null;
        layoutParams = window.getAttributes();
        layoutParams.width = (int) getResources().getDimension(R.dimen.present_dialog_width);
        window.setAttributes(layoutParams);
    }

    /*刷新幻灯片*/
    private void refreshSlides() {
        // Slides are shown at the stored index when there are any; an empty or null set shows the
        // waiting view for type 2 and the add view for other types.
        if (classSlides.slides != null && classSlides.slides.length > 0) {
            blackboard.showScreen();
            blackboard.setPageDatas(classSlides.slides);
            blackboard.setIndex(classSlides.index);
        } else {
            if (groupStatus.type == 2) {
                blackboard.showPreparing();
            } else {
                blackboard.showAdd();
            }
        }
    }

    /*同步PPT*/
    private void syncSlides(final ClassSlides.Slide[] slides) {
        // A post still in flight is cancelled so only the newest slide list reaches the server.
        if (slidesPostRequest != null) {
            slidesPostRequest.cancelRequest();
        }
        showLoading("正在同步");
        JSONObject object = new JSONObject();
        try {
            object.put("groupId", groupStatus.id);
            // The index is normalised first: a negative index with slides becomes 0, and no slides
            // gives -1.
            if (classSlides.index < 0 && slides != null && slides.length > 0) {
                classSlides.index = 0;
            } else if (slides == null || slides.length <= 0) {
                classSlides.index = -1;
            }
            // An index past the end is sent as 0; for example, 3 slides with index 5 send index 0.
            object.put("index", classSlides.index >= slides.length ? 0 : classSlides.index);
            JSONArray array = new JSONArray();
            for (ClassSlides.Slide slide : slides) {
                // Null entries are left out of the posted array.
                if (slide != null) {
                    JSONObject pageObject = new JSONObject();
                    pageObject.put("content", slide.content);
                    pageObject.put("id", slide.id);
                    pageObject.put("name", slide.name);
                    pageObject.put("type", slide.type);
                    array.put(pageObject);
                }
            }
            object.put("slides", array);
        } catch (Exception e) {
        }
        // The post request is built once; later syncs reuse it with the new JSON through
        // doGetMore.
        if (slidesPostRequest == null) {
            slidesPostData = new PostChangeGroupSlideData();
            slidesPostData.jsonObject = object;
            slidesPostRequest = ApiService.getInstance().postClassSlides(slidesPostData, new BaseRequest.BaseResponseListener<ClassSlides>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<ClassSlides> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                        classSlides = response.data;
                        // The server's index is clamped to the last page; for example, 2 returned
                        // slides with index 4 become index 1.
                        if (classSlides.slides != null && classSlides.index >= classSlides.slides.length) {
                            classSlides.index = classSlides.slides.length - 1;
                        }
                        handler.sendEmptyMessage(113);
                    } else {
                        handler.sendEmptyMessage(112);
                    }
                }
            });
        } else {
            slidesPostData.jsonObject = object;
            slidesPostRequest.doGetMore(slidesPostData);
        }
    }

    private void loadClassSlides() {
        // The slide request is built once with the group id and later calls only retry it; success
        // replaces classSlides, clamps its index and sends 105, while a failure changes nothing.
        if (slidesRequest != null) {
            slidesRequest.retry();
        } else {
            slidesData = new GetGroupClassSlidesData();
            slidesData.groupId = groupStatus.id;
            slidesRequest = ApiService.getInstance().getClassSlides(slidesData, new BaseRequest.BaseResponseListener<ClassSlides>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<ClassSlides> response) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                        classSlides = response.data;
                        if (classSlides.slides != null && classSlides.index >= classSlides.slides.length) {
                            classSlides.index = classSlides.slides.length - 1;
                        }
                        handler.sendEmptyMessage(105);
                    }
                }
            });
            addRequest(slidesRequest);
        }
    }

    private void loadGroupStatus() {
        // Any earlier status request is cancelled so only the newest reply sets groupStatus;
        // success sends 101 and failure sends 100.
        if (statusRequest != null) {
            statusRequest.cancelRequest();
        }
        GetGroupStatusData data = new GetGroupStatusData();
        data.tid = teamId;
        statusRequest = ApiService.getInstance().getGroupStatus(data, new BaseRequest.BaseResponseListener<GroupStatus>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<GroupStatus> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                    groupStatus = response.data;
                    handler.sendEmptyMessage(101);
                } else {
                    handler.sendEmptyMessage(100);
                }
            }
        });
        addRequest(statusRequest);
    }

    /*显示ppt页操作功能*/
    private void showPptPopup(final int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_chat_ppt_page_window, null);
        final PopupWindow popupWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        final TextView bigButton = (TextView) view.findViewById(R.id.big);
        // A tap released above the big-view button's row counts as a tap outside the actions and
        // closes the popup.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int y = 0;
                    int[] loc = new int[2];
                    bigButton.getLocationInWindow(loc);
                    y = loc[1];
                    if (event.getY() < y) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        bigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, BigPptActivity.class);
                intent.putExtra("slides", classSlides.slides);
                intent.putExtra("position", position);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        /*删除*/
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is removed by copying every other page into an array one shorter; if
                // the index now points past the end it moves back one. For example, 3 pages at
                // index 2 minus page 0 leave 2 pages at index 1.
                if (position < classSlides.slides.length && position >= 0) {
                    ClassSlides.Slide[] slides = new ClassSlides.Slide[classSlides.slides.length - 1];
                    int index = 0;
                    for (int i = 0; i < classSlides.slides.length; i++) {
                        if (i != position) {
                            slides[index] = classSlides.slides[i];
                            index++;
                        }
                    }
                    if (classSlides.index >= slides.length) {
                        classSlides.index--;
                    }
                    syncSlides(slides);
                    popupWindow.dismiss();
                }
            }
        });
        /*前插*/
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerActivity.launch(GroupChatActivity.this, true, true, 9, 1, true, 2001, 0);
                popupWindow.dismiss();
                if (classSlides != null) {
                    // onActivityResult places new slides at insertIndex + 1, so with the current
                    // index here they land right after the current page.
                    insertIndex = classSlides.index;
                }
            }
        });
        /*结束上课*/
        view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endClass();
                popupWindow.dismiss();
            }
        });
        /*后插*/
        view.findViewById(R.id.add_last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerActivity.launch(GroupChatActivity.this, true, true, 9, 1, true, 2001, 0);
                popupWindow.dismiss();
                if (classSlides != null) {
                    // Using the last index makes onActivityResult append the picked slides after
                    // every existing page.
                    insertIndex = classSlides.slides.length - 1;
                }
            }
        });
        /*取消*/
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /*禁言*/
    private void setGagAll(final int disable) {
        GroupGagAllData data = new GroupGagAllData();
        data.disable = disable;
        data.groupId = groupStatus.id;
        addRequest(ApiService.getInstance().disableGroupGagAll(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                Message handlerMessage = handler.obtainMessage();
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    handlerMessage.what = 103;
                    // arg1 holds the opposite of the requested value for both outcomes; case 104
                    // uses it to put the switch back after a failure.
                    handlerMessage.arg1 = disable == 0 ? 1 : 0;
                } else {
                    handlerMessage.what = 104;
                    handlerMessage.arg1 = disable == 0 ? 1 : 0;
                    String info = message;
                    if (info == null || info.length() <= 0) {
                        info = "设置禁言失败";
                    }
                    handlerMessage.obj = info;
                }
                handler.sendMessage(handlerMessage);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2001 brings either picked image paths under "selects", which become slides of
        // type 1, or one text under "text", which becomes a single slide of type 2; both are
        // merged at insertIndex and posted by syncSlides.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> resultPaths = data.getStringArrayListExtra("selects");
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupStatus.id;
                    classSlides.index = 0;
                }
                // For example, 4 existing slides, insertIndex 1 and 2 paths give an array of 6:
                // old 0 and 1 are copied, the new slides go to 2 and 3, and old 2 and 3 move to 4
                // and 5.
                ClassSlides.Slide[] slides = new ClassSlides.Slide[(classSlides.slides == null ? 0 : classSlides.slides.length) + resultPaths.size()];
                if (classSlides != null && classSlides.slides != null && insertIndex < classSlides.slides.length) {
                    for (int i = 0; i <= insertIndex; i++) {
                        slides[i] = classSlides.slides[i];
                    }
                }
                for (int i = 0; i < resultPaths.size(); i++) {
                    ClassSlides.Slide slide = new ClassSlides.Slide();
                    slide.type = 1;
                    slide.content = resultPaths.get(i);
                    int index = 0;
                    // With a fresh ClassSlides, whose slides are null, the new slides simply fill
                    // the array from position 0.
                    if (classSlides != null && classSlides.slides != null && (classSlides.index != 0 || classSlides.slides.length > 0)) {
                        index = insertIndex + i + 1;
                    } else {
                        index = i;
                    }
                    slides[index] = slide;
                }
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > insertIndex + 1) {
                    for (int i = insertIndex + 1; i < classSlides.slides.length; i++) {
                        slides[resultPaths.size() + i] = classSlides.slides[i];
                    }
                }

                syncSlides(slides);
            } else if (data != null && data.getStringExtra("text") != null) {
                if (classSlides == null) {
                    classSlides = new ClassSlides();
                    classSlides.groupId = groupStatus.id;
                    classSlides.index = 0;
                }
                ClassSlides.Slide slide = new ClassSlides.Slide();
                slide.type = 2;
                slide.content = data.getStringExtra("text");
                int len = 0;
                // classSlides was created above if it was null, so len is the existing page count
                // plus one for the text slide.
                if (classSlides == null) {
                    len = 1;
                } else {
                    if (classSlides.slides == null) {
                        len = 0;
                    } else {
                        len = classSlides.slides.length;
                    }
                    len++;
                }
                ClassSlides.Slide[] slides = new ClassSlides.Slide[len];
                if (classSlides != null && classSlides.slides != null && classSlides.index < classSlides.slides.length) {
                    for (int i = 0; i <= insertIndex; i++) {
                        slides[i] = classSlides.slides[i];
                    }
                }
                int index = 0;
                if (classSlides != null && classSlides.slides != null && (classSlides.index != 0 || classSlides.slides.length > 0)) {
                    index = insertIndex + 1;
                } else {
                    index = 0;
                }
                slides[index] = slide;
                if (classSlides != null && classSlides.slides != null && classSlides.slides.length > insertIndex + 1) {
                    for (int i = insertIndex + 1; i < classSlides.slides.length; i++) {
                        slides[i + 1] = classSlides.slides[i];
                    }
                }
                syncSlides(slides);
            }

        } else if (requestCode == 2004 && resultCode == RESULT_OK) {
            // A punch reported by the punch screen is recorded locally so the button text changes
            // without a status reload.
            boolean clocked = data.getBooleanExtra("clocked", false);
            if (clocked && groupStatus != null) {
                groupStatus.hasPunch = 1;
            }
            refreshGroupUi();
        } else if (requestCode == 2005 && resultCode == RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> paths = data.getStringArrayListExtra("selects");
                // Each path that still exists becomes its own image message; missing files are
                // skipped, and nothing is sent while status is unloaded.
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists()) {
                        IMMessage imMessage = null;
                        imMessage = MessageBuilder.createImageMessage(teamId + "", SessionTypeEnum.Team, file, file.getName());
                        if (groupStatus != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("userType", groupStatus.type);
                            imMessage.setRemoteExtension(map);
                            sendMessage2(imMessage);
                        }
                    }
                }
            }
        } else if (requestCode == 2006 && resultCode == RESULT_OK) {
            if (data != null) {
                HashMap<Long, GiftAlbum> selectMap = (HashMap<Long, GiftAlbum>) data.getSerializableExtra("courses");
                data.getLongArrayExtra("members");
                int sendType = data.getIntExtra("sendType", -1);

                JSONArray memberArray = new JSONArray();
                // A type 0 album with every course selected goes out as one album message; a
                // partial selection sends one message per selected course, and other album types
                // are sent whole.
                for (GiftAlbum album : selectMap.values()) {
                    if (album.type == 0) {
                        ArrayList<GiftAlbum.GiftCourse> selectCourses = album.getSelectCourses();
                        if (selectCourses != null && selectCourses.size() >= album.courses.length) {
                            sendAlbumMessage(album, memberArray, sendType);
                        } else {
                            if (selectCourses != null) {
                                for (GiftAlbum.GiftCourse giftCourse : selectCourses)
                                    sendCourseMessage(giftCourse, memberArray, sendType);
                            }
                        }
                    } else {
                        sendAlbumMessage(album, memberArray, sendType);
                    }
                }
            }
        } else if (requestCode == 2007 && resultCode == RESULT_OK) {
            if (data != null) {
                // Leaving the group from the detail screen closes this screen too, relaunching
                // MainActivity first when it was opened with "jump".
                boolean quit = data.getBooleanExtra("quit", false);
                if (quit) {
                    if (fromJump) {
                        startActivity(new Intent(GroupChatActivity.this, MainActivity.class));
                    }
                    finish();
                }
                int hasPunch = data.getIntExtra("hasPunch", -1);
                if (hasPunch == 1) {
                    if (groupStatus != null) {
                        groupStatus.hasPunch = 1;
                        refreshGroupUi();
                    }
                }
            }
        } else if (requestCode == 2008 && resultCode == RESULT_OK) {
            // The new punch window from request 2008 is stored; the description is only replaced
            // when one was returned.
            long punchStart = data.getLongExtra("start", 0);
            long punchEnd = data.getLongExtra("end", 0);
            String punchDesc = data.getStringExtra("desc");
            if (punchDesc != null) {
                groupStatus.punchDesc = punchDesc;
            }
            groupStatus.punchStart = punchStart;
            groupStatus.punchEnd = punchEnd;
            refreshGroupUi();
        } else if (requestCode == 2009 && resultCode == RESULT_OK) {
            String notice = data.getStringExtra("notice");
            if (notice != null) {
                groupStatus.notice = notice;
                refreshGroupUi();
            }
        } else if (requestCode == 2010 && groupStatus != null && groupStatus.type == 2) {
            loadTodayTasks();
        }
    }

    private void showEmojiPicker() {
        emojiPicker.setVisibility(View.VISIBLE);
        emojiButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_change_to_text_btn));
        // Opening the picker also moves the list to its last message.
        listView.setSelection(messages.size() - 1);
    }

    private void hideEmojiPicker() {
        emojiPicker.setVisibility(View.GONE);
        emojiButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.chat_emoj_btn));
    }

    private void showTeacherTools(boolean showAnimation) {

        // The animated path slides both the tool pager and the bottom bar up from one pager height
        // and turns the more button 225 degrees, keeping that angle. The tool items become
        // clickable when the slide ends, and the animating flag is cleared 300 ms later.
        if (showAnimation && teacherToolsLayout.getVisibility() != View.VISIBLE) {
            teacherToolsAnimating = true;
            teacherToolsLayout.setVisibility(View.VISIBLE);
            TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(300);
            teacherToolsLayout.startAnimation(translateAnimation);
            bottomLayout.startAnimation(translateAnimation);
            int[] loc = new int[2];
            moreButton.getLocationOnScreen(loc);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 225, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            moreButton.startAnimation(rotateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            teacherToolsAnimating = false;
                        }
                    }, 300);
                    listView.setSelection(messages.size() - 1);
                    teacherToolsLayout.setVisibility(View.VISIBLE);
                    startCourseLayout.setClickable(true);
                    gagAllSwitch.setTouchable(true);
                    sendCourseLayout.setClickable(true);
                    gagAllLayout.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // The direct path shows the pager without sliding, turns on its items and clears the
            // flag after 300 ms, which ends the block set by the more button's keyboard branch.
            if (teacherToolsLayout.getVisibility() != View.VISIBLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        teacherToolsAnimating = false;
                    }
                }, 300);
                teacherToolsLayout.setVisibility(View.VISIBLE);
                startCourseLayout.setClickable(true);
                gagAllSwitch.setTouchable(true);
                sendCourseLayout.setClickable(true);
                gagAllLayout.setClickable(true);
                RotateAnimation rotateAnimation = new RotateAnimation(0, 225, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(300);
                rotateAnimation.setFillAfter(true);
                moreButton.startAnimation(rotateAnimation);
            }
        }
    }

    private void hideTeacherTools(boolean showAnimation) {
        // Hiding is skipped while the show animation or the keyboard-to-pager wait is running, so
        // a layout pass or a touch cannot cancel it halfway.
        if (!teacherToolsAnimating) {
            synchronized (GroupChatActivity.this) {
                if (showAnimation && teacherToolsLayout.getVisibility() == View.VISIBLE) {
                    // The bottom bar moves down by 90 % of the pager's height over 270 ms after a
                    // 10 ms delay, while the pager itself moves its full height over 300 ms; its
                    // items are turned off only when that slide ends.
                    TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, teacherToolsLayout.getHeight() * 0.9f);
                    translateAnimation.setDuration(270);
                    translateAnimation.setStartOffset(10);
                    bottomLayout.startAnimation(translateAnimation);
                    translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, teacherToolsLayout.getHeight());
                    translateAnimation.setDuration(300);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            teacherToolsLayout.setVisibility(View.GONE);
                            startCourseLayout.setClickable(false);
                            gagAllSwitch.setTouchable(false);
                            sendCourseLayout.setClickable(false);
                            gagAllLayout.setClickable(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    teacherToolsLayout.startAnimation(translateAnimation);

                    RotateAnimation rotateAnimation = new RotateAnimation(45, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300);
                    rotateAnimation.setFillAfter(true);
                    moreButton.startAnimation(rotateAnimation);
                } else {
                    if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
                        teacherToolsLayout.setVisibility(View.GONE);
                        RotateAnimation rotateAnimation = new RotateAnimation(45, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(300);
                        rotateAnimation.setFillAfter(true);
                        moreButton.startAnimation(rotateAnimation);
                    }
                }
            }
        }

    }

    private void showTextInput() {
        inputEdit.setVisibility(View.VISIBLE);
        pressRecordText.setVisibility(View.GONE);
        changeToRecordButton.setVisibility(View.VISIBLE);
        changeToTextButton.setVisibility(View.GONE);
    }

    private void showVoiceInput() {
        // Switching to voice also closes the emoji picker, the tool pager and the keyboard, since
        // the record button needs the free space.
        inputEdit.setVisibility(View.GONE);
        pressRecordText.setVisibility(View.VISIBLE);
        changeToRecordButton.setVisibility(View.GONE);
        changeToTextButton.setVisibility(View.VISIBLE);
        hideEmojiPicker();
        hideTeacherTools(true);
        hideKeyboard();
    }

    private void loadRewardRanking() {
        // The member type is passed first so the view can adapt to the role. The ranking request
        // is built once and later calls cancel and retry it; a successful reply replaces the whole
        // list before sending 116.
        rewardRankView.setMemberType(groupStatus.type);
        if (rewardRankRequest != null) {
            rewardRankRequest.cancelRequest();
            rewardRankRequest.retry();
        } else {
            GetLiveRewardRankingData data = new GetLiveRewardRankingData();
            data.groupId = groupStatus.id;
            rewardRankRequest = ApiService.getInstance()
                    .getGroupRewardRanking(data, new BaseRequest.BaseResponseListener<GetLiveRewardRankingData.LiveRewardRankingResponse>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<GetLiveRewardRankingData.LiveRewardRankingResponse> response) {
                            if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                                rewardRankings.clear();
                                rewardTimestamp = response.data.timestemp;
                                totalReward = response.data.totalReward;
                                for (LiveRewardRanking ranking : response.data.ranking) {
                                    rewardRankings.add(ranking);
                                }
                                handler.sendEmptyMessage(116);
                            }
                        }
                    });
            addRequest(rewardRankRequest);
        }
    }

    /*显示键盘*/
    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        // The cursor jumps to the end only when the keyboard was not already up, and the flag is
        // set ahead of the layout listener, which confirms it once the keyboard appears.
        if (!keyboardVisible) {
            editText.setSelection(editText.getText().length());
            keyboardVisible = true;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /*隐藏键盘*/
    private void hideKeyboard() {
        // The flag is cleared at once so the next list touch does not try to hide the keyboard
        // again.
        keyboardVisible = false;
        InputMethodManager keyboard = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back closes the tool pager or the emoji picker first; only with neither open does it
        // leave, in the same way as the title back button.
        if (teacherToolsLayout.getVisibility() == View.VISIBLE) {
            hideTeacherTools(true);
        } else if (emojiPicker.getVisibility() == View.VISIBLE) {
            hideEmojiPicker();
        } else {
            if (fromJump) {
                startActivity(new Intent(GroupChatActivity.this, MainActivity.class));
            } else {
                prepareResult();
            }
            finish();
        }
    }

    private void prepareResult() {
        // No result is set until status has loaded, so a caller then gets the default result.
        if (groupStatus != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("schedule", groupStatus.latestSchedule);
            resultIntent.putExtra("tid", groupStatus.tid);
            setResult(RESULT_OK, resultIntent);
        }
    }

    private boolean sendMessage2(IMMessage imMessage) {
        // Member type 2 cannot send while the group is muted; the toast explains this and false
        // tells callers such as sendTextMessage to keep their input.
        if (groupStatus != null && groupStatus.type == 2 && groupStatus.disable == 1) {
            ToastHelper.showToast(GroupChatActivity.this, "群组已开启禁言，只有老师和助教可发言");
            return false;
        } else {
            // The message is appended at once without waiting for the send callback; its later
            // status reaches the row through messageStatusObserver and updateMessageStatus.
            NIMClient.getService(MsgService.class).sendMessage(imMessage, false).setCallback(new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                }

                @Override
                public void onFailed(int i) {
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            appendMessage(imMessage);
            return true;
        }
    }

    private void updateMessageStatus(IMMessage imMessage) {
        if (isCurrentTeam(imMessage)) {
            // Rows are matched by uuid and take the new send and attachment status; audio rows
            // also take the new attachment. Each match refreshes the list without scrolling.
            for (int i = 0; i < messages.size(); i++) {
                IMMessage message = messages.get(i);
                if (TextUtils.equals(imMessage.getUuid(), message.getUuid())) {
                    message.setStatus(imMessage.getStatus());
                    message.setAttachStatus(imMessage.getAttachStatus());
                    if (message.getAttachment() instanceof AudioAttachment) {
                        message.setAttachment(imMessage.getAttachment());
                    }

                    refreshMessageList(false);
                }
            }
        }
    }

    private void appendMessage(IMMessage imMessage) {
        // The message goes only into messages, not into teacherMessages.
        messages.add(imMessage);
        refreshMessageList(true);
    }

    private void sendTextMessage() {
        String content = inputEdit.getText().toString();
        IMMessage IMMessage = MessageBuilder.createTextMessage(teamId + "", SessionTypeEnum.Team, content);
        if (groupStatus != null) {
            /*普通会话*/
            Map<String, Object> map = new HashMap<>();
            map.put("userType", groupStatus.type);
            IMMessage.setRemoteExtension(map);
            // The input is cleared only when the message was really sent, so muted text stays in
            // the box.
            if (sendMessage2(IMMessage)) {
                inputEdit.setText("");
            }
        }
    }

    @Override
    public void onRecordFileReady(File file, long duration) {
        super.onRecordFileReady(file, duration);
        // The recorded audio is sent like any other message when status is loaded.
        IMMessage IMMessage = MessageBuilder.createAudioMessage(teamId + "", SessionTypeEnum.Team, file, duration);
        if (groupStatus != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("userType", groupStatus.type);
            IMMessage.setRemoteExtension(map);
            sendMessage2(IMMessage);
        }
        // During class, member types 0 and 1 also save the recording with the current slide id;
        // for example, a duration of 12500 is passed as 12.
        if (groupStatus != null && groupStatus.inClass == 1) {
            if (groupStatus.type == 1 || groupStatus.type == 0) {
                saveRecordMedia(file.getPath(), duration / 1000, groupStatus.tid, blackboard.getSlideId());
            }
        }
    }

    /*发送礼物或者课程*/
    private void sendAlbumMessage(GiftAlbum album, JSONArray members, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(teamId + "", SessionTypeEnum.Team, null);
        Map<String, Object> map = new HashMap<>();
        // sendType 0 produces the gift form 101 with a "giftID"; anything else produces the plain
        // album form 103. The item click listener reads these same types.
        map.put("type", sendType == 0 ? 101 : 103);
        map.put("id", album.id);
        map.put("cover", album.cover);
        map.put("name", album.name);
        map.put("count", members.length());
        if (sendType == 0) {
            map.put("giftID", album.getGift().id);
        }
        if (groupStatus != null) {
            map.put("userType", groupStatus.type);
            message.setRemoteExtension(map);
            sendMessage2(message);
        }
    }

    private void sendCourseMessage(GiftAlbum.GiftCourse course, JSONArray members, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(teamId + "", SessionTypeEnum.Team, null);
        Map<String, Object> map = new HashMap<>();
        // The course forms mirror the album ones: 102 with "giftID" for a gift, 104 otherwise.
        map.put("type", sendType == 0 ? 102 : 104);
        map.put("id", course.id);
        map.put("cover", course.cover);
        map.put("name", course.name);
        map.put("count", members.length());
        if (sendType == 0) {
            map.put("giftID", course.getGift().id);
        }
        if (groupStatus != null) {
            map.put("userType", groupStatus.type);
            message.setRemoteExtension(map);
            sendMessage2(message);
        }
    }

    /*处理消息变化*/
    public void handleMessages(List<IMMessage> messages) {
        List<IMMessage> imMessages = new ArrayList<IMMessage>(messages.size());
        ArrayList<IMMessage> teacherImMessages = new ArrayList<>();
        boolean canInsert = false;
        // Live messages are filtered one by one: only this team's are kept, and each kept message
        // is added to messages, and to teacherMessages when the filter is on and the sender is
        // marked as a teacher.
        for (IMMessage imMessage : messages) {
            if (isCurrentTeam(imMessage)) {
                boolean accept = true;
                /*处理消息合法性*/
                if (imMessage.getMsgType() == MsgTypeEnum.custom) {
                    int type = (int) imMessage.getRemoteExtension().get("type");
                    // A mute message updates the stored disable value and the switch, and still
                    // shows in the list.
                    if (type == 208) {
                        /*处理禁言*/
                        int disable = 0;
                        try {
                            disable = (int) imMessage.getRemoteExtension().get("mute");
                            groupStatus.disable = disable;
                            if (disable == 0) {
                                if (groupStatus != null && gagAllSwitch.isChecked()) {
                                    gagAllSwitch.setChecked(false);
                                }
                            } else {
                                if (groupStatus != null && !gagAllSwitch.isChecked()) {
                                    gagAllSwitch.setChecked(true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (type == 206) {
							/*刷新ppt页*/
                        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                        // A slide update sent by this user is ignored, since this screen already
                        // holds the slides it posted; other members' updates trigger a reload.
                        if (!imMessage.getFromAccount().equals(uid + "") && groupStatus != null) {
                            loadClassSlides();
                        }
                    } else if (type >= 200) {
                        // Other types from 200 up change the group state through
                        // handleCustomMessage and never appear as rows.
                        handleCustomMessage(imMessage);
                        continue;
                    }
                } else if (imMessage.getMsgType() == MsgTypeEnum.notification) {
                    NotificationAttachment attachment = (NotificationAttachment) imMessage.getAttachment();
                    if (attachment == null) {
                        return;
                    }
                    NotificationType type = attachment.getType();
                    if (type == NotificationType.AcceptInvite
                            || type == NotificationType.AddTeamManager
                            || type == NotificationType.RemoveTeamManager
                            || type == NotificationType.LeaveTeam
                            || type == NotificationType.InviteMember) {
                        accept = true;
                    } else if (type == NotificationType.KickMember) {
                        /*判断自己是否被踢出*/
                        MemberChangeAttachment att = (MemberChangeAttachment) attachment;
                        List<String> targets = att.getTargets();
                        if (targets != null && targets.size() > 0) {
                            long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
                            for (String id : targets) {
                                if (("" + uid).equals(id)) {
                                    RecentGroupFragment.removeRecentGroup(teamId);
                                    if (groupStatus != null) {
                                        PayManager.getInstance().clearPaid("g_" + groupStatus.id);
                                    }
                                    ToastHelper.showToast(GroupChatActivity.this, "你已被移出群");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (fromJump) {
                                                Intent intent = new Intent(GroupChatActivity.this, MainActivity.class);
                                                startActivity(intent);
                                            }
                                            finish();
                                        }
                                    }, 500);
                                    break;
                                }
                            }
                        }
                    } else if (type == NotificationType.UpdateTeam) {
                        if (attachment instanceof UpdateTeamAttachment) {
                            UpdateTeamAttachment updateAttachment = (UpdateTeamAttachment) attachment;
							/*全员禁言开关*/
                            if (updateAttachment.getField() != null && updateAttachment.getField().equals(TeamFieldEnum.AllMute)) {
                                Object muteMode = updateAttachment.getValue();
                                if (muteMode != null && muteMode instanceof TeamAllMuteModeEnum) {
                                    continue;
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                } else if (imMessage.getMsgType() == MsgTypeEnum.tip) {
                    accept = false;
                    continue;
                }
                if (accept) {
                    imMessages.add(imMessage);
                    // canInsert is set only when the list the adapter shows gains a row, so a
                    // batch with nothing visible does not redraw.
                    if (!teacherOnlyMode) {
                        canInsert = true;
                    } else if (teacherAccountMap.get(imMessage.getFromAccount()) != null
                            && teacherAccountMap.get(imMessage.getFromAccount())) {
                        canInsert = true;
                        teacherImMessages.add(imMessage);
                    }
                }
            }
        }
        this.messages.addAll(imMessages);
        if (teacherMessages != null) {
            teacherMessages.addAll(teacherImMessages);
        }
        if (canInsert) {
            IMMessage message = messages.get(messages.size() - 1);
            // The list moves to the bottom when the newest message is the user's own or the user
            // was already at or near the last row; otherwise it redraws without moving.
            if (("" + userId).equals(message.getFromAccount())
                    || listView.getLastVisiblePosition() >= messageAdapter.getCount() + listView.getHeaderViewsCount() + listView.getFooterViewsCount() - 2) {
                listView.setSelection(messages.size());
                refreshMessageList(true);
            } else {
                refreshMessageList(false);
            }
        }
    }

    /*处理自定义消息通知*/
    public void handleCustomNotification(CustomNotification notification) {
        // The plain content "206" reloads the slides; any other content is read as JSON, and
        // content that is not JSON is only logged.
        if ("206".equals(notification.getContent())) {
            /*更新PPT*/
            loadClassSlides();
        } else {
            try {
                JSONObject chargeObject = new JSONObject(notification.getContent());
                int type = chargeObject.getInt("type");
                if (207 == type) {
                    long uid = chargeObject.getLong("uid");
                    int promote = chargeObject.getInt("promote");
                    if (uid == SharedPrefs.getInstance().getLong("last_login", "uid", -1L)) {
                        // For a type 207 change aimed at the current user, promote 0 sets member
                        // type 2 and any other value sets type 1; the more button and the ranking
                        // view follow at once.
                        groupStatus.type = promote == 0 ? 2 : 1;
                        if (groupStatus.type == 2) {
                            moreButton.setVisibility(View.GONE);
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                        if (rewardRankView != null) {
                            rewardRankView.setMemberType(groupStatus.type);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*处理自定义消息*/
    private void handleCustomMessage(IMMessage imMessage) {
        // Without a loaded status the message is not applied; the banner is hidden and status is
        // reloaded, and that reload brings in the current state.
        if (groupStatus == null) {
            netBrokenLayout.setVisibility(View.GONE);
            loadGroupStatus();
        } else {
            Map<String, Object> map = imMessage.getRemoteExtension();
            int type = (int) map.get("type");
            if (type == 209) {
                try {
                    int reward = (int) map.get("reward");
                    long timestemp = (long) map.get("timestamp");
                    String accid = (String) map.get("accid");
                    String icon = (String) map.get("icon");
                    String name = (String) map.get("name");
                    RewardAdapter.RewardItem rewardItem = new RewardAdapter.RewardItem();
                    // Every reward message adds an entry to the reward stream, whatever the member
                    // type.
                    rewardItem.rewardCents = reward;
                    rewardItem.avatarUrl = icon;
                    rewardItem.username = name;
                    rewardAdapter.addItem(rewardItem);
                    if (groupStatus.type == 0 || groupStatus.type == 1) {
                        // Only rewards newer than the ranking snapshot are added, since older ones
                        // are already counted; for example, with a snapshot at 1000, a reward at
                        // 1200 is added and one at 900 is skipped.
                        if (timestemp > rewardTimestamp) {
                            LiveRewardRanking ranking = new LiveRewardRanking();
                            ranking.name = name;
                            ranking.studentAvatar = icon;
                            ranking.studentId = Long.parseLong(accid);
                            ranking.reward = reward;
                            ranking.time = timestemp;
                            rewardRankView.addReward(ranking);
                            rewardRankView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == 200 || type == 201 || type == 205) {
                int signin_start_time = 0;
                try {
                    /*打卡开始时间*/
                    signin_start_time = (int) map.get("signin_start_time");
                    // Times arrive in milliseconds and are stored as seconds; for example,
                    // 32400000 becomes 32400. Each field has its own try, so a missing or wrongly
                    // typed one leaves the others applied.
                    groupStatus.punchStart = signin_start_time / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int signin_end_time = 0;
                try {
                    /*打卡结束时间*/
                    signin_end_time = (int) map.get("signin_end_time");
                    groupStatus.punchEnd = signin_end_time / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String msg = "";
                try {
                    /*任务描述*/
                    msg = (String) map.get("msg");
                    groupStatus.punchDesc = msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    /*已打卡人数*/
                    int punchCount = (int) map.get("signin_count");
                    groupStatus.punchCount = punchCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    /*总人数*/
                    int punchTotal = (int) map.get("signin_total_count");
                    groupStatus.punchTotal = punchTotal;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int classStatus = 0;
                try {
                    /*上课状态*/
                    classStatus = (int) map.get("class_status");
                    groupStatus.inClass = classStatus;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshGroupUi();

                // Type 205 also empties the slides on top of the shared state update.
                if (type == 205) {
                    if (classSlides != null) {
                        classSlides.slides = new ClassSlides.Slide[0];
                        classSlides.index = 0;
                    }
                    blackboard.setPageDatas(new ClassSlides.Slide[0]);
                }
            } else if (type == 202) {
                int signin_start_time = 0;
                try {
                    /*打卡开始时间*/
                    signin_start_time = (int) map.get("signin_start_time");
                    groupStatus.punchStart = signin_start_time / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int signin_end_time = 0;
                try {
                    /*打卡结束时间*/
                    signin_end_time = (int) map.get("signin_end_time");
                    groupStatus.punchEnd = signin_end_time / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String msg = "";
                try {
                    /*任务描述*/
                    msg = (String) map.get("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    /*已打卡人数*/
                    int punchCount = (int) map.get("signin_count");
                    groupStatus.punchCount = punchCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    /*总人数*/
                    int punchTotal = (int) map.get("signin_total_count");
                    groupStatus.punchTotal = punchTotal;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int classStatus = 0;
                try {
                    /*上课状态*/
                    classStatus = (int) map.get("class_status");
                    groupStatus.inClass = classStatus;
                } catch (Exception e) {
                    e.printStackTrace();
                }
				/*打卡人的信息*/
                long uid = -1;
                try {
                    // The punching user's id may arrive as Long or Integer, so both casts are
                    // tried; it stays -1 when neither works.
                    uid = (long) map.get("uid");
                } catch (Exception e) {
                    try {
                        uid = (int) map.get("uid");
                    } catch (Exception ex) {

                    }
                }
                try {
                    /*打卡时间*/
                    long time = (long) map.get("time");
					/*昵称*/
                    String name = (String) map.get("name");
					/*头像*/
                    String avatar = (String) map.get("avatar");
					/*图片*/
                    String pics = "";
                    try {
                        // Only the first picture of the punch is passed to the clock view.
                        ArrayList<String> picArray = (ArrayList<String>) map.get("pics");
                        if (picArray != null && picArray.size() > 0) {
                            pics = picArray.get(0);
                        }
                    } catch (Exception e) {

                    }
					/*内容*/
                    String content = "";
                    try {
                        content = (String) map.get("content");
                    } catch (Exception e) {

                    }
                    // The clock view shows the latest punch with time, user, avatar, name, first
                    // picture and content; any failure while reading these fields skips the
                    // display.
                    clockView.bindClock(time, uid, avatar, name, pics, content);
                } catch (Exception e) {

                }
                refreshGroupUi();
            } else if (type == 203) {
                int signin_start_time = 0;
                try {
                    /*打卡开始时间*/
                    signin_start_time = (int) map.get("signin_start_time");
                    groupStatus.punchStart = signin_start_time / 1000;
                } catch (Exception e) {

                }
                int signin_end_time = 0;
                try {
                    /*打卡结束时间*/
                    signin_end_time = (int) map.get("signin_end_time");
                    groupStatus.punchEnd = signin_end_time / 1000;
                } catch (Exception e) {

                }
                int classStatus = 0;
                try {
                    /*上课状态*/
                    classStatus = (int) map.get("class_status");
                    groupStatus.inClass = classStatus;
                } catch (Exception e) {

                }
				/*打卡人的信息*/
                long uid = -1;
                try {
                    uid = (long) map.get("uid");
                } catch (Exception e) {
                    try {
                        uid = (int) map.get("uid");
                    } catch (Exception ex) {

                    }
                }
                try {
                    /*打卡时间*/
                    long time = (long) map.get("time");
					/*内容*/
                    String content = (String) map.get("msg");
                    // Type 203 shows a punch without avatar, name or picture, using "msg" as its
                    // text.
                    clockView.bindClock(time, uid, "", "", "", content);
                } catch (Exception e) {

                }
                refreshGroupUi();
            } else if (type == 204) {
                int signin_start_time = 0;
                try {
                    /*打卡开始时间*/
                    signin_start_time = (int) map.get("signin_start_time");
                    groupStatus.punchStart = signin_start_time / 1000;
                } catch (Exception e) {

                }
                int signin_end_time = 0;
                try {
                    /*打卡结束时间*/
                    signin_end_time = (int) map.get("signin_end_time");
                    groupStatus.punchEnd = signin_end_time / 1000;
                } catch (Exception e) {

                }
                int classStatus = 0;
                try {
                    /*上课状态*/
                    classStatus = (int) map.get("class_status");
                    groupStatus.inClass = classStatus;
                } catch (Exception e) {

                }
                // Type 204 clears the slides after applying the times and class status, as case
                // 205 does.
                if (classSlides != null) {
                    classSlides.slides = new ClassSlides.Slide[0];
                    classSlides.index = 0;
                }
                refreshGroupUi();
                blackboard.setPageDatas(new ClassSlides.Slide[0]);
            }
        }
    }

    /*是否是当前群组的消息*/
    public boolean isCurrentTeam(IMMessage message) {
        // Only team messages whose session id equals teamId as a string belong to this screen.
        return message.getSessionType() == SessionTypeEnum.Team
                && message.getSessionId() != null
                && message.getSessionId().equals(teamId + "");
    }

    public void showLoading(String message) {
        // Only the message and gravity of the base class's loadingDialog are set here.
        loadingDialog.setMessage(message);
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
