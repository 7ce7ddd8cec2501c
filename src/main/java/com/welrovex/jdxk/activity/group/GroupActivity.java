/*
 * Shows a group's detail page: the group comes from the launching intent or is fetched by id. The
 * page then shows its name, category, creator and cover, a description built from typed JSON
 * components, and a list of schedules. loadGroupDetail runs a request whose listener posts message
 * 101 (bind) or 102 (toast) to handler, and handleMessage turns these into bindGroup or a toast.
 * bindGroup ends in updateActionState, which sets the bottom button to one of three states: enter,
 * full or join. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * reloads the group when the user changes and switches to the enter state when a purchase of this
 * group is broadcast.
 */
package com.welrovex.jdxk.activity.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetGroupDetailData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.bluejamesbond.text.b.c_2;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to WeakHandlers.WeakHandler as the MessageCallback. handleMessage below handles
 * the two message codes that loadGroupDetail sends.
 */
public class GroupActivity extends BaseActivity implements MessageCallback {
    private LinearLayout activityLayout;
    private GroupReceiver receiver;
    /**
     * Pixel size read from size_100dip. It is used both as the width parameter added to the cover
     * URL and as the size given to the image fetch.
     */
    private int coverSize;
    /**
     * Null until it is taken from the intent or replaced by a loaded response. The binding and
     * button-state methods dereference it, so they must only run after it is set.
     */
    private Group group;
    /**
     * Comes from the "groupId" extra and is -1 when that extra is absent. It is the id sent in the
     * detail request and the id matched against purchase broadcasts.
     */
    private long groupId;
    /**
     * When true, leaving by the back key or the title back button first starts MainActivity.
     */
    private boolean jumpToMain = false;
    private Handler handler = new WeakHandlers.WeakHandler(this);

    private TextView nameText;
    private TextView categoryText;
    private TextView teacherText;
    private TextView priceText;
    private TextView startText;
    private LinearLayout descriptionLayout;
    private RelativeLayout scheduleTitleLayout;
    private LinearLayout startLayout;
    private ImageView startIcon;
    private ImageView avatarView;

