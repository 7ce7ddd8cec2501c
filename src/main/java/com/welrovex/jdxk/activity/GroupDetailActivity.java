/*
 * Shows one group's settings screen: the group name, the user's nickname in it, a do-not-disturb
 * switch, the punch window, a preview of up to four members and an exit action. onCreate finds the
 * views, attaches listener objects, then reads the group id and an optional serialized Group from
 * the launching Intent. It draws punch info from that Group at once and sends a detail request and
 * a member request. Listener and callback objects are each built with this activity, and the
 * fields and final methods left at package visibility are the ones reachable from those classes in
 * the same package. Results from screens opened with request codes 1001 to 1003 patch the shared
 * group object and the shown text in place, and the back key reports a completed punch to the
 * caller.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GroupMemberAdapter;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetGroupDetailData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;
import com.welrovex.jdxk.net.data.QuitGroupData;
import com.welrovex.jdxk.net.data.SetDisturbData;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.widget.SwitchView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GroupDetailActivity extends BaseActivity {

    private GridView membersGrid;
    private GroupMemberAdapter membersAdapter;

    private TextView groupNameText;
    private TextView groupNickText;
    /**
     * Package-visible, unlike the neighbouring views; refreshPunchInfo sets its state from
     * group.mine.notDisturb.
     */
    SwitchView disturbSwitch;

    private LinearLayout groupNickLayout;
    private LinearLayout startRemindLayout;
    private LinearLayout uploadVoiceLayout;
    private TextView uploadVoiceFailedText;
    private LinearLayout clockLayout;
    private TextView clockTimeText;
    private TextView clockDescText;
    private ImageView clockImage;
    private LinearLayout clockHistoryLayout;
    private LinearLayout shareLayout;
    private TextView exitGroupText;

    private LinearLayout membersLayout;
    private TextView membersCountText;

    /**
     * Not assigned in this class; showMembers reads it for the member count label.
     */
    int memberCount;
    /**
     * Is -1 when the Intent has no groupId extra; every request below sends the value as it
     * stands.
     */
    long groupId;

    /**
     * Replaced by a new dialog on each showQuitDialog call.
     */
    AlertDialog quitDialog;
    /**
     * Not filled in this class; showMembers hands it to the adapter as it stands.
     */
    ArrayList<GroupMember> members;

    /**
     * Null when the launch Intent carries no serialized group; refreshPunchInfo and
     * onActivityResult read it directly, so they rely on it being set first.
     */
    Group group;
    /**
     * When a flag is true, onActivityResult draws that end of the punch window through
     * formatDuration instead of as a clock time; each flag keeps its last value across results.
     */
    boolean punchStartCurrent = false;
    boolean punchEndCurrent = false;

    Handler handler = new DetailHandler(this);

    /**
     * Punch times are stored in seconds, so callers multiply by 1000 before formatting; the hour
     * and minute come out in the device's default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");


    /**
     * Turns a millisecond count into zero-padded hours and minutes, dropping seconds. For example,
     * 5,400,000 ms gives h = 1 and m = 30, so the result is 01:30. Hours are not wrapped at 24, so
     * 25 hours gives 25:00.
     */
    private String formatDuration(long duration) {
        int h = (int)duration / (1000 * 60 * 60);
        int m = (int)((duration) % (1000 * 60 * 60)) / (60 * 1000);
        StringBuilder builder = new StringBuilder();
        if (h < 10) {
            builder.append("0");
        }
        builder.append(h + ":");
        if (m < 10) {
            builder.append("0");
        }
        builder.append(m + "");
        return builder.toString();
    }

    /**
     * Logs an analytics event, then sends the requested do-not-disturb value for this group;
     * DisturbCallback receives the same value along with this activity.
     */
    private void setDisturb(int disturb) {
        com.umeng.analytics.MobclickAgent.onEvent(this, "Group_group_disturb");

        SetDisturbData data = new SetDisturbData();
        data.groupId = groupId;
        data.disturb = disturb;
        RequestManager.getInstance().sendRequest(data, new DisturbCallback(this, disturb));
    }

    /**
     * Always sets the group name, but changes the nickname, switch and punch area only when the
     * user's membership record group.mine exists. Membership type 2 hides the remind and voice
     * rows and shows punch status. Any other type shows the configured window and both rows.
     */
    final void refreshPunchInfo() {
        groupNameText.setText(group.name);
        if (group.mine != null) {
            groupNickText.setText(group.mine.nickname);
            // Any non-zero notDisturb value counts as switched on.
            if (group.mine.notDisturb == 0) {
                disturbSwitch.setOpened(false);
            } else {
                disturbSwitch.setOpened(true);
            }

            if (group.mine.type == 2) {
                startRemindLayout.setVisibility(View.GONE);
                uploadVoiceLayout.setVisibility(View.GONE);
                clockDescText.setText("\u6211\u8981\u6253\u5361");

                // 当天已过去的秒数
                long nowTime = System.currentTimeMillis() % (1000 * 24 * 3600);
                // Epoch millis modulo one day, then divided by 1000, give seconds since midnight
                // UTC, because no time zone offset is applied. For example, 09:30:00 UTC yields
                // 34200.
                nowTime /= 1000;
                // The bounds are inclusive, so at exactly punchEnd the in-progress or
                // already-punched state still shows. punchStart and punchEnd are compared here as
                // seconds of the day.
                if (nowTime >= group.punchStart && nowTime <= group.punchEnd) {
                    if (group.mine.hasPunch == 0) {
                        clockTimeText.setText("\u6253\u5361\u4e2d");
                    } else {
                        clockTimeText.setText("\u5df2\u6253\u5361");
                    }
                    clockImage.setVisibility(View.VISIBLE);
                }
                else {
                    clockTimeText.setText("\u5df2\u6253\u5361");
                    clockImage.setVisibility(View.GONE);
                    // Outside the window the clock icon is hidden and the window is shown as two
                    // HH:mm times.
                    clockTimeText.setText(timeFormat.format(new Date(group.punchStart * 1000)) + "-" + timeFormat.format(new Date(group.punchEnd * 1000)));
                }
            }
            else {
                // Members of any type other than 2 see the configured window along with the remind
                // and voice rows.
                clockImage.setVisibility(View.VISIBLE);
                clockDescText.setText("\u6253\u5361\u65f6\u95f4");
                clockTimeText.setText(timeFormat.format(new Date(group.punchStart * 1000)) + "-" + timeFormat.format(new Date(group.punchEnd * 1000)));
                startRemindLayout.setVisibility(View.VISIBLE);
                uploadVoiceLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Makes the member strip visible, fills the count label and passes members to the adapter, so
     * memberCount and members must be set before this is called. A new click listener object is
     * attached on every call.
     */
    final void showMembers() {
        membersLayout.setVisibility(View.VISIBLE);
        membersGrid.setVisibility(View.VISIBLE);
        membersCountText.setText("\u5168\u90e8" + memberCount + "\u4eba");
        membersAdapter.setMembers(members);

        membersLayout.setOnClickListener(new MembersClickListener(this));
    }

    /**
     * Looks up every view the other methods use. It must run before bindListeners and loadExtras,
     * which dereference these fields. The adapter starts with an empty list so the grid has an
     * adapter before any members arrive.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText("\u7fa4\u7ec4\u4fe1\u606f");

        membersGrid = (GridView) findViewById(R.id.gridview);
        membersLayout = (LinearLayout) findViewById(R.id.layout_members);
        membersCountText = (TextView) findViewById(R.id.text_members_count);
        groupNickLayout = (LinearLayout) findViewById(R.id.layout_group_nick);
        groupNameText = (TextView) findViewById(R.id.text_group_name);
        groupNickText = (TextView) findViewById(R.id.text_group_nick);
        disturbSwitch = (SwitchView) findViewById(R.id.switch_sheield);
        startRemindLayout = (LinearLayout) findViewById(R.id.layout_start_course_remind);
        uploadVoiceLayout = (LinearLayout) findViewById(R.id.layout_upload_course_voice);
        uploadVoiceFailedText = (TextView) findViewById(R.id.text_upload_voice_failed);
        clockLayout = (LinearLayout) findViewById(R.id.layout_clock);
        clockTimeText = (TextView) findViewById(R.id.text_clock_time);
        clockDescText = (TextView) findViewById(R.id.text_clock_desc);
        clockImage = (ImageView) findViewById(R.id.image_clock_time);
        clockHistoryLayout = (LinearLayout) findViewById(R.id.layout_clock_history);
        shareLayout = (LinearLayout) findViewById(R.id.layout_group_share);
        exitGroupText = (TextView) findViewById(R.id.text_exit_group);

        membersAdapter = new GroupMemberAdapter(this, new ArrayList<GroupMember>());
        membersGrid.setAdapter(membersAdapter);
    }

    /**
     * Attaches one listener object per control, each constructed with this activity.
     */
    private void bindListeners() {
        findViewById(R.id.title_left).setOnClickListener(new TitleBackListener(this));
        groupNickLayout.setOnClickListener(new NickClickListener(this));
        disturbSwitch.setTouchChangeListener(new DisturbChangeListener(this));
        startRemindLayout.setOnClickListener(new StartRemindClickListener(this));
        uploadVoiceLayout.setOnClickListener(new UploadVoiceClickListener(this));
        clockLayout.setOnClickListener(new ClockClickListener(this));
        clockHistoryLayout.setOnClickListener(new ClockHistoryClickListener(this));
        shareLayout.setOnClickListener(new ShareClickListener(this));
        exitGroupText.setOnClickListener(new ExitClickListener(this));
        membersGrid.setOnItemClickListener(new MemberItemClickListener(this));
    }

    /**
     * Draws whatever the Intent already carries before asking the server. The detail and member
     * requests are sent even when no group was passed, using groupId, which is -1 if the extra is
     * absent.
     */
    private void loadExtras() {
        groupId = getIntent().getLongExtra("groupId", -1);
        group = (Group) getIntent().getSerializableExtra("group");
        // refreshPunchInfo reads group.name and the fields of group.mine, so it runs only when
        // both are present.
        if (group != null && group.mine != null) {
            refreshPunchInfo();
        }
        requestGroupDetail();
        requestMembers();
    }

    /**
     * The loading dialog is shown before the request goes out; GroupDetailCallback2 is given this
     * activity.
     */
    private void requestGroupDetail() {
        showLoading();
        GetGroupDetailData data = new GetGroupDetailData();
        data.groupId = groupId;
        RequestManager.getInstance().sendRequest(data, new GroupDetailCallback2(this));
    }

    /**
     * Sends the quit request for groupId while the loading dialog is up; QuitGroupCallback
     * receives this activity.
     */
    final void quitGroup() {
        showLoading();
        QuitGroupData data = new QuitGroupData();
        data.groupId = groupId;
        RequestManager.getInstance().sendRequest(data, new QuitGroupCallback(this));
    }

    /**
     * Asks for page 1 with a page size of 4 for the preview grid.
     */
    private void requestMembers() {
        GetGroupMembersData request = new GetGroupMembersData();
        request.groupId = groupId;
        request.pageSize = 4;
        request.pageNo = 1;
        RequestManager.getInstance().sendRequest(request, new GroupMembersCallback(this));
    }

    /**
     * Builds a new dialog on each call. Its width becomes the first value from
     * PriceFormatter.getScreenSize() minus the size_15dip dimension.
     */
    final void showQuitDialog() {
        View quitView = LayoutInflater.from(this).inflate(R.layout.quit_group_dialog, null);
        quitDialog = new AlertDialog.Builder(this).create();
        // Showing the dialog first lets the inflated view replace the AlertDialog's default
        // content and gives it a window whose attributes can then be edited.
        quitDialog.show();
        quitView.findViewById(R.id.sure).setOnClickListener(new QuitSureListener(this));
        quitView.findViewById(R.id.cancle).setOnClickListener(new QuitCancelListener(this));
        quitDialog.setContentView(quitView);
        Window dialogWindow = quitDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = PriceFormatter.getScreenSize()[0] - (int) getResources().getDimension(R.dimen.size_15dip); // 宽度
        dialogWindow.setAttributes(lp);
    }

    /**
     * loadingDialog is a base-class field; its message is set again on each call before it is
     * shown centered.
     */
    public void showLoading() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }

    /**
     * Applies results from three child screens by request code: 1001 carries new punch times, 1002
     * a new nickname and 1003 a completed punch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            // 修改打卡时间成功，刷新打卡时间
            long start = data.getLongExtra("start", 0);
            long end = data.getLongExtra("end", 0);
            boolean startCurrent = data.getBooleanExtra("startCurrent", false);
            boolean endCurrent = data.getBooleanExtra("endCurrent", false);
            // A zero or missing extra keeps the current value, so a result may update just one end
            // of the window. For example, start 28800 with end 0 changes only punchStart and its
            // flag.
            if (start > 0) {
                group.punchStart = start;
                punchStartCurrent = startCurrent;
            }
            if (end > 0) {
                group.punchEnd = end;
                punchEndCurrent = endCurrent;
            }
            StringBuilder builder = new StringBuilder();
            SimpleDateFormat punchFormat = new SimpleDateFormat("HH:mm");
            // Each end is drawn by its own flag, either as a duration or as a local HH:mm time.
            // For example, punchStart 5400 with its flag set shows 01:30.
            if (punchStartCurrent) {
                builder.append(formatDuration(group.punchStart * 1000));
            } else {
                builder.append(punchFormat.format(new Date(group.punchStart * 1000)));
            }
            builder.append("-");
            if (punchEndCurrent) {
                builder.append(formatDuration(group.punchEnd * 1000));
            } else {
                builder.append(punchFormat.format(new Date(group.punchEnd * 1000)));
            }
            clockTimeText.setText(builder.toString());
        } else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            // 刷新群昵称
            String nick = data.getStringExtra("nick");
            // A null nick leaves both the label and the stored nickname unchanged.
            if (nick != null) {
                groupNickText.setText(nick);
                if (group.mine != null) {
                    group.mine.nickname = nick;
                }
            }
        } else if (requestCode == 1003 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("clocked", false)) {
                // Marks the in-memory membership as punched so onBackPressed can report it to the
                // caller.
                group.mine.hasPunch = 1;
                clockTimeText.setText("\u5df2\u6253\u5361");
            }
        }
    }

    /**
     * Returns RESULT_OK with hasPunch=1 only when a punch is recorded; otherwise no result is set.
     * finish() runs in both cases, in place of a call to super.
     */
    @Override
    public void onBackPressed() {
        if (group != null && group.mine != null && group.mine.hasPunch == 1) {
            Intent data = new Intent();
            data.putExtra("hasPunch", 1);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * pageTitle is a base-class field set before the views are built. initViews, bindListeners and
     * loadExtras must run in that order because each one uses fields the one before it set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);

        pageTitle = "\u7fa4\u7ec4\u8bbe\u7f6e\u9875";

        initViews();
        bindListeners();
        loadExtras();
    }
}
