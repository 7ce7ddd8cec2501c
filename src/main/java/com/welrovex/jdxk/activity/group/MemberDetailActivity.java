/*
 * Shows one group member's profile and, for members whose type is neither 0 nor 1, their punch
 * counts and up to three recent albums, and can offer removal of that member. The member comes
 * either serialized in the launching intent or from the getGroupMember request built from the
 * intent's ids. Network listeners never touch views: they send message codes through the handler,
 * and handleMessage redraws or closes the page. member is the shared state that showMemberInfo,
 * the grid click listener and removeMember all read, so it must be set before any of them runs.
 */
package com.welrovex.jdxk.activity.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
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
import com.welrovex.jdxk.net.data.RemoveMemberData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 成员详情页
 */
public class MemberDetailActivity extends BaseActivity implements MessageCallback {
    private RoundImageView avatarView;
    private TextView nicknameView;
    private TextView groupNicknameView;
    private TextView joinTimeView;
    private TextView totalCountView;
    private TextView continuousCountView;
    private GridView recentGrid;
    private TextView removeMemberView;

    /**
     * Listeners send code 101 (member loaded), 102 (removal succeeded) and 103 (removal failed,
     * text in obj) through this handler, and handleMessage switches on those codes.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * memberId, groupId and userId default to -1 when the intent lacks them, and loadMember sends
     * them unchanged.
     */
    private long memberId;
    private GroupMember member;
    private MemberRecentAdapter recentAdapter;
    /**
     * Pixel size of the 80dip dimension, used as the avatar's request width and fetch size;
     * initRecentGrid sets it before it calls showMemberInfo.
     */
    private int avatarSize;

    private long groupId;
    private long userId;
    /**
     * Intent value with default 2; showMemberInfo shows the remove button only when it is 0 or 1,
     * separately from the loaded member's own type.
     */
    private int type;

    // 打卡统计区域
    private RelativeLayout clockLayout;

    // 最新打卡标签
    private LinearLayout recentTitleLayout;