    /**
     * Message 101 arrives after a successful load has already replaced group, so bindGroup sees
     * the new data. Message 102 carries the error text in obj.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                bindGroup();
                break;
            case 102:
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * initViews must run before initArguments, because initArguments may call bindGroup right away
     * and that writes into the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群组详情页";
        pendingState = 1;
        setContentView(R.layout.activity_group);
        initViews();
        initArguments();
        // Despite its name, this call creates and registers the broadcast receiver.
        cancelRequests();
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }

    /**
     * Reuses an existing receiver instance and registers it for the user-change and group-purchase
     * actions.
     */
    private void cancelRequests() {
        if (receiver == null) {
            receiver = new GroupReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.changeuser");
        intentFilter.addAction("com.welrovex.jdxk.buynewgroup");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Skips unregistering when no receiver was ever created.
     */
    private void cancelTasks() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Reacts to broadcasts while the activity is registered. It needs group and groupId to already
     * be set by initArguments or a load.
     */
    private class GroupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welrovex.jdxk.buynewgroup")) {
                long id = intent.getLongExtra("groupId", -1);
                // Compares against groupId from the intent extras, not group.id. The broadcast is
                // ignored until a group object exists.
                if (groupId == id && group != null) {
                    showEnterState();
                    // A free group opens the chat at once. For a paid group only the button
                    // switches to the enter state.
                    if (group.price <= 0) {
                        GroupChatActivity.start2(GroupActivity.this, group.tid + "", group);
                    }

                }
            } else if ("com.welrovex.jdxk.changeuser".equals(intent.getAction())) {
                // Reloads because the enter/join choice depends on the current user's membership
                // and payment state. The reload rebinds through message 101.
                loadGroupDetail();
            }
        }
    }

    /**
     * Reads the "group", "jump" and "groupId" extras. With no group extra, the group is fetched by
     * groupId; otherwise it is bound at once with no request.
     */
    private void initArguments() {
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        group = (Group) getIntent().getSerializableExtra("group");
        jumpToMain = getIntent().getBooleanExtra("jump", false);
        groupId = getIntent().getLongExtra("groupId", -1);
        if (group == null) {
            loadGroupDetail();
        } else {
            bindGroup();
        }
    }

    /**
     * Fills every section from group and then sets the button state. It can run more than once,
     * after each reload, so the sections it rebuilds are cleared first.
     */
    private void bindGroup() {
        // The analytics event type is "public" for type 0 and "private" for type 1. Any other type
        // sends an empty map.
        HashMap<String, String> event = new HashMap<String, String>();
        if (group.type == 0) {
            event.put("type", "public");
        } else if (group.type == 1) {
            event.put("type", "private");

        }
        MobclickAgent.onEvent(this, "Group_view_detail", event);
        // Any exception from the cover fetch is swallowed, so the rest of the page still binds and
        // the avatar is simply left unset.
        try {
            ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(group.cover, coverSize),
                    coverSize, 0, false);
        } catch (Exception e) {
        }

        nameText.setText(group.name);
        if (group.category != null) {
            categoryText.setText(group.category.name);
        }
        if (group.creator != null) {
            teacherText.setText(group.creator.name);
            teacherText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupActivity.this, TeacherActivity.class);
                    intent.putExtra("teacherId", group.creator.id);
                    startActivity(intent);
                }
            });
        }

        // The description section is built only when there is at least one description entry.
        if (group.description != null && group.description.length > 0) {
            showDescription();
        }

        if (group.schedules != null && group.schedules.length > 0) {
            // Clears rows from an earlier bind so that a reload does not duplicate the schedule
            // list.
            activityLayout.removeAllViews();
            for (int i = 0; i < group.schedules.length; i++) {
                GroupShedule shedule = group.schedules[i];
                LayoutInflater inflate = LayoutInflater.from(GroupActivity.this);
                View view = inflate.inflate(R.layout.item_list_group_activity, null);
                TextView name = (TextView) view.findViewById(R.id.text_activity_name);
                TextView date = (TextView) view.findViewById(R.id.text_activity_date);
                TextView status = (TextView) view.findViewById(R.id.text_activity_status);
                name.setText(shedule.name);
                // Both formats use the device's default locale and time zone.
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd");
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String startDate = null, time = null;
                GroupShedule.Period[] period = shedule.period;
                // Type 1 takes the date and time range from the first period and shows a status
                // label. Other types use the latest start and end times and hide the status.
                if (shedule.type == 1) {
                    // Times are in seconds and are scaled to milliseconds for Date, so a startTime
                    // of 3600 becomes 3,600,000 ms.
                    startDate = sdf1.format(new Date(period[0].startTime * 1000L));
                    time = sdf2.format(new Date(period[0].startTime * 1000L)) + "-" + sdf2.format(new Date(period[0].endTime * 1000L));

                    status.setVisibility(View.VISIBLE);
                    // The status is not started while now is before latestStartTime, in progress
                    // up to and including latestEndTime, and ended after that. Ended is shown in
                    // red; the other two are shown in blue.
                    long now = System.currentTimeMillis();
                    if (now < shedule.latestStartTime * 1000L) {
                        status.setText("未开始");
                        status.setTextColor(Color.parseColor("#47B3FF"));
                    } else if (now <= shedule.latestEndTime * 1000L) {
                        status.setText("进行中");
                        status.setTextColor(Color.parseColor("#47B3FF"));
                    } else {
                        status.setText("已结束");
                        status.setTextColor(Color.parseColor("#FF6262"));
                    }
                } else {
                    startDate = sdf1.format(new Date(shedule.latestStartTime * 1000L));
                    time = sdf2.format(new Date(shedule.latestStartTime * 1000L)) + "-"
                            + sdf2.format(new Date(shedule.latestEndTime * 1000L));
                    // INVISIBLE rather than GONE, so the label still takes up its space in the
                    // row.
                    status.setVisibility(View.INVISIBLE);
                    // Exactly seven periods replace the date with a single every-day label.
                    if (period != null && period.length == 7) {
                        startDate = "每天";
                    } else if (period != null) {
                        // Builds a space-separated list of weekday names, one for each period's
                        // start day. For example, periods starting on a Monday and a Wednesday
                        // give "周一 周三". Days for which getWeekdayName returns null are skipped.
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < period.length; j++) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(period[j].startTime * 1000L);
                            String str = getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK));
                            if (str != null) {
                                if (sb.length() > 0) {
                                    sb.append(" ");
                                }
                                sb.append(str);
                            }
                        }
                        startDate = sb.toString();
                    }
                }
                // The row shows the date part, or the weekday text, followed by the time range,
                // such as "MM-dd HH:mm-HH:mm".
                date.setText(startDate + " " + time);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                activityLayout.addView(view, lp);
            }
        } else {
            // With no schedules, both the list and its title are hidden.
            activityLayout.setVisibility(View.GONE);
            scheduleTitleLayout.setVisibility(View.GONE);
        }
        updateActionState();
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to a short weekday label. Any value outside the seven
     * constants returns null.
     */
    private String getWeekdayName(int day) {
        String week = null;
        switch (day) {
            case Calendar.MONDAY:
                week = "周一";
                break;
            case Calendar.TUESDAY:
                week = "周二";
                break;
            case Calendar.WEDNESDAY:
                week = "周三";
                break;
            case Calendar.THURSDAY:
                week = "周四";
                break;
            case Calendar.FRIDAY:
                week = "周五";
                break;
            case Calendar.SATURDAY:
                week = "周六";
                break;
            case Calendar.SUNDAY:
                week = "周日";
                break;
            default:
                break;
        }
        return week;

    }

    /**
     * Membership (mine not null) or a recorded payment for "g_" plus the id wins over capacity.
     * Otherwise count at or above maxCount shows full, and everything else shows join.
     */
    private void updateActionState() {
        // The "g_" plus id key matches the key showJoinState sets before a free join.
        if (group.mine != null || PayManager.getInstance().isPaid("g_" + group.id)) {
            showEnterState();
        } else if (group.count >= group.maxCount) {
            showFullState();
        } else {
            showJoinState();
        }
    }

    /**
     * Requests the group for groupId. The listener does not touch views; it hands the result to
     * handler, and bindGroup then runs from handleMessage.
     */
    private void loadGroupDetail() {
        GetGroupDetailData detailData = new GetGroupDetailData();
        detailData.groupId = groupId;
        BaseRequest requestData = ApiService.getInstance().getGroupDetail(detailData,
                new BaseRequest.BaseResponseListener<Group>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errcode, String errmsg,
                            BaseResponse<Group> response) {
                        // A non-OK code or null data sends message 102. The server's errmsg is
                        // used when it is non-empty; otherwise a fixed failure text is used.
                        if (errcode == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                            group = response.data;
                            handler.sendEmptyMessage(101);
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 102;
                            message.obj = (errmsg == null || errmsg.length() <= 0 ? "获取群组信息失败" : errmsg);
                            handler.sendMessage(message);
                        }
                    }
                });
        // Registers the request with the base activity's addRequest.
        addRequest(requestData);
    }

    /**
     * Wires the title bar and caches the views that bindGroup and the state methods write to. It
     * runs before any group data exists.
     */
    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("群组详情");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Honours the "jump" extra in the same way onBackPressed does.
                if (jumpToMain) {
                    Intent intent = new Intent(GroupActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        ImageView shareButton = (ImageView) findViewById(R.id.title_right);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until a group has been received or loaded. The constant 4
                // and the group's cover, name and id are passed to ShareDialog.
                if (group != null) {
                    ShareDialog shareDialog = new ShareDialog(GroupActivity.this, 4,
                            group.cover, group.name, group.id);
                    if (group.creator != null) {
                        shareDialog.setTeacherName(group.creator.name);
                    }
                    shareDialog.show();
                }
            }
        });

        nameText = (TextView) findViewById(R.id.group_name);
        categoryText = (TextView) findViewById(R.id.category_name);
        teacherText = (TextView) findViewById(R.id.teacher_name);
        priceText = (TextView) findViewById(R.id.price);
        descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
        startText = (TextView) findViewById(R.id.start_text);
        startIcon = (ImageView) findViewById(R.id.start_icon);
        startLayout = (LinearLayout) findViewById(R.id.start_group);
        avatarView = (ImageView) findViewById(R.id.avatar);
        activityLayout = (LinearLayout) findViewById(R.id.layout_activity);
        scheduleTitleLayout = (RelativeLayout) findViewById(R.id.layout_shedule_title);
    }

    /**
     * Shows the price and an enter button that opens the group chat. Price is stored in
     * hundredths, so 1990 becomes 19.9 before it is passed to formatTwoDecimals, and zero or less
     * shows the free label.
     */
    private void showEnterState() {
        if (group.price <= 0) {
            priceText.setText("免费");
        } else {
            priceText.setText("￥" + CommonUtils.formatTwoDecimals(group.price / 100.0));

        }
        startIcon.setVisibility(View.GONE);
        startText.setText("进入群组");
        startLayout.setBackgroundColor(getResources().getColor(R.color.selected));
        // Replaces any join listener set earlier, so tapping now opens the chat instead of
        // starting a join.
        startLayout.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The chat is opened with the group's tid converted to a string, together with the
                // whole group object.
                GroupChatActivity.start2(GroupActivity.this, group.tid + "", group);
            }
        });
    }

    /**
     * Labels the price and the button as free or paid, then sets a listener that logs an analytics
     * event and starts the matching join flow.
     */
    private void showJoinState() {
        if (group.price <= 0) {
            priceText.setText("免费");
            startText.setText("免费入群");
        } else {
            priceText.setText("￥" + CommonUtils.formatTwoDecimals(group.price / 100.0));
            startText.setText("付费加入");
        }
        startIcon.setVisibility(View.GONE);
        startLayout.setBackgroundColor(getResources().getColor(R.color.selected));
        startLayout.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                HashMap<String, String> event = new HashMap<String, String>();
                if (group.type == 0) {
                    event.put("type", "public");
                } else if (group.type == 1) {
                    event.put("type", "private");
                }
                MobclickAgent.onEvent(GroupActivity.this, "Group_join", event);
                // A free group records the "g_" plus id order key and sends a join request with
                // type 3 through GroupJoinDialog. The request is registered with addRequest.
                if (group.price <= 0) {
                    PayManager.getInstance().setPayOrderKey("g_" + group.id);
                    BaseRequest request = new GroupJoinDialog(GroupActivity.this).joinGroup(group.id, 3);
                    addRequest(request);
                } else {
                    // A paid group opens PayActivity with the group id and type 3. The later
                    // purchase broadcast is what moves this page to the enter state.
                    Intent intent = new Intent(GroupActivity.this, PayActivity.class);
                    intent.putExtra("id", group.id);
                    intent.putExtra("type", 3);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Sets the button to the gray full state. The price text is not touched here.
     */
    private void showFullState() {
        startText.setText("人员已满");
        startIcon.setVisibility(View.GONE);
        startLayout.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        // An empty listener replaces any earlier one, so tapping the full button does nothing.
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Rebuilds the description area from group.description. Each entry becomes a view chosen by
     * its type, and spacer views are placed before and after all the components.
     */
    private void showDescription() {
        descriptionLayout.removeAllViews();//先清空
        // An 8dip bar in the page background color separates the description from the section
        // above it.
        View topVeiw = new View(GroupActivity.this);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.size_8dip));
        topVeiw.setLayoutParams(topParams);
        topVeiw.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        descriptionLayout.addView(topVeiw);

        View emptyView = new View(GroupActivity.this);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) this.getResources().getDimension(R.dimen.compoent_layout_margin));
        descriptionLayout.addView(emptyView, emptyParams);

        // Each entry is parsed on its own, and a JSONException only drops that entry. The loop
        // then moves on to the next one.
        for (int i = 0; i < group.description.length; i++) {
            try {
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int index = descriptionLayout.getChildCount();
                mlp.topMargin = (index <= 1 ? 0 : (int) this.getResources().getDimension(R.dimen.layout_topmargin));
                mlp.leftMargin = (int) this.getResources().getDimension(R.dimen.compoent_layout_margin);
                mlp.rightMargin = (int) this.getResources().getDimension(R.dimen.compoent_layout_margin);

                String type = group.description[i].type;
                // content must be a JSON object string. When the entry has no type, the type is
                // read from the JSON's "type" field, and a missing field throws and skips the
                // entry.
                JSONObject jsonObj = new JSONObject(group.description[i].content);
                if (type == null) {
                    type = jsonObj.getString("type");
                }
                if (type.equals("title")) {
                    TitleView tv = ComponentFactory.createTitleView(this, jsonObj);
                    if (tv != null) {
                        tv.setLayoutParams(mlp);
                        descriptionLayout.addView(tv);
                    }
                } else if (type.equals("star")) {
                    RatingBar rb = ComponentFactory.createRatingBar(this, jsonObj);
                    if (rb != null) {
                        mlp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        descriptionLayout.addView(rb, mlp);
                    }
                } else if (type.equals("image")) {
                    PhotoItemView iv = ComponentFactory.createImageView(this, jsonObj, 1, -1, -1);
                    if (iv != null) {
                        mlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        iv.setLayoutParams(mlp);
                        descriptionLayout.addView(iv);
                    }
                } else if (type.equals("voice")) {
                    MediaCompoentView mv = ComponentFactory.createMediaView(this, jsonObj, -1);
                    if (mv != null) {
                        mv.setLayoutParams(mlp);
                        descriptionLayout.addView(mv);
                        // Stores the media view under voice_tag on the layout. With several voice
                        // entries, the last one added is the one left in the tag.
                        descriptionLayout.setTag(R.id.voice_tag, mv);
                    }
                } else if (type.equals("text")) {
                    // A text component is a "data" array with one rich text line per element.
                    JSONArray textArray = null;
                    try {
                        textArray = jsonObj.getJSONArray("data");
                        for (int j = 0; j < textArray.length(); j++) {
                            RichTextView rtv = ComponentFactory.createLeftRichText(this, textArray.getJSONObject(j));
                            if (rtv != null) {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Only the first line gets a top margin, based on the outer index.
                                // Later lines are spaced by the spacer views instead.
                                if (j == 0) {
                                    lp.topMargin = (index == 0 ? 0
                                            : (int) descriptionLayout.getResources().getDimension(
                                                    R.dimen.layout_topmargin));
                                }
                                lp.leftMargin = (int) descriptionLayout.getResources()
                                        .getDimension(R.dimen.choice_btn_height);
                                lp.rightMargin = (int) descriptionLayout.getResources().getDimension(
                                        R.dimen.choice_btn_height);
                                descriptionLayout.addView(rtv, lp);
                            }
                            // A spacer follows every line except the last. Its height is 0.8 times
                            // the average of this line's multiplier and the next line's measured
                            // font size, or this line's value alone when the next size is not
                            // positive. For example, sizes 20 and 30 average to 25, giving 20 px.
                            if (rtv != null && j != textArray.length() - 1) {
                                // Spacer height between two text lines, based on their sizes
                                float secondSize = ComponentFactory.measureFontSize(textArray.getJSONObject(j + 1));
                                float firstSize = rtv.getMultiplier();
                                float f = 0;
                                if (secondSize > 0) {
                                    f = (firstSize + secondSize) / 2;
                                } else {
                                    f = firstSize;
                                }
                                View lineView = new View(this);
                                FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT, (int) (f * 0.8f));
                                lineView.setLayoutParams(tlp);

                                descriptionLayout.addView(lineView, tlp);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the text array adds an empty centered
                        // RichTextView in its place. Lines already added before the failure stay
                        // in the layout.
                        ArrayList<Text> tvs = new ArrayList<Text>();
                        RichTextView rtv = new RichTextView(this, tvs, c_2.CENTER);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = (index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin));
                        lp.leftMargin = (int) getResources().getDimension(R.dimen.choice_btn_height);
                        lp.rightMargin = (int) getResources().getDimension(R.dimen.choice_btn_height);
                        descriptionLayout.addView(rtv, lp);
                    }
                } else if (type.equals("rectangle")) {
                    try {
                        // A missing "text_align" is caught, and an empty value falls back to
                        // "center". A missing "text" is caught by the surrounding catch, so this
                        // component is skipped.
                        String align = "";
                        try {
                            align = jsonObj.getString("text_align");
                        } catch (JSONException e) {

                        }
                        if (align == null || align.length() <= 0) {
                            align = "center";
                        }
                        TextView tv = ComponentFactory.createTextView(this, jsonObj.getString("text"), align);
                        mlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        tv.setLayoutParams(mlp);
                        descriptionLayout.addView(tv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("circle")) {
                    // A missing "text" throws, and the outer catch skips this entry.
                    String text = jsonObj.getString("text");
                    View tv = ComponentFactory.createCircleTextView(this, text);
                    tv.setLayoutParams(mlp);
                    descriptionLayout.addView(tv);
                } else if (type.equals("dialog")) {
                    ChatView cv = ComponentFactory.createMessageView(this, jsonObj, -1, -1);
                    if (cv != null) {
                        mlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        mlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        cv.setLayoutParams(mlp);
                        descriptionLayout.addView(cv);
                    }
                } else if (type.equals("question")) {
                    ChoiceQuestionView cv = ComponentFactory.createChoiceView(this, jsonObj, 0,
                            -1);
                    if (cv != null) {
                        mlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        mlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        cv.setLayoutParams(mlp);
                        descriptionLayout.addView(cv);
                    }
                } else if (type.equals("blank_question")) {
                    BlankQuestionView bv = ComponentFactory.createBlankView(this, jsonObj,
                            0, -1, null);
                    if (bv != null) {
                        mlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        mlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        bv.setLayoutParams(mlp);
                        descriptionLayout.addView(bv);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A trailing spacer of compoent_layout_margin height closes the section.
        View bottomView = new View(GroupActivity.this);
        LinearLayout.LayoutParams emptyParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) this.getResources().getDimension(R.dimen.compoent_layout_margin));
        descriptionLayout.addView(bottomView, emptyParams2);
    }

    /**
     * When the page was opened with "jump", MainActivity is started before finishing, so that
     * screen is shown instead of simply returning to the caller.
     */
    @Override
    public void onBackPressed() {
        if (jumpToMain) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
