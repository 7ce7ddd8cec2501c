/*
 * Shows one live group member's profile, recent courses and a mute toggle. onCreate reads the
 * launch extras, binds the views, fills the recent grid from any GroupMember passed in the intent,
 * and then asks the server for fresh member details. The detail and mute requests report back by
 * posting codes 101 to 104 to the handler, and handleMessage applies them to the views. The mute
 * label comes from looking the member up in the chat room identified by tid. A toggle calls the
 * server, then updates the cached ChatRoomMember so the next tap flips the other way.
 */
package com.welrovex.jdxk.activity.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupMemberData;
import com.welrovex.jdxk.net.data.MuteLiveSingleData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveMemberDetailActivity extends BaseActivity implements MessageCallback {
    /**
     * Id of the group-member record, sent with the detail request; -1 when the extra is missing.
     */
    private long memberId;
    private long groupId;
    /**
     * Chat room id, passed as a string to the chat room member lookup; -1 when absent.
     */
    private long tid;
    /**
     * Role of the viewing user from the "type" extra, default 2; only 0 or 1 makes the mute button
     * visible in bindMemberInfo.
     */
    private int type;

    /**
     * Starts as the GroupMember from the intent, which may be null, and is replaced by the server
     * copy when the detail request succeeds.
     */
    private GroupMember member;
    /**
     * Cached chat room entry for this member; null until the lookup in refreshMuteStatus returns
     * one, after which its muted flag decides the button label.
     */
    private ChatRoomMember chatRoomMember;

    private RoundImageView avatarView;
    private TextView realNameView;
    private TextView groupNicknameView;
    private TextView joinTimeView;
    private GridView recentGrid;
    private RecentAdapter recentAdapter;
    private int avatarSize;
    private TextView muteButton;
    private LinearLayout recentTitleLayout;

    private RelativeLayout clockLayout;

    /**
     * Account id of the member, used as the chat room account id and in the detail request.
     */
    private long userId;

    // 处理消息
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Codes are 101 for member detail loaded, 102 for mute change succeeded, 103 for mute change
     * failed and 104 for detail request failed.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The grid is refreshed before bindMemberInfo so the server copy replaces whatever
            // came in the intent; a null recent array leaves the grid's previous items.
            case 101: {
                recentAdapter.updateRecents(member.recent);
                recentAdapter.notifyDataSetChanged();
                bindMemberInfo();
                break;
            }
            case 102: {
                if (loadingDialog != null) {
                    loadingDialog.dismissLoading();
                }
                ToastHelper.showToast(this, (String) msg.obj);

                // With a cached chat room member, its muted flag (already updated by muteMember)
                // picks the label; otherwise arg1 carries the requested state, so arg1 1 (just
                // muted) shows the unmute label.
                if (chatRoomMember != null) {
                    if (chatRoomMember.isMuted()) {
                        muteButton.setText("解除禁言");
                    } else {
                        muteButton.setText("禁言");
                    }
                } else {
                    if (msg.arg1 == 0) {
                        muteButton.setText("禁言");
                    } else {
                        muteButton.setText("解除禁言");
                    }
                }

                break;
            }
            // On failure the button label is left as it was.
            case 103: {
                if (loadingDialog != null) {
                    loadingDialog.dismissLoading();
                }

                ToastHelper.showToast(this, (String) msg.obj);
                break;
            }
            case 104: {
                ToastHelper.showToast(this, "获取成员信息失败");
                break;
            }
        }
    }

    /**
     * The order matters: extras are read first, then views are bound, then the grid uses both, and
     * only then are the mute label and member details requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        pendingTag = "成员详情页";

        // Reads the launch extras; this must come first because view setup, grid setup and both
        // requests use member, the ids and type.
        cancelRequests();
        cancelTasks();
        setupRecentList();

        // Passing false only sets the label to match the chat room state; no mute request is sent.
        refreshMuteStatus(false);

        // The server copy is requested even when a member was passed in, so the shown data gets
        // refreshed.
        fetchMemberDetail();
    }


    /**
     * Ids default to -1 and type to 2 when missing, and groupMember may be null.
     */
    private void cancelRequests() {
        memberId = getIntent().getLongExtra("memberId", -1);
        member = (GroupMember) getIntent().getSerializableExtra("groupMember");
        type = getIntent().getIntExtra("type", 2);
        groupId = getIntent().getLongExtra("groupId", -1);
        userId = getIntent().getLongExtra("userId", -1);
        tid = getIntent().getLongExtra("tid", -1);
    }

    /**
     * Binds the title bar and profile views; the mute button starts with the mute label and the
     * clock layout is always hidden.
     */
    private void cancelTasks() {

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title_text)).setText("群组成员");

        realNameView = (TextView) findViewById(R.id.nickname);
        groupNicknameView = (TextView) findViewById(R.id.group_nickname);
        joinTimeView = (TextView) findViewById(R.id.group_join_time);
        recentGrid = (GridView) findViewById(R.id.gridview);
        muteButton = (TextView) findViewById(R.id.text_remove_member);
        muteButton.setText("禁言");
        avatarView = (RoundImageView) findViewById(R.id.avatar);
        clockLayout = (RelativeLayout) findViewById(R.id.layout_clock);
        clockLayout.setVisibility(View.GONE);
        recentTitleLayout = (LinearLayout) findViewById(R.id.layout_recent_title);
    }

    private void setupRecentList() {
        // Avatar size in pixels, also added as the width parameter on the avatar URL.
        avatarSize = (int) getResources().getDimension(R.dimen.size_80dip);
        // Starts empty so the grid has an adapter before any member data exists.
        recentAdapter = new RecentAdapter(new GroupMember.MemberRecent[0]);
        recentGrid.setAdapter(recentAdapter);

        if (member != null && member.recent != null && member.recent.length > 0) {
            recentAdapter.updateRecents(member.recent);
            recentAdapter.notifyDataSetChanged();
        }

        // Without a passed-in member there is nothing to bind yet, so a detail request is issued
        // and the later 101 message calls bindMemberInfo.
        if (member == null) {
            fetchMemberDetail();
        } else {
            bindMemberInfo();
        }

        // 点击最近课程打开专辑
        recentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // Reads the member's own array, not the adapter copy; l equals the position
                // because getItemId returns position, and the bounds check guards against a
                // missing or shorter array.
                final GroupMember.MemberRecent[] recents = member.recent;

                if (recents == null || l < 0 || l >= recents.length) {
                    return;
                }

                final GroupMember.MemberRecent albumData = recents[(int) l];
                Intent intent = new Intent(LiveMemberDetailActivity.this, AlbumActivity.class);
                intent.putExtra("albumId", albumData.id);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the profile views from member, which must be non-null here, and decides which controls
     * the viewer sees.
     */
    private void bindMemberInfo() {
        // 真实姓名
        realNameView.setText(member.realname);

        // 群昵称
        groupNicknameView.setText(member.nickname);

        // 加入时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // createTime is treated as epoch milliseconds and formatted in the default time zone; for
        // example, 0 shows 1970-01-01 in UTC.
        Date date = new Date(member.createTime);
        joinTimeView.setText(format.format(date));

        // 头像
        try {
            // Any exception from the image fetch is ignored and binding continues with the
            // visibility rules below.
            ImageFetcher3.getInstance().fetchImage(avatarView,
                    BitmapUtils.addImageWidthParam(member.avatar, avatarSize), avatarSize, 0, false);
        } catch (Exception e) {
        }

        // 类型为 0 或 1 的成员不显示禁言按钮和最近课程
        if (member.type == 0 || member.type == 1) {
            muteButton.setVisibility(View.GONE);
            recentTitleLayout.setVisibility(View.GONE);
            recentGrid.setVisibility(View.GONE);
        } else {

            //如果是管理员才能禁言
            if (type == 0 || type == 1) {
                // The click listener is attached only when the button is shown, and each tap calls
                // refreshMuteStatus(true).
                muteButton.setVisibility(View.VISIBLE);
                muteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshMuteStatus(true);
                    }
                });
            } else {
                muteButton.setVisibility(View.GONE);
            }

            // 最近课程
            if (member.recent != null && member.recent.length > 0) {
                // The title row appears only when there are recent albums, but the grid itself
                // stays visible either way.
                recentTitleLayout.setVisibility(View.VISIBLE);
            } else {
                recentTitleLayout.setVisibility(View.GONE);
            }

            recentGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With mute false it only syncs the label with the chat room state. With true it toggles: a
     * muted member gets muteMember(0) to unmute, and anyone else gets muteMember(1).
     */
    private void refreshMuteStatus(final boolean mute) {

        if (mute) {
            showToastMessage("正在加载...");
        }

        // A cached chat room member answers at once; otherwise the member is looked up in chat
        // room tid by account userId.
        if (chatRoomMember != null) {
            if (chatRoomMember.isMuted()) {
                if (mute) {
                    muteMember(0);
                } else {
                    muteButton.setText("解除禁言");
                }
            } else {
                if (mute) {
                    muteMember(1);
                } else {
                    muteButton.setText("禁言");
                }
            }
        } else {

            List<String> accid = new ArrayList<String>();
            accid.add(userId + "");

            NIMClient.getService(ChatRoomService.class)
                    .fetchRoomMembersByIds("" + tid, accid)
                    .setCallback(new RequestCallbackWrapper<List<ChatRoomMember>>() {
                        @Override
                        public void onResult(int code, List<ChatRoomMember> members, Throwable exception) {
                            // The first returned entry is cached; a null or empty result counts as
                            // not muted, so a toggle then sends a mute request.
                            if (members != null && members.size() > 0 && members.get(0) != null) {
                                chatRoomMember = members.get(0);
                                if (chatRoomMember.isMuted()) {
                                    if (mute) {
                                        muteMember(0);
                                    } else {
                                        muteButton.setText("解除禁言");
                                    }
                                } else {
                                    if (mute) {
                                        muteMember(1);
                                    } else {
                                        muteButton.setText("禁言");
                                    }
                                }
                            } else {
                                if (mute) {
                                    muteMember(1);
                                } else {
                                    muteButton.setText("禁言");
                                }
                            }
                        }
                    });
        }

    }

    /**
     * mute is 1 to mute and 0 to unmute, and is sent with groupId and member.userId, so member
     * must be non-null. The request is registered through addRequest.
     */
    private void muteMember(final int mute) {

        MuteLiveSingleData data = new MuteLiveSingleData();
        data.groupId = groupId;
        data.targetUserId = member.userId;
        data.mute = mute;
        BaseRequest request = ApiService.getInstance().muteLiveSingle(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String exceptionMsg, BaseResponse<BaseResponseData> response) {
                if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                    //禁言、解除禁言成功
                    String result;
                    // Updating the cached flag lets the next tap send the opposite request without
                    // a fresh chat room lookup.
                    if (mute == 0) {
                        result = "解除禁言成功";
                        if (chatRoomMember != null) {
                            chatRoomMember.setMuted(false);
                        }
                    } else {
                        result = "禁言成功";
                        if (chatRoomMember != null) {
                            chatRoomMember.setMuted(true);
                        }
                    }

                    // arg1 carries the requested state, which sets the label when no chat room
                    // member is cached.
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    message.obj = result;
                    message.arg1 = mute;
                    handler.sendMessage(message);

                } else {
                    //禁言、解除禁言失败
                    Message message = handler.obtainMessage();
                    // A null or empty server message is replaced by a default failure text for the
                    // attempted action.
                    if (exceptionMsg == null || exceptionMsg.length() <= 0) {
                        if (mute == 0) {
                            exceptionMsg = "解除禁言" + "失败";
                        } else {
                            exceptionMsg = "禁言" + "失败";
                        }
                    }

                    message.obj = exceptionMsg;
                    message.arg1 = mute;
                    message.what = 103;
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(request);

    }

    /**
     * Sends memberId, groupId and userId. On success member is replaced and 101 is posted; any
     * other status posts 104, which shows a toast and leaves the current view.
     */
    private void fetchMemberDetail() {

        GetGroupMemberData data = new GetGroupMemberData();
        data.memberId = memberId;
        data.groupId = groupId;
        data.userId = userId;

        BaseRequest<BaseResponseData> request = ApiService.getInstance().getGroupMember(data,
                new BaseRequest.BaseResponseListener<GroupMember>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int statusCode,
                                           String exceptionMsg, BaseResponse<GroupMember> baseResponse) {
                        if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                            member = baseResponse.data;
                            handler.sendEmptyMessage(101);

                        } else {
                            handler.sendEmptyMessage(104);
                        }
                    }
                });

        addRequest(request);
    }

    /**
     * Grid adapter over a private copy of the recent albums; updates replace the copy, and callers
     * must call notifyDataSetChanged afterwards.
     */
    private class RecentAdapter extends BaseAdapter {

        private GroupMember.MemberRecent[] recents;
        private int coverSize;

        public RecentAdapter(GroupMember.MemberRecent[] recents) {
            // clone copies the array but not the MemberRecent objects inside it.
            this.recents = recents.clone();
            // Cover size is the first value from getScreenSizeFromApp minus the 80dip dimension,
            // split three ways; for example, 1080 minus 240 gives 280 px per cover.
            coverSize = (CommonUtils.getScreenSizeFromApp()[0]
                    - (int)(getResources().getDimension(R.dimen.size_80dip))) / 3;
        }

        @Override
        public int getCount() {
            // At most three items are shown; for example, five recent albums still give a count of
            // 3.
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
            View view = LayoutInflater.from(LiveMemberDetailActivity.this)
                    .inflate(R.layout.item_grid_member_recent, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            TextView name = (TextView) view.findViewById(R.id.name);
            GroupMember.MemberRecent recent = recents[position];
            name.setText(recent.name);
            // An exception from the image fetch is ignored, and the view is still returned with
            // its name set.
            try {
                ImageFetcher3.getInstance().fetchImage(avatar,
                        BitmapUtils.addImageWidthParam(recent.cover, coverSize), coverSize, 0, false);
            } catch (Exception e) {
            }
            return view;
        }

        /**
         * A null array is ignored, which keeps the current items.
         */
        public void updateRecents(GroupMember.MemberRecent[] recents) {
            if (recents != null) {
                this.recents = recents.clone();
            }
        }
    }
}