    @Override
    public void handleMessage(Message msg) {
        // The loaded recents are swapped in before showMemberInfo so the grid and header refresh
        // together; a null member.recent makes setRecents keep the previous array.
        switch (msg.what) {
            case 101:
                recentAdapter.setRecents(member.recent);
                recentAdapter.notifyDataSetChanged();
                showMemberInfo();
                break;
            case 102:
                ToastHelper.showToast(MemberDetailActivity.this, "移除成员成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
                break;
            case 103:
                ToastHelper.showToast(MemberDetailActivity.this, (String) msg.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        pendingTag = "成员详情页";
        // Extras are read first because initRecentGrid chooses between the intent's member and a
        // fetch, and initViews comes before it because showMemberInfo writes into those views.
        readIntentExtras();
        initViews();
        initRecentGrid();
        // The fetch runs on every creation, so a member passed in the intent is replaced by the
        // server copy once a response with status OK arrives.
        loadMember();
    }

    private void readIntentExtras() {
        memberId = getIntent().getLongExtra("memberId", -1);
        // May be null; then nothing is shown until loadMember fills member and message 101
        // arrives.
        member = (GroupMember) getIntent().getSerializableExtra("groupMember");
        type = getIntent().getIntExtra("type", 2);
        groupId = getIntent().getLongExtra("groupId", -1);
        userId = getIntent().getLongExtra("userId", -1);
    }

    private void initViews() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("群组成员");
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
    }

    private void initRecentGrid() {
        // getDimension returns float pixels and the cast truncates, e.g. 80dip at density 3.0
        // gives 240.
        avatarSize = (int) getResources().getDimension(R.dimen.size_80dip);
        // Starts empty so getCount returns 0 and the grid draws nothing until recents are set.
        recentAdapter = new MemberRecentAdapter(new GroupMember.MemberRecent[0]);
        recentGrid.setAdapter(recentAdapter);
        // Recents from the intent member show at once; a null or empty array leaves the grid
        // empty.
        if(member != null&&member.recent != null&&member.recent.length>0) {
            recentAdapter.setRecents(member.recent);
            recentAdapter.notifyDataSetChanged();
        }
        // showMemberInfo dereferences member, so without an intent member it must wait until
        // handleMessage 101 calls it after the fetch.
        if (member == null) {
            loadMember();
        } else {
            showMemberInfo();
        }
        recentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // member is read at click time, so after a fetch the loaded recents are used. The
                // adapter's id equals the position, so id indexes recents directly, and the bounds
                // check skips any id outside the array.
                GroupMember.MemberRecent[] recents = member.recent;
                if (recents != null && id >= 0 && id < recents.length) {
                    Intent intent = new Intent(MemberDetailActivity.this, AlbumActivity.class);
                    intent.putExtra("albumId", recents[(int) id].id);
                    startActivity(intent);
                }
            }
        });
    }

    private void showMemberInfo() {
        // 显示用户信息
        nicknameView.setText(member.realname);
        groupNicknameView.setText(member.nickname);
        // createTime is taken as milliseconds since the epoch and formatted in the device's
        // default time zone, e.g. 0 gives 1970-01-01 under UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(member.createTime);
        joinTimeView.setText(sdf.format(date));
        // An exception from the image fetch is swallowed so the visibility and count updates below
        // still run.
        try {
            ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(member.avatar, avatarSize), avatarSize, 0, false);
        } catch (Exception ex) {
        }

        // 类型为0或1的成员不显示打卡信息和移除按钮
        if (member.type == 0 || member.type == 1) {
            removeMemberView.setVisibility(View.GONE);
            clockLayout.setVisibility(View.GONE);
            recentTitleLayout.setVisibility(View.GONE);
            recentGrid.setVisibility(View.GONE);

        } else {
            // Here the remove button is only ever made visible, never hidden, so when type is
            // neither 0 nor 1 its visibility is whatever the layout set.
            clockLayout.setVisibility(View.VISIBLE);
            if (type == 0||type == 1) {
                removeMemberView.setVisibility(View.VISIBLE);
            }
            recentTitleLayout.setVisibility(View.VISIBLE);
            recentGrid.setVisibility(View.VISIBLE);
            totalCountView.setText("总共打卡:" + member.punchTotalCount);
            continuousCountView.setText("连续打卡:" + member.punchContinuousCount);
            // Attached each time this branch runs; showMemberInfo can run twice (from the intent
            // member, then after the fetch), and the second call just replaces the listener.
            removeMemberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveDialog();
                }
            });
        }

    }

    /**
     * Feeds the recent grid from its own copy of the member's recent array, showing at most the
     * first three entries, each as a cover image with a name.
     */
    private class MemberRecentAdapter extends BaseAdapter {
        private GroupMember.MemberRecent[] recents;
        private int itemWidth;

        public MemberRecentAdapter(GroupMember.MemberRecent[] recents) {
            this.recents = recents.clone();
            // Each cell gets the screen width minus the 80dip margin, split three ways; e.g. a
            // 1080 px screen and a 240 px margin give (1080 - 240) / 3 = 280 px, used as both the
            // cover request width and the fetch size.
            itemWidth = CommonUtils.getScreenSizeFromApp()[0] - (int) getResources().getDimension(R.dimen.size_80dip);
            itemWidth = itemWidth / 3;
        }

        @Override
        public int getCount() {
            // Caps the grid at three cells: five recents show three, two show two.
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
            View view = LayoutInflater.from(MemberDetailActivity.this).inflate(R.layout.item_grid_member_recent, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            TextView name = (TextView) view.findViewById(R.id.name);
            GroupMember.MemberRecent recent = recents[position];
            name.setText(recent.name);
            try {
                ImageFetcher3.getInstance().fetchImage(avatar, BitmapUtils.addImageWidthParam(recent.cover, itemWidth), itemWidth, 0, false);
            } catch (Exception ex) {
            }
            return view;
        }

        /**
         * A null array is ignored and the old recents stay; callers still have to call
         * notifyDataSetChanged to redraw.
         */
        public void setRecents(GroupMember.MemberRecent[] recents) {
            if (recents != null) {
                this.recents = recents.clone();
            }
        }
    }

    /**
     * Builds a three-button confirmation: one choice removes with forever true, another with
     * forever false, and cancel only closes the dialog.
     */
    private void showRemoveDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.remove_member_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Shown before setContentView because an AlertDialog installs its own layout on first
        // show; setting the content afterwards keeps the custom view from being replaced.
        dialog.show();
        
        LinearLayout root = (LinearLayout) dialogView.findViewById(R.id.rmd_ll_root);
        root.setBackgroundDrawable(CommonUtils.createRoundedBackground("#FFFFFF", 8.0F));
        
        final TextView confirmCompleteView = (TextView) dialogView.findViewById(R.id.tv_confirm_complete);
        final TextView confirmView = (TextView) dialogView.findViewById(R.id.tv_confirm);
        confirmCompleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                removeMember(true);
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                removeMember(false);
            }
        });
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width minus 30 dp, e.g. 1080 px minus 90 px at density 3.0 gives 990
        // px.
        params.width = CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(30.0F);
        window.setAttributes(params);
    }

    /**
     * Sends the removal for member.id with the forever flag. Success sends 102; any other status
     * sends 103 with the server message, or a fixed failure text when that message is null or
     * empty.
     */
    private void removeMember(boolean forever) {
        RemoveMemberData data = new RemoveMemberData();
        data.memberId = member.id;
        data.forever = forever;
        addRequest(ApiService.getInstance().removeGroupMember(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int status, String message, BaseResponse<BaseResponseData> response) {
                if (status == BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(102);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message == null || message.length() <= 0 ? "移除成员失败" : message;
                    msg.what = 103;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Asks for the member by the intent's memberId, groupId and userId. Only a status OK response
     * is used: it replaces member before 101 redraws the page, and any other status leaves the
     * page unchanged with no toast.
     */
    private void loadMember() {
        GetGroupMemberData data = new GetGroupMemberData();
        data.memberId = memberId;
        data.groupId = groupId;
        data.userId = userId;
        addRequest(ApiService.getInstance().getGroupMember(data, new BaseRequest.BaseResponseListener<GroupMember>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int status, String message, BaseResponse<GroupMember> response) {
                if (status == BaseResponse.RESPONSE_CODE_OK) {
                    member = response.data;
                    handler.sendEmptyMessage(101);
                }
            }
        }));
    }
}
