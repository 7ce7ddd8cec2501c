/*
 * Shows and edits one group's settings screen: name, the caller's nickname, do-not-disturb,
 * activity count, punch (check-in) window, a four-member preview, sharing and quitting. A cached
 * Group from the intent is drawn first, then the group detail and first member page are fetched,
 * and each request listener posts a what-code to the handler so handleMessage updates the views.
 * The group and members fields are shared between those listeners, the click handlers and
 * onActivityResult, which patches the group after child screens return. Quitting, and closing
 * after a punch, report back to the caller through setResult.
 */
package com.welrovex.jdxk.activity.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.UploadCourseAudioActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.punch.ClockActivity;
import com.welrovex.jdxk.activity.punch.ClockTimeSettingActivity;
import com.welrovex.jdxk.activity.punch.PunchHistoryActivity;
import com.welrovex.jdxk.adapter.GroupMemberGridAdapter;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupDetailData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;
import com.welrovex.jdxk.net.data.QuitGroupData;
import com.welrovex.jdxk.net.data.SetDisturbData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.SwitchView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class GroupDetailActivity extends BaseActivity implements MessageCallback {

	/**
	 * What-codes posted by the request listeners and read in handleMessage; 103 has no case there,
	 * so a successful disturb change needs no view update.
	 */
	private static final int MSG_LOAD_GROUP_SUCCESS = 101;
	private static final int MSG_LOAD_GROUP_FAILED = 102;
	private static final int MSG_START_DISTURB_SUCCESS = 103;
	private static final int MSG_START_DISTURB_FAILED = 104;
	/** 退出群成功 */
	private static final int MSG_QUIT_GROUP_SUCCESS = 105;
	/** 退出群失败 */
	private static final int MSG_QUIT_GROUP_FAILED = 106;
	/** 拉取成员列表成功 */
	private static final int MSG_MEMBERS_SUCCESS = 107;
	/** 拉取成员列表失败 */
	private static final int MSG_MEMBERS_FAILED = 108;

	private GridView membersGrid;
	private LinearLayout membersLayout;
	private TextView membersCountText;
	private LinearLayout groupNickLayout;
	private TextView groupNameText, groupNickText;
	private SwitchView disturbSwitch;
	private LinearLayout curriculumLayout;
	private TextView curriculumNumText;
	private LinearLayout uploadVoiceLayout;
	private TextView uploadVoiceFailedText;
	private LinearLayout clockLayout;
	private TextView clockTimeText, clockDescText;
	private ImageView clockTimeImage;
	private LinearLayout clockHistoryLayout;
	private LinearLayout shareLayout;
	private TextView exitGroupText;

	/**
	 * Null until the intent supplies one or the detail request succeeds; most click handlers check
	 * it before use.
	 */
	private Group group;
	/**
	 * Taken from the intent with -1 when absent, and sent as the group id in every request and
	 * child screen.
	 */
	private long groupId;
	/**
	 * Flags returned by the punch-time settings screen; they are sent back to it on the next open
	 * and choose how onActivityResult formats each end of the window.
	 */
	private boolean startCurrentFlag = false, endCurrentFlag = false;
	private AlertDialog quitDialog;

	private TextView quitMessageText;
	/**
	 * Holds at most one page of four members, so its size can be lower than memberCount.
	 */
	private ArrayList<GroupMember> members;

	/**
	 * Total member count from the server, shown as "全部N人" even when only four avatars are listed.
	 */
	private int memberCount;

	private GroupMemberGridAdapter membersAdapter;

	private Handler handler = new WeakHandlers.WeakHandler(this);

	@Override
	public void handleMessage(Message msg) {
		// Messages with no case here, such as MSG_MEMBERS_FAILED, are dropped with no visible
		// effect.
		switch (msg.what) {
			case MSG_LOAD_GROUP_SUCCESS:
				if (loadingDialog != null) {
					loadingDialog.dismissLoading();
				}
				// group was already replaced with the server copy by the listener before this
				// message was sent, so the views are redrawn from fresh data.
				cancelTasks();
				break;
			case MSG_LOAD_GROUP_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismissLoading();
				}
				break;
			case MSG_START_DISTURB_FAILED:
				// arg1 holds the state to roll back to, the opposite of the one the user asked
				// for, so a failed request puts the switch back where it was.
				if (msg.arg1 == 0) {
					disturbSwitch.toggleSwitch(false);
				} else {
					disturbSwitch.toggleSwitch(true);
				}
				String message = (String) msg.obj;
				ToastHelper.showToast(GroupDetailActivity.this, message);
				break;
			case MSG_QUIT_GROUP_SUCCESS:
				if (loadingDialog != null) {
					loadingDialog.dismissLoading();
				}
				if (group != null) {
					// The recent list is keyed by the group's tid as a string, while the paid flag
					// uses "g_" plus groupId.
					RecentGroupFragment.removeRecentGroup(group.tid + "");
					PayManager.getInstance().clearPaid("g_" + groupId);
				}
				Intent intent = new Intent();
				intent.putExtra("quit", true);
				// The caller gets quit=true so it can react to the user leaving this group.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case MSG_QUIT_GROUP_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismissLoading();
				}
				ToastHelper.showToast(GroupDetailActivity.this, (String) msg.obj);
				break;
			case MSG_MEMBERS_SUCCESS:
				// An empty or missing page leaves the members section as it was.
				if (members != null && members.size() > 0) {
					showMembers();
				}
				break;
		}
	}

	/**
	 * Formats with the device's time zone, so a window stored as seconds is shown as local HH:mm.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail);
		pendingTag = "群组设置页";

		// Views must be found before listeners are attached to them, and both must exist before
		// loadIntentData draws the cached group.
		initViews();
		initListeners();
		loadIntentData();
	}

	/**
	 * Draws the current group into the views; it dereferences group without a check, so callers
	 * must have set it. When mine is null only the name and the activity count are updated.
	 */
	private void cancelTasks() {
		groupNameText.setText(group.name);
		if (group.schedules != null && group.schedules.length > 0) {
			curriculumNumText.setText(group.schedules.length + "个活动");
		} else {
			curriculumNumText.setText("");
		}

		if (group.mine != null) {
			groupNickText.setText(group.mine.nickname);
			if (group.mine.notDisturb == 0) {
				disturbSwitch.setOpened(false);
			} else {
				disturbSwitch.setOpened(true);
			}
			// Type 2 gets the check-in entry and no upload entry; any other type sees the window
			// as a setting and the upload entry.
			if (group.mine.type == 2) {
				clockLayout.setVisibility(View.VISIBLE);
				uploadVoiceLayout.setVisibility(View.GONE);
				clockDescText.setText("我要打卡");
				// Moves today's local clock time onto 1 Jan 1970, so getTime modulo one day leaves
				// the time of day on the same scale as punchStart and punchEnd. Example in UTC: at
				// 09:30 this gives 34200000 ms, 34200 s, inside a 28800–36000 window, so the text
				// becomes 打卡中 or 已打卡.
				Date date = new Date();
				date.setYear(1970 - 1900);
				date.setMonth(0);
				date.setDate(1);
				long nowMillis = date.getTime() % (86400 * 1000L);
				if (nowMillis / 1000 >= group.punchStart && nowMillis / 1000 <= group.punchEnd) {
					if (group.mine.hasPunch == 0) {
						clockTimeText.setText("打卡中");
					} else {
						clockTimeText.setText("已打卡");
					}
					clockTimeImage.setVisibility(View.VISIBLE);
				} else {
					clockTimeImage.setVisibility(View.GONE);
					// Outside the window the text shows the window itself, such as 08:00-10:00,
					// and the status icon is hidden.
					clockTimeText.setText(timeFormat.format(new Date(group.punchStart * 1000L)) + "-" + timeFormat.format(new Date(group.punchEnd * 1000L)));
				}
			} else {
				clockLayout.setVisibility(View.VISIBLE);
				clockTimeImage.setVisibility(View.VISIBLE);
				clockDescText.setText("打卡时间");
				clockTimeText.setText(timeFormat.format(new Date(group.punchStart * 1000L)) + "-" + timeFormat.format(new Date(group.punchEnd * 1000L)));
				uploadVoiceLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showMembers() {
		membersLayout.setVisibility(View.VISIBLE);
		membersGrid.setVisibility(View.VISIBLE);
		// The count is the server total, not members.size().
		membersCountText.setText("全部" + memberCount + "人");
		membersAdapter.replaceMembers(members);
		// The listener is set again on each call; it stays inert until group and mine are known.
		membersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group == null || group.mine == null) {
					return;
				}
				Intent intent = new Intent(GroupDetailActivity.this, GroupMembersActivity.class);
				intent.putExtra("groupId", groupId);
				intent.putExtra("type", group.mine.type);
				startActivity(intent);
			}
		});
	}

	private void initViews() {
		((TextView) findViewById(R.id.title_text)).setText("群组信息");

		membersGrid = (GridView) findViewById(R.id.gridview);
		membersLayout = (LinearLayout) findViewById(R.id.layout_members);
		membersCountText = (TextView) findViewById(R.id.text_members_count);
		groupNickLayout = (LinearLayout) findViewById(R.id.layout_group_nick);
		groupNameText = (TextView) findViewById(R.id.text_group_name);
		groupNickText = (TextView) findViewById(R.id.text_group_nick);
		disturbSwitch = (SwitchView) findViewById(R.id.switch_sheield);
		curriculumLayout = (LinearLayout) findViewById(R.id.layout_curriculum);
		curriculumNumText = (TextView) findViewById(R.id.text_curriculum_num);
		uploadVoiceLayout = (LinearLayout) findViewById(R.id.layout_upload_course_voice);
		uploadVoiceFailedText = (TextView) findViewById(R.id.text_upload_voice_failed);
		clockLayout = (LinearLayout) findViewById(R.id.layout_clock);
		clockTimeText = (TextView) findViewById(R.id.text_clock_time);
		clockDescText = (TextView) findViewById(R.id.text_clock_desc);
		clockTimeImage = (ImageView) findViewById(R.id.image_clock_time);
		clockHistoryLayout = (LinearLayout) findViewById(R.id.layout_clock_history);
		shareLayout = (LinearLayout) findViewById(R.id.layout_group_share);
		exitGroupText = (TextView) findViewById(R.id.text_exit_group);

		// Starts empty; showMembers replaces its contents once the first page arrives.
		membersAdapter = new GroupMemberGridAdapter(this, new ArrayList<GroupMember>());
		membersGrid.setAdapter(membersAdapter);
	}

	private void initListeners() {
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors onBackPressed so both ways out tell the caller about a punch made on
				// this screen.
				if (group != null && group.mine != null && group.mine.hasPunch == 1) {
					Intent intent = new Intent();
					intent.putExtra("hasPunch", 1);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		groupNickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this, ChangeGroupNicknameActivity.class);
				intent.putExtra("groupId", groupId);
				if (group != null && group.mine != null && group.mine.nickname != null) {
					intent.putExtra("name", group.mine.nickname);
				}
				// Request code 1002 is read back in onActivityResult, which takes the new name
				// from the "nick" extra.
				startActivityForResult(intent, 1002);
			}
		});

		disturbSwitch.setTouchChangeListener(new SwitchView.StateChangedListener() {
			@Override
			public void toggleToOn(View view) {
				// The listener fires on user touch; the switch has already moved, and a failed
				// request moves it back through MSG_START_DISTURB_FAILED.
				setDisturb(1);
			}

			@Override
			public void toggleToOff(View view) {
				setDisturb(0);
			}
		});

		curriculumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this, GroupShedulesActivity.class);
				intent.putExtra("groupId", groupId);
				if (group != null && group.mine != null) {
					intent.putExtra("type", group.mine.type);
				}
				startActivity(intent);
			}
		});

		uploadVoiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group == null) {
					return;
				}
				Intent intent = new Intent(GroupDetailActivity.this, UploadCourseAudioActivity.class);
				intent.putExtra("groupTid", group.tid);
				startActivity(intent);
			}
		});

		clockLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 may open the check-in screen only inside the window and before punching;
				// otherwise the tap does nothing. Types 0 and 1 open the window settings with
				// request code 1001, and other types do nothing.
				if (group != null && group.mine != null && group.mine.type == 2) {
					Date date = new Date();
					date.setYear(1970 - 1900);
					date.setMonth(0);
					date.setDate(1);
					long nowMillis = date.getTime() % (86400 * 1000L);
					if (nowMillis / 1000 >= group.punchStart && nowMillis / 1000 <= group.punchEnd && group.mine.hasPunch == 0) {
						Intent intent = new Intent(GroupDetailActivity.this, ClockActivity.class);
						intent.putExtra("groupId", group.id);
						intent.putExtra("start", group.punchStart);
						intent.putExtra("end", group.punchEnd);
						// hasPunch is always 0 on this path because of the check above.
						intent.putExtra("count", group.mine.hasPunch);
						intent.putExtra("desc", group.punchDesc);
						startActivityForResult(intent, 1003);
					}
				} else if (group != null && group.mine != null && (group.mine.type == 1 || group.mine.type == 0)) {
					Intent intent = new Intent(GroupDetailActivity.this, ClockTimeSettingActivity.class);
					intent.putExtra("groupId", groupId);
					intent.putExtra("startCurrent", startCurrentFlag);
					intent.putExtra("endCurrent", endCurrentFlag);
					if (group != null) {
						intent.putExtra("start", group.punchStart);
						intent.putExtra("end", group.punchEnd);
						intent.putExtra("desc", group.punchDesc);
					}
					startActivityForResult(intent, 1001);
				}
			}
		});

		clockHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group == null || group.mine == null) {
					return;
				}
				Intent intent = new Intent(GroupDetailActivity.this, PunchHistoryActivity.class);
				intent.putExtra("groupId", groupId);
				intent.putExtra("type", group.mine.type);
				intent.putExtra("tid", group.tid);
				intent.putExtra("groupName", group.name);
				startActivity(intent);
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group == null) {
					return;
				}
				ShareDialog shareDialog = new ShareDialog(GroupDetailActivity.this, 4, group.cover, group.name, group.id);
				// 创建者
				if (group.creator != null) {
					shareDialog.setTeacherName(group.creator.name);
				}
				shareDialog.showDialog();
			}
		});

		exitGroupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap builds and shows the dialog, which also assigns quitMessageText,
				// so the text can be set right after either branch.
				if (quitDialog == null) {
					showQuitDialog();
				} else {
					quitDialog.show();
				}
				if (group != null) {
					// A paid group warns that membership must be bought again; a free one warns
					// that the size limit may block rejoining.
					if (group.price > 0) {
						quitMessageText.setText("确认退出群组吗？退出后你需要重新购买会员资格才能再次加入。");
					} else {
						quitMessageText.setText("确认退出群组吗？由于群组人数限制，退出后你可能无法再次加入群组。");
					}
				}
			}
		});

		membersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check guards against taps on cells that no longer match the current
				// members list.
				if (members != null && position >= 0 && position < members.size() && group != null && group.mine != null) {
					GroupMember member = members.get(position);
					Intent intent = new Intent(GroupDetailActivity.this, MemberDetailActivity.class);
					intent.putExtra("memberId", member.id);
					intent.putExtra("groupMember", member);
					intent.putExtra("type", group.mine.type);
					startActivity(intent);
				}
			}
		});
	}

	private void loadIntentData() {
		groupId = getIntent().getLongExtra("groupId", -1);

		group = (Group) getIntent().getSerializableExtra("group");
		// A cached group is drawn at once, so the screen is filled before the network answers; it
		// is then replaced by the server copy.
		if (group != null && group.mine != null) {
			cancelTasks();
		}

		// Both requests run at once; only the detail request shows the loading dialog.
		requestGroupDetail();
		requestMembers();
	}

	private void requestGroupDetail() {
		// Shows the loading dialog that MSG_LOAD_GROUP_SUCCESS or MSG_LOAD_GROUP_FAILED later
		// dismisses.
		cancelRequests();
		GetGroupDetailData data = new GetGroupDetailData();
		data.groupId = groupId;
		BaseRequest task = ApiService.getInstance().getGroupDetail(data, new BaseRequest.BaseResponseListener<Group>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<Group> response) {
				if (code == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
					// Assigned in the listener before the message is sent, so handleMessage reads
					// the new value.
					group = response.data;
					handler.sendEmptyMessage(MSG_LOAD_GROUP_SUCCESS);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_GROUP_FAILED);
				}
			}
		});
		addRequest(task);
	}

	/**
	 * disturb 为 1 时开启勿扰，为 0 时关闭勿扰
	 */
	private void setDisturb(final int disturb) {
		// Records an analytics event for every toggle, whether or not the request succeeds.
		MobclickAgent.onEvent(this, "Group_group_disturb");
		SetDisturbData data = new SetDisturbData();
		data.groupId = groupId;
		data.disturb = disturb;
		BaseRequest task = ApiService.getInstance().setGroupDisturb(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<BaseResponseData> response) {
				// On success arg1 echoes the requested state; on failure it holds the opposite
				// state for rollback, plus a fallback text when the server sends none.
				Message message = handler.obtainMessage();
				if (code == BaseResponse.RESPONSE_CODE_OK) {
					message.what = MSG_START_DISTURB_SUCCESS;
					message.arg1 = disturb;
				} else {
					if (disturb == 0) {
						message.arg1 = 1;
					} else {
						message.arg1 = 0;
					}
					if (msg == null || msg.length() <= 0) {
						msg = "打开勿扰失败";
					}
					message.obj = msg;
					message.what = MSG_START_DISTURB_FAILED;
				}
				handler.sendMessage(message);
			}
		});
		addRequest(task);
	}

	/**
	 * 退出群组
	 */
	private void quitGroup() {
		// Shows the loading dialog, which both quit outcomes dismiss in handleMessage.
		cancelRequests();
		QuitGroupData data = new QuitGroupData();
		data.groupId = groupId;
		BaseRequest task = ApiService.getInstance().quitGroup(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<BaseResponseData> response) {
				if (code == BaseResponse.RESPONSE_CODE_OK) {
					handler.sendEmptyMessage(MSG_QUIT_GROUP_SUCCESS);
				} else {
					if (msg == null || msg.length() <= 0) {
						msg = "退出群组失败";
					}
					Message message = handler.obtainMessage();
					message.what = MSG_QUIT_GROUP_FAILED;
					message.obj = msg;
					handler.sendMessage(message);
				}
			}
		});
		addRequest(task);
	}

	private void requestMembers() {
		GetGroupMembersData data = new GetGroupMembersData();
		data.groupId = groupId;
		// Only page 1 with four entries is fetched, enough for the preview grid; the full list is
		// on the members screen.
		data.pageSize = 4;
		data.pageNo = 1;
		BaseRequest task = ApiService.getInstance().getGroupMembers(data, new BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String errorMessage, BaseResponse<GetGroupMembersData.GroupMemberData> response) {
				if (code == BaseResponse.RESPONSE_CODE_OK) {
					// A null array keeps the previous members, but memberCount is still updated.
					if (response.data.data != null) {
						members = new ArrayList<>(Arrays.asList(response.data.data));
					}
					Message message = handler.obtainMessage();
					message.what = MSG_MEMBERS_SUCCESS;
					memberCount = response.data.count;
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage();
					message.what = MSG_MEMBERS_FAILED;
					message.obj = errorMessage;
					handler.sendMessage(message);
				}
			}
		});
		addRequest(task);
	}

	private void showQuitDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.quit_group_dialog, null);
		// The dialog is shown before setContentView so the custom layout replaces the content
		// AlertDialog installs when it is first shown.
		quitDialog = new AlertDialog.Builder(this).create();
		quitDialog.show();

		quitMessageText = (TextView) dialogView.findViewById(R.id.message);
		dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.dismiss();
				quitGroup();
			}
		});
		dialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.dismiss();
			}
		});

		quitDialog.setContentView(dialogView);

		Window window = quitDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Width is the screen width minus a 15dip margin.
		params.width = CommonUtils.getScreenSizeFromApp()[0] - (int) getResources().getDimension(R.dimen.size_15dip);
		window.setAttributes(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A start or end of 0 means that end was not changed, so the stored value and its flag are
		// kept. The method reads group without a check; this result only comes from the settings
		// screen, which opens only when group is non-null.
		if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
			long start = data.getLongExtra("start", 0);
			long end = data.getLongExtra("end", 0);
			boolean startCurrent = data.getBooleanExtra("startCurrent", false);
			boolean endCurrent = data.getBooleanExtra("endCurrent", false);

			if (start > 0) {
				group.punchStart = start;
				startCurrentFlag = startCurrent;
			}
			if (end > 0) {
				group.punchEnd = end;
				endCurrentFlag = endCurrent;
			}

			StringBuilder stringBuilder = new StringBuilder();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			// Flagged ends go through formatTimeOfDay, which does plain arithmetic with no time
			// zone; others use the device zone. Example: 34200 s gives 34200000 ms, shown as 09:30
			// by formatTimeOfDay.
			if (startCurrentFlag) {
				stringBuilder.append(formatTimeOfDay(group.punchStart * 1000));
			} else {
				stringBuilder.append(dateFormat.format(new Date(group.punchStart * 1000)));
			}
			stringBuilder.append("-");
			if (endCurrentFlag) {
				stringBuilder.append(formatTimeOfDay(group.punchEnd * 1000));
			} else {
				stringBuilder.append(dateFormat.format(new Date(group.punchEnd * 1000)));
			}

			clockTimeText.setText(stringBuilder.toString());
		} else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
			String name = data.getStringExtra("nick");
			if (name != null) {
				groupNickText.setText(name);
				if (group != null && group.mine != null) {
					group.mine.nickname = name;
				}
			}
		} else if (requestCode == 1003 && resultCode == RESULT_OK && data.getBooleanExtra("clocked", false)) {
			if (group != null && group.mine != null) {
				group.mine.hasPunch = 1;
				clockTimeText.setText("已打卡");
			}
		}
	}

	/**
	 * Shows the centered loading dialog with the standard loading text, before the detail and quit
	 * requests.
	 */
	public void cancelRequests() {
		loadingDialog.setLoadingText(getString(R.string.loading));
		loadingDialog.showLoading(Gravity.CENTER);
	}

	@Override
	public void onBackPressed() {
		// super is not called; the activity finishes directly after setting the punch result, as
		// the title back button does.
		if (group != null && group.mine != null && group.mine.hasPunch == 1) {
			Intent intent = new Intent();
			intent.putExtra("hasPunch", 1);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Splits milliseconds into whole hours and minutes, zero-padding each below 10. Example:
	 * 34200000 gives hour 9 and minute 30, so "09:30"; values of a day or more give hours past 23.
	 */
	private String formatTimeOfDay(long ms) {
		int hour = (int) ms / 3600000;
		int min = (int) (ms % 3600000) / 60000;
		StringBuilder builder = new StringBuilder();
		if (hour < 10) {
			builder.append("0");
		}
		builder.append(hour + ":");
		if (min < 10) {
			builder.append("0");
		}
		builder.append(min + "");
		return builder.toString();
	}
}
