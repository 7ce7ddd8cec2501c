/*
 * Shows the "my info" tab: the signed-in user's name, avatar, credit and study figures, plus entry
 * rows that open other screens. onCreateView binds the views, wires clicks and pull-to-refresh,
 * fills the screen from the "last_login" store and registers a broadcast receiver. When logged in,
 * a profile request is sent; its response is saved through AppConfig and passed to handler as
 * message 1002 or 1003, and handleMessage ends the pull and redraws the screen or shows a toast.
 * Broadcasts for user change, new version and unread count update the matching parts while the
 * fragment lives.
 */
package com.welrovex.jdxk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.ExchangeActivity;
import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.GiveShareRecordActivity;
import com.welrovex.jdxk.activity.MessageActivity;
import com.welrovex.jdxk.activity.MyCouponsActivity;
import com.welrovex.jdxk.activity.SettingsActivity;
import com.welrovex.jdxk.activity.course.CollectCoursesActivity;
import com.welrovex.jdxk.activity.course.SecretAlbumsActivity;
import com.welrovex.jdxk.activity.live.MineLiveListActivity;
import com.welrovex.jdxk.activity.pay.OrderListActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.activity.user.UserInfoActivity;
import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetStudentProfile;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,MessageCallback{

	private TextView loginOrRegisterText;
	private RoundImageView avatarView;
	private TextView nameText;
	private TextView dayText;
	private TextView unitText;
	private TextView courseCountText;
	private TextView creditText;
	private RelativeLayout boughtListLayout;
	private RelativeLayout secretLayout;
	private RelativeLayout chatroomLayout;
	private RelativeLayout contactLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout collectLayout;
	private RelativeLayout exchangeLayout;
	private RelativeLayout giveOneLayout;
	private RelativeLayout couponLayout;
	private FrameLayout newVersionLayout;
	private RelativeLayout messageLayout;

	/**
	 * Created and registered in registerReceiver2 and unregistered in onDestroy, so it only
	 * listens between view creation and destruction.
	 */
	private SettingsReceiver settingsReceiver;

	/**
	 * The profile request in flight, if any; onRefreshBegin cancels it before sending a new one,
	 * so an older response cannot arrive after a newer pull starts.
	 */
	private BaseRequest request;
	private ImageView newMessageImage;
	private View rootView;
	
	/**
	 * Avatar size in pixels, read from a dimension in initPtr and truncated by the int cast;
	 * refreshUserInfo uses it for both the image URL width and the fetch size, so it must be set
	 * before refreshLoginState runs.
	 */
	private int avatarSize;
	
	private PtrClassicFrameLayout ptrFrame;
	private ScrollView scrollView;

	@Override
	public String getPageName() {
		return "我的信息页";
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order of the calls matters: the next call fills every view field that the later
		// steps use, and initPtr sets avatarSize and newVersionLayout's state before
		// refreshLoginState fetches the avatar.
		rootView = inflater.inflate(R.layout.fragment_settings, null);
		cancelTasks();
		bindListeners();
		initPtr();
		refreshLoginState();
		registerReceiver2();
		return rootView;
	}

	/**
	 * Looks up every view from rootView into its field, then sets the visibility of the secret and
	 * chatroom rows from the stored teacher id.
	 */
	private void cancelTasks() {
		messageLayout=(RelativeLayout) rootView.findViewById(R.id.message_layout);
		newMessageImage=(ImageView)rootView.findViewById(R.id.new_message);
		loginOrRegisterText = (TextView) rootView.findViewById(R.id.loginOrRegiste);
		dayText = (TextView) rootView.findViewById(R.id.day);
		unitText = (TextView) rootView.findViewById(R.id.unit);
		courseCountText = (TextView) rootView.findViewById(R.id.course_count);
		creditText = (TextView) rootView.findViewById(R.id.credit);
		avatarView = (RoundImageView) rootView.findViewById(R.id.avatar);
		nameText = (TextView) rootView.findViewById(R.id.name);
		boughtListLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bought_list);
		secretLayout = (RelativeLayout)rootView.findViewById(R.id.secret_layout);
		chatroomLayout = (RelativeLayout)rootView.findViewById(R.id.chatroom_layout);
		contactLayout = (RelativeLayout) rootView.findViewById(R.id.layout_contact);
		settingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting);
		collectLayout = (RelativeLayout) rootView.findViewById(R.id.layout_collect);
		exchangeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_exchange);
		giveOneLayout = (RelativeLayout) rootView.findViewById(R.id.fs_layout_giveone);
		couponLayout = (RelativeLayout) rootView.findViewById(R.id.fs_layout_coupon);
		newVersionLayout = (FrameLayout) rootView.findViewById(R.id.layout_newversion);

		ptrFrame = (PtrClassicFrameLayout)rootView.findViewById(R.id.ptr_frame);
		scrollView = (ScrollView)rootView.findViewById(R.id.scrollview);
		
		// A missing teacher_id reads as -1, so only a stored positive id shows the two
		// teacher-only rows.
		long teacherId = SharedPrefs.getInstance().getLong("last_login", "teacher_id", -1l);
		if (teacherId > 0l) {
			secretLayout.setVisibility(View.VISIBLE);
			chatroomLayout.setVisibility(View.VISIBLE);
		}else{
			secretLayout.setVisibility(View.GONE);
			chatroomLayout.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		loginOrRegisterText.setOnClickListener(this);
		boughtListLayout.setOnClickListener(this);
		secretLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		newVersionLayout.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		collectLayout.setOnClickListener(this);
		exchangeLayout.setOnClickListener(this);
		giveOneLayout.setOnClickListener(this);
		couponLayout.setOnClickListener(this);
		chatroomLayout.setOnClickListener(this);
		// Message clicks are logged with a "tab" attribute of "myinfo" before the login check, so
		// a guest's click is counted too, and the guest is then sent to the login screen.
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String,String> hashMap=new HashMap<String,String>();
				hashMap.put("tab", "myinfo");
				MobclickAgent.onEvent(getActivity(),"MyInfo_message",hashMap);
                if (AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginFirstActivity.class);
                    startActivity(intent);
                }
			}
		});

	}


	/**
	 * Sets up pull-to-refresh on the scroll content and, at the end, shows or hides the
	 * new-version badge from the stored version name.
	 */
	private void initPtr() {
		avatarSize = (int)getResources().getDimension(R.dimen.size_100dip);

		initPtrHeader();
		// Keeps the header on screen until refreshComplete is called, which happens in
		// handleMessage or directly when logged out.
		ptrFrame.setKeepHeaderWhenRefresh(true);
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh only starts when the content cannot scroll further up, so pulling down
				// in the middle of the list scrolls instead.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if(request!=null)
				{
					request.cancelRequest();
					request=null;
				}
				// When logged out no request is made, so ptrFrame.refreshComplete() is called here directly, the
				// same call handleMessage makes once a profile response arrives.
				if(AppConfig.getInstance().isLoggedIn())
					cancelRequests();
				else
					ptrFrame.refreshComplete();
			}
		});
		checkNewVersion();
	}

	/**
	 * Replaces the header's spinner with the app's loading animation and lets the header text
	 * block take only the width of its text.
	 */
	private void initPtrHeader(){
		PtrClassicDefaultHeader header = ptrFrame.getHeader();
		ProgressBar progressBar = (ProgressBar) header.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
		LinearLayout headerTextLayout = (LinearLayout) header.findViewById(R.id.ptr_classic_header_rotate_view_header_text);
		
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)headerTextLayout.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		headerTextLayout.setLayoutParams(params);
	}

	/**
	 * Called on view creation and on each user-change broadcast. When logged in it starts the
	 * heartbeat task, shows the stored profile at once and then sends a fresh profile request.
	 * When logged out it stops the task, shows the login prompt and resets the fields to guest
	 * values.
	 */
	private void refreshLoginState() {
		if (AppConfig.getInstance().isLoggedIn()) {
			HeartBeatManager.getInstance().scheduleTask("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
			loginOrRegisterText.setVisibility(View.GONE);
			
			long teacherId = SharedPrefs.getInstance().getLong("last_login", "teacher_id", -1l);
			if (teacherId > 0l) {
				secretLayout.setVisibility(View.VISIBLE);
				chatroomLayout.setVisibility(View.VISIBLE);
			}else{
				secretLayout.setVisibility(View.GONE);
				chatroomLayout.setVisibility(View.GONE);
			}
			
			boughtListLayout.setVisibility(View.VISIBLE);
			refreshUserInfo();
			cancelRequests();
		} else{
			HeartBeatManager.getInstance().stopTask("JDXK_TIME_PENDING_INTENT_HOME_PAGE");
			loginOrRegisterText.setVisibility(View.VISIBLE);
			
			secretLayout.setVisibility(View.GONE);
			chatroomLayout.setVisibility(View.GONE);
			
			refreshUserInfo();
		}
	}

	/**
	 * Fills the profile views only from the "last_login" store; no request is made here, so it
	 * shows whatever cancelRequests last saved through AppConfig.
	 */
	private void refreshUserInfo() {
		if (AppConfig.getInstance().isLoggedIn()) {
			String name = SharedPrefs.getInstance().getString("last_login", "name", "");
			if (name == null || name.length() < 1) {
				String email = SharedPrefs.getInstance().getString("last_login", "e_mail", "");
				String phone = SharedPrefs.getInstance().getString("last_login", "phone", email);
				name = phone;
			}
			nameText.setText(name);
			
			String avatarUrl = SharedPrefs.getInstance().getString("last_login", "avatar", "");
			try {
				// Any exception from the image fetch is caught and dropped, so the credit, count
				// and study-time fields below are still filled.
				ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(avatarUrl, avatarSize), avatarSize, R.drawable.avatar_default, true);
			} catch (Exception e) {
			}
			
			long credit = SharedPrefs.getInstance().getLong("last_login", "student_credit", new Long(0L).longValue());
			int courseMonthCount = SharedPrefs.getInstance().getInt2("last_login", "study_count_month", 0);
			creditText.setText(credit + "");
			courseCountText.setText(courseMonthCount + "");
			
			String latestStudyTime = SharedPrefs.getInstance().getString("last_login", "latest_study_time", "");
			if (latestStudyTime == null || latestStudyTime.length() <= 0) {
				dayText.setText("暂无");
				unitText.setText("");
			} else {
				// The first element of the result becomes the number text and the second the unit
				// text; with fewer than two elements both views keep their previous text.
				String[] timeAgos = TimeUtils.getTimeAgo(latestStudyTime);
				if (timeAgos.length >= 2) {
					dayText.setText(timeAgos[0]);
					unitText.setText(timeAgos[1]);
				}
			}
		} else {
			// The guest view shows "暂无" for the last study time, zero counts, the default avatar
			// from an empty URL and the name "游客".
			dayText.setText("暂无");
			unitText.setText("");
			courseCountText.setText("0");
			creditText.setText("0");
			try {
				ImageFetcher3.getInstance().fetchImage(avatarView, "", avatarSize, R.drawable.avatar_default, true);
			} catch (Exception e) {
			}
			nameText.setText("游客");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver2();
	}

	/**
	 * Dispatches on the intent action; an action not listed here does nothing, and the filter in
	 * registerReceiver2 only admits these three.
	 */
	private class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.welrovex.jdxk.hasnewversion".equals(intent.getAction())) {
				checkNewVersion();
			} else if ("com.welrovex.jdxk.changeuser".equals(intent.getAction())) {
				refreshLoginState();
			}else if("com.welrovex.jdxk.meeeagecountchange".equals(intent.getAction())){//消息未读数
				// A broadcast without the "count" extra reads as 0 and hides the badge.
				int messageCount=intent.getIntExtra("count", 0);
				updateNewMessageBadge(messageCount);
			}
		}
	}

	/**
	 * The stored name defaults to "1" when no newer version has been recorded; the badge is shown
	 * only when compareVersion returns a negative value for the installed version name against the
	 * stored one.
	 */
	private void checkNewVersion() {
		String newVersionName = SharedPrefs.getInstance().getString("last_login", "new_version_name", "1");
		int ret = CommonUtils.compareVersion(CommonUtils.getVersionName(), newVersionName);
		if (ret < 0) {
			newVersionLayout.setVisibility(View.VISIBLE);
		} else {
			newVersionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the student-profile request and registers it through addRequest. The callback does no
	 * view work itself: success saves the student and posts 1002; failure posts 1003 with a
	 * message to toast.
	 */
	public void cancelRequests() {
		GetStudentProfile data = new GetStudentProfile();
		request = ApiService.getInstance().getStudentProfile(data, new BaseRequest.BaseResponseListener<GetStudentProfile.StudentProfileData>() {
			@Override
			public void onResponse(BaseRequestData _request, int resultCode, String message, BaseResponse<GetStudentProfile.StudentProfileData> response) {
				if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
					Student student = response.data.student;
					// The profile is saved before 1002 is posted, because handleMessage redraws by
					// reading the store again through refreshUserInfo.
					AppConfig.getInstance().saveStudentInfo(student, false);
					handler.sendEmptyMessage(1002);// 刷新个人信息
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 1003;
					// An empty server message is replaced by the network-error string when no
					// network is available, and otherwise by a fixed text telling the user that
					// the account has been signed in on another device and must log in again.
					if (message == null || message.length() < 1) {
						if (!CommonUtils.isNetworkAvailable(SettingsFragment.this.getActivity())) {
							message = getActivity().getResources().getString(R.string.net_work_error);
						} else {
							message = "该账号已被其他设备登录，请重新登录";
						}
					}
					msg.obj = message;
					handler.sendMessage(msg);
				}
			}
		});
		addRequest(request);
	}


	/**
	 * Built from this fragment, which implements MessageCallback; 1002 and 1003 are the only codes
	 * posted to it, and handleMessage treats every code other than 1002 as a failure.
	 */
	private Handler handler =new WeakHandlers.WeakHandler(this);

	@Override
	public void handleMessage(Message msg) {
		// ptrFrame.refreshComplete() runs for every result, success or failure, so each pull started in
		// onRefreshBegin gets this call.
		ptrFrame.refreshComplete();
		if (msg.what == 1002) {
			refreshUserInfo();
		} else{
			// msg.obj holds the text set by cancelRequests; a null text means no toast is shown.
			String message = (String)msg.obj;
			if (message != null) {
				ToastHelper.showToast(getActivity(), message);
			}
		}
	}

	/**
	 * Runs after any started activity returns, both the user-info screen (1001) and settings
	 * (201), whatever the codes, so edits saved by those screens appear here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshUserInfo();
	}

	/**
	 * The receiver object is reused if it already exists, but a new filter is registered each time
	 * this is called.
	 */
	private void registerReceiver2() {
		if (settingsReceiver == null) {
			settingsReceiver = new SettingsReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrovex.jdxk.changeuser");
		intentFilter.addAction("com.welrovex.jdxk.hasnewversion");
		intentFilter.addAction("com.welrovex.jdxk.meeeagecountchange");
		getActivity().registerReceiver(settingsReceiver, intentFilter);

	}

	private void unregisterReceiver2() {
		if (settingsReceiver != null) {
			getActivity().unregisterReceiver(settingsReceiver);
		}
	}

	/**
	 * Most rows send a guest to LoginFirstActivity instead of their screen. The secret and
	 * chatroom rows skip the login check and are only visible when a positive teacher id is
	 * stored. Avatar and settings are started for a result so that onActivityResult redraws the
	 * profile on return.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.avatar:
			if (AppConfig.getInstance().isLoggedIn()) {
				MobclickAgent.onEvent(getActivity(),"MyInfo_myinfo");
				intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivityForResult(intent, 1001);
			} else {
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));
			}
			break;
		case R.id.layout_collect:
			if(AppConfig.getInstance().isLoggedIn())
			{
				MobclickAgent.onEvent(getActivity(),"MyInfo_liked");
				intent = new Intent(getActivity(), CollectCoursesActivity.class);
				startActivity(intent);
			}
			else
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));
			break;
		case R.id.loginOrRegiste:
			startActivity(new Intent(getActivity(), LoginFirstActivity.class));
			break;
		case R.id.layout_bought_list:
			if(AppConfig.getInstance().isLoggedIn())
			{
				MobclickAgent.onEvent(getActivity(),"MyInfo_buyhistory");
				intent = new Intent(getActivity(), OrderListActivity.class);
				startActivity(intent);
			}
			else
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));

			break;
		case R.id.fs_layout_giveone:
			if(AppConfig.getInstance().isLoggedIn())
			{
				intent = new Intent(getActivity(), GiveShareRecordActivity.class);
				startActivity(intent);
			}
			else
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));

			break;
		case R.id.fs_layout_coupon:
			if(AppConfig.getInstance().isLoggedIn())
			{
				MobclickAgent.onEvent(getActivity(),"MyInfo_redeem");
				startActivity(new Intent(getActivity(), MyCouponsActivity.class));
			}
			else
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));

			break;
		case R.id.layout_exchange:
			if(AppConfig.getInstance().isLoggedIn())
			{
				MobclickAgent.onEvent(getActivity(),"MyInfo_redeem");
				intent = new Intent(getActivity(), ExchangeActivity.class);
				startActivity(intent);
			}
			else
				startActivity(new Intent(getActivity(), LoginFirstActivity.class));

			break;
		case R.id.secret_layout:
			MobclickAgent.onEvent(getActivity(),"MyInfo_feedback");
			intent = new Intent(getActivity(), SecretAlbumsActivity.class);
			startActivity(intent);
			break;
		case R.id.chatroom_layout:
			MobclickAgent.onEvent(getActivity(),"MyInfo_pub_live");
			intent = new Intent(getActivity(), MineLiveListActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_contact:
			MobclickAgent.onEvent(getActivity(),"MyInfo_feedback");
			intent = new Intent(getActivity(), FeedbackActivity.class);
			intent.putExtra("feedtype", 1);
			startActivity(intent);

			break;
		case R.id.layout_setting:
			intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent, 201);
			break;
		}
	}

	@Override
	public void onPageShown() {
		super.onPageShown();
		// refresh credit and study statistics from the stored login data
		if (courseCountText != null && courseCountText != null) {
			long credit = SharedPrefs.getInstance().getLong("last_login", "student_credit", new Long(0L).longValue());
			int courseMonthCount = SharedPrefs.getInstance().getInt2("last_login", "study_count_month", 0);
			creditText.setText(credit + "");
			courseCountText.setText(courseMonthCount + "");

			String latestStudyTime = SharedPrefs.getInstance().getString("last_login", "latest_study_time", "");
			if (latestStudyTime == null || latestStudyTime.length() <= 0) {
				dayText.setText("暂无");
				unitText.setText("");
			} else {
				String[] timeAgos = TimeUtils.getTimeAgo(latestStudyTime);
				if (timeAgos.length >= 2) {
					dayText.setText(timeAgos[0]);
					unitText.setText(timeAgos[1]);
				}
			}

		}
	}
	
	/**
	 * Zero or a negative count hides the unread badge; any positive count shows it, with no number
	 * displayed.
	 */
	private void updateNewMessageBadge(int count) {
		if(count<=0)
			newMessageImage.setVisibility(View.GONE);
		else
			newMessageImage.setVisibility(View.VISIBLE);
	}
}
