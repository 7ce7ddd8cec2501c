/*
 * Shows one group member's profile and recent punch-in entries, with an option to remove the
 * member. onCreate reads the member id, an optional serialized GroupMember and a display type from
 * the intent, then finds the views. setupRecentGrid attaches the recent-items adapter and either
 * binds the passed member or requests it. onCreate then sends the member detail request in every
 * case; results come back through MemberDetailCallback, and removal goes through
 * RemoveMemberCallback. MemberRecentAdapter shows at most three recent entries in the grid.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.bean.GroupMember.MemberRecent;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetGroupMemberData;
import com.welrovex.jdxk.net.data.RemoveMemberData;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberDetailActivity extends BaseActivity {
	/**
	 * groupMember:群成员实体 type:点击item的类型 memberId:成员的id
	 */
	private long memberId;

	private TextView nicknameView;
	private TextView groupNicknameView;
	private TextView joinTimeView;
	// 总打卡
	private TextView totalCountView;
	// 连续打卡
	private TextView continuousCountView;
	private RoundImageView avatarView;
	private RelativeLayout clockLayout;
	private LinearLayout recentTitleLayout;
	private GridView recentGrid;
	private TextView removeMemberView;
	private int avatarSize;
	MemberRecentAdapter recentAdapter;
	/**
	 * May arrive from the intent; when it is null, the page relies on the detail request to fill
	 * it before bindMemberInfo runs.
	 */
	GroupMember groupMember;

	Handler handler = new MemberHandler(this);

	/**
	 * Defaults to 2, so only a caller passing 0 or 1 keeps the remove button visible.
	 */
	private int type;

	// 读intent里的东西
	private void readIntentExtras() {
		Intent intent = getIntent();
		memberId = intent.getLongExtra("memberId", -1);
		groupMember = (GroupMember) intent.getSerializableExtra("groupMember");
		type = intent.getIntExtra("type", 2);
	}

	/**
	* 根据intent进行不同状态的显示
	*/
	private void initViews() {
		findViewById(R.id.title_left).setOnClickListener(
				new BackClickListener(this));
		TextView titleBar = (TextView) findViewById(R.id.title_text);
		titleBar.setText("群组成员");
		nicknameView = (TextView) findViewById(R.id.nickname);
		groupNicknameView = (TextView) findViewById(R.id.group_nickname);
		joinTimeView = (TextView) findViewById(R.id.group_join_time);
		totalCountView = (TextView) findViewById(R.id.text_total_count);
		continuousCountView = (TextView) findViewById(R.id.text_continus_count);
		recentGrid = (GridView) findViewById(R.id.gridview);
		removeMemberView = (TextView) findViewById(R.id.text_remove_member);
		avatarView = (RoundImageView) findViewById(R.id.avatar);
		clockLayout = (RelativeLayout) findViewById(R.id.layout_clock);
		recentTitleLayout = (LinearLayout) findViewById(R.id.layout_recent_title);

		// This check depends only on the intent's type. bindMemberInfo later hides the button
		// again when the member's own type is 0 or 1.
		if (type != 0
				&& type != 1) {
			removeMemberView.setVisibility(View.GONE);
		}
	}

	/**
	* 设置打卡的表格布局
	*/
	private void setupRecentGrid() {
		// The 80dip size in pixels is used both to size the avatar URL and as the display size.
		avatarSize = (int) getResources().getDimension(R.dimen.size_80dip);
		// Starting with an empty array means the adapter never holds a null array, so getCount is
		// safe before any data arrives.
		recentAdapter = new MemberRecentAdapter(new MemberRecent[0]);
		recentGrid.setAdapter(recentAdapter);
		if (groupMember != null && groupMember.recent != null
				&& groupMember.recent.length > 0) {
			recentAdapter.setRecents(groupMember.recent);
			recentAdapter.notifyDataSetChanged();
		}
		if (groupMember == null) {
			loadMemberDetail();
		} else {
			bindMemberInfo();
		}
		recentGrid.setOnItemClickListener(new RecentItemClickListener(this));
	}

	/**
	* 绑定信息
	*/
	final void bindMemberInfo() {
		nicknameView.setText(groupMember.realname);
		groupNicknameView.setText(groupMember.nickname);
		// createTime is read as milliseconds since the epoch and formatted in the device's default
		// time zone; for example, 86400000 shows as 1970-01-02 in UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(groupMember.createTime);
		joinTimeView.setText(df.format(date));
		// Any failure while building the URL or loading the image is swallowed, and the avatar is
		// left as it was.
		try {
			ImageLoader.getInstance()
					.display(avatarView,
							ImageUrlUtil.buildUrl(groupMember.avatar,
									avatarSize), avatarSize, 0, false);
		} catch (Exception e) {
		}
		// Members of type 0 or 1 get no remove action and no punch-in sections; every other type
		// shows both counts and gets the remove listener.
		if (groupMember.type == 0
				|| groupMember.type == 1) {
			removeMemberView.setVisibility(View.GONE);
			clockLayout.setVisibility(View.GONE);
			recentTitleLayout.setVisibility(View.GONE);
			recentGrid.setVisibility(View.GONE);
		} else {
			totalCountView.setText("总共打卡:" + groupMember.punchTotalCount);
			continuousCountView.setText("连续打卡:"
					+ groupMember.punchContinuousCount);
			removeMemberView.setOnClickListener(new RemoveClickListener(this));
		}
	}

	/**
	* 删除群成员
	*/
	final void removeMember() {
		RemoveMemberData args = new RemoveMemberData();
		// The target is the intent's memberId, not an id taken from groupMember.
		args.memberId = memberId;
		RequestManager.getInstance().sendRequest(args,
				new RemoveMemberCallback(this));
	}

	/*
	 * 获取群成员详情
	 */
	private void loadMemberDetail() {
		GetGroupMemberData args = new GetGroupMemberData();
		args.memberId = memberId;
		RequestManager.getInstance().sendRequest(args,
				new MemberDetailCallback(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail);
		pageTitle = "成员详情页";
		readIntentExtras();
		initViews();
		setupRecentGrid();
		loadMemberDetail();
	}

	/**
	 * 最近打卡的适配器，最多显示3项
	 */
	class MemberRecentAdapter extends BaseAdapter {
		private MemberRecent[] recents;
		private int itemSize;

		/**
		 * The constructor needs a non-null array and clones it, so later changes to the caller's
		 * array do not reach the grid. itemSize is the first value of
		 * PriceFormatter.getScreenSize() minus size_80dip, split three ways; 1080 and 240 give
		 * 280.
		 */
		public MemberRecentAdapter(MemberRecent[] recents) {
			this.recents = recents.clone();
			itemSize = (PriceFormatter.getScreenSize()[0] - (int) getResources()
					.getDimension(R.dimen.size_80dip)) / 3;
		}

		/**
		 * A null argument is ignored and the previous entries are kept; callers still have to call
		 * notifyDataSetChanged.
		 */
		public void setRecents(MemberRecent[] recents) {
			if (recents != null) {
				this.recents = recents.clone();
			}
		}

		@Override
		public int getCount() {
			// Caps the grid at three cells: 5 recents show 3, and 2 recents show 2.
			return recents.length > 3 ? 3 : recents.length;
		}

		@Override
		public Object getItem(int position) {
			return recents[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call without reusing convertView. With a null root,
			// the item layout's own root layout attributes are not applied.
			View view = LayoutInflater.from(MemberDetailActivity.this)
					.inflate(R.layout.item_grid_member_recent, null);
			ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);
			TextView nameText = (TextView) view.findViewById(R.id.name);
			MemberRecent recent = recents[position];
			nameText.setText(recent.name);
			try {
				ImageLoader.getInstance().display(avatarImage,
						ImageUrlUtil.buildUrl(recent.cover, itemSize),
						itemSize, 0, false);
			} catch (Exception e) {
			}
			return view;
		}

	}
}
