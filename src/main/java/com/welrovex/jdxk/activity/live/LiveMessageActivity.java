/*
 * Shows one live course's details: its name, a preview grid of members, and actions to open the
 * introduction, share, upload course audio or delete the course. onCreate reads the ids and member
 * type from the intent, binds the views through cancelRequests, then starts two requests,
 * loadLiveDetail and loadMembers. Their callbacks store results in fields (liveDetail, members,
 * membersCount) and post what codes 101 to 106 through handler. handleMessage then fills the views
 * through bindLiveDetail or cancelTasks, or shows a toast. Deleting goes through showExitDialog
 * and deleteLive and ends with a RESULT_OK result carrying delete=true.
 */
package com.welrovex.jdxk.activity.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.UploadCourseAudioActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.GroupMemberGridAdapter;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteLiveData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.GetLiveMembersData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LiveMessageActivity extends BaseActivity implements MessageCallback {

    /**
     * Network callbacks post messages here instead of touching views themselves; handleMessage
     * reacts to the what codes they send.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private TextView liveNameText;
    private FrameLayout liveDescLayout;
    private LinearLayout membersLayout;
    private TextView membersCountText;
    private GridView membersGrid;
    private LinearLayout uploadVoiceLayout;
    private TextView uploadVoiceFailedText;
    private FrameLayout shareLayout;
    private TextView exitText;


    private long groupId;
    private long tid;
    /**
     * Decides which actions show: 2 hides the upload-voice row and 0 hides the exit text. Any
     * other value shows both. It is overwritten from the intent in onCreate with the same default.
     */
    private int memberType = 2;

    /**
     * Null until the detail request succeeds; bindLiveDetail and the click listeners it installs
     * check for null before using it.
     */
    private GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean liveDetail;
    /**
     * Total member count from the server, not the size of members, which holds only the first page
     * of up to four.
     */
    private int membersCount = 0;
    private ArrayList<GroupMember> members;
    private GroupMemberGridAdapter memberAdapter;

    /**
     * Codes 101, 102 and 106 close the loading dialog, and 104 only shows the error text carried
     * in obj. Code 103 refreshes the member preview, and 105 reports a successful delete.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 101: // live detail loaded
                if(loadingDialog != null) loadingDialog.dismissLoading();
                bindLiveDetail();
                break;
            case 102: // live detail failed
                if(loadingDialog != null)loadingDialog.dismissLoading();
                ToastHelper.showToast(LiveMessageActivity.this, (String) message.obj);
                break;
            case 103: // member list loaded
                cancelTasks();
                break;
            case 104: // member list failed
                ToastHelper.showToast(LiveMessageActivity.this, (String) message.obj);
                break;
            case 105: // live deleted
                ToastHelper.showToast(LiveMessageActivity.this, "删除成功");
                Intent intent = new Intent();
                intent.putExtra("delete", true);
                setResult(Activity.RESULT_OK, intent);
                // Waits one second after setting the result, so the success toast is shown before
                // the screen closes and the caller gets delete=true.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LiveMessageActivity.this.finish();
                    }
                }, 1000);
                break;
            case 106: // delete failed
                if(loadingDialog != null)loadingDialog.dismissLoading();
                ToastHelper.showToast(LiveMessageActivity.this, (String) message.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "直播课信息页";
        setContentView(R.layout.activity_live_message);
        // The group id arrives under the "roomId" extra; a missing extra leaves -1, which is then
        // sent as groupId in every request.
        groupId = getIntent().getLongExtra("roomId", -1);
        tid = getIntent().getLongExtra("tid", -1);
        memberType = getIntent().getIntExtra("memberType", 2);
        // Must run before the two loads, because their callbacks lead to handleMessage using the
        // views, members and memberAdapter that it sets up.
        cancelRequests();
        loadLiveDetail();
        loadMembers();
    }

    /**
     * Finds the views, creates an empty members list and its adapter, applies memberType
     * visibility, and sets the fixed click listeners. Listeners that need server data are set
     * later by bindLiveDetail and cancelTasks.
     */
    private void cancelRequests() {
        ((TextView) findViewById(R.id.title_text)).setText("直播课信息");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMessageActivity.this.finish();
            }
        });
        liveNameText = (TextView) findViewById(R.id.text_live_name);
        liveDescLayout = (FrameLayout) findViewById(R.id.layout_live_desc);
        membersLayout = (LinearLayout) findViewById(R.id.layout_members);
        membersCountText = (TextView) findViewById(R.id.text_members_count);
        membersGrid = (GridView) findViewById(R.id.gridview);
        uploadVoiceLayout = (LinearLayout) findViewById(R.id.layout_upload_course_voice);
        uploadVoiceFailedText = (TextView) findViewById(R.id.text_upload_voice_failed);
        shareLayout = (FrameLayout) findViewById(R.id.layout_live_share);
        exitText = (TextView) findViewById(R.id.text_live_exit);

        members = new ArrayList<GroupMember>();
        memberAdapter = new GroupMemberGridAdapter(this, members);
        membersGrid.setAdapter(memberAdapter);

        // Example: memberType 0 keeps the upload row but hides the exit text, while 1 leaves both
        // visible.
        if (memberType == 2) {
            uploadVoiceLayout.setVisibility(View.GONE);
        } else if (memberType == 0) {
            exitText.setVisibility(View.GONE);
        }
        membersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a click whose position is beyond the current list, e.g. position 3 when
                // members holds two entries.
                if (members != null && members.size() > position) {
                    GroupMember member = members.get(position);
                    Intent intent = new Intent(LiveMessageActivity.this, LiveMemberDetailActivity.class);
                    intent.putExtra("memberId", member.id);
                    intent.putExtra("groupMember", member);
                    intent.putExtra("tid", tid);
                    intent.putExtra("type", memberType);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("userId", member.userId);
                    startActivity(intent);
                }
            }
        });
        uploadVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiveMessageActivity.this, UploadCourseAudioActivity.class);
                intent.putExtra("groupTid", tid);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on code 103: reveals the member section, shows the total and hands the freshly loaded
     * list to the adapter. Only after this can the section be tapped to open the full member list.
     */
    private void cancelTasks() {
        membersLayout.setVisibility(View.VISIBLE);
        membersGrid.setVisibility(View.VISIBLE);
        // Uses the server total, so with count 37 and four members loaded the text reads "全部37人".
        membersCountText.setText("全部" + membersCount + "人");
        // members may be a new list built in loadMembers; when the response had no data array it
        // is still the empty list from cancelRequests.
        memberAdapter.replaceMembers(members);
        membersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiveMessageActivity.this, LiveMembersActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("tid", tid);
                intent.putExtra("type", memberType);
                startActivity(intent);
            }
        });
    }

    private void bindLiveDetail() {
        // If the detail response carried no pubLiveDetailResult, nothing is bound, and the
        // description, share and exit rows get no click listeners.
        if (liveDetail != null) {
            liveNameText.setText(liveDetail.name);
            liveDescLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (liveDetail != null) {
                        Intent intent = new Intent(LiveMessageActivity.this, LiveIntroduceActivity.class);
                        intent.putExtra("desc", liveDetail.descStr);
                        intent.putExtra("editable", liveDetail.isDescEditable);
                        intent.putExtra("description", liveDetail.description);
                        startActivity(intent);
                    }
                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> statisticsParams = new HashMap<String, String>();
                    statisticsParams.put("type", "more");
                    // The analytics event is logged on every tap, even when liveDetail is null and
                    // no dialog opens.
                    MobclickAgent.onEvent(LiveMessageActivity.this, "Live_share", statisticsParams);
                    if (liveDetail != null) {
                        // Passes the course cover, name and groupId from the loaded detail; the
                        // teacher name is set separately before showing.
                        ShareDialog dialog = new ShareDialog(LiveMessageActivity.this, 7, liveDetail.cover, liveDetail.name, liveDetail.groupId);
                        dialog.setTeacherName(liveDetail.teacherName);
                        dialog.showShare();
                    }
                }
            });
            exitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExitDialog();
                }
            });
        }
    }

    private void showExitDialog() {
        View dialogView = LayoutInflater.from(LiveMessageActivity.this).inflate(R.layout.dialog_exit_live, null);
        final AlertDialog dialog = new AlertDialog.Builder(LiveMessageActivity.this).create();
        // The custom view is set after show(), because an AlertDialog builds its own content when
        // first shown and would replace a view set earlier.
        dialog.show();
        dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes; its result arrives later as code
                // 105 or 106.
                deleteLive();

                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is applied after the content view so the dialog takes the dimension from resources
        // rather than the default width.
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
    }

    private void deleteLive() {
        showToastMessage("正在删除...");
        DeleteLiveData data = new DeleteLiveData();
        data.groupId = groupId;
        addRequest(ApiService.getInstance().deleteLive(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<BaseResponseData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    // On success the cached group info for this groupId, if present, has its
                    // memberCount lowered by one and is stored back, so the cached data reflects
                    // the removal.
                    LiveListManager.GroupInfo2 groupInfo = LiveListManager.getInstance().getGroupInfo(Long.valueOf(groupId));
                    if (groupInfo != null) {
                        groupInfo.memberCount--;
                        LiveListManager.getInstance().putGroupInfo(Long.valueOf(groupId), groupInfo);
                    }
                    handler.sendEmptyMessage(105);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 106;
                    // An empty or null server message falls back to a fixed failure text, so the
                    // toast for code 106 always has something to show.
                    message.obj = (msg == null || msg.length() <= 0) ? "删除直播课失败" : msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }


    private void loadLiveDetail() {
        showToastMessage("正在加载...");
        GetLiveDetailData data = new GetLiveDetailData();
        data.groupId = groupId;
        addRequest(ApiService.getInstance().getLiveDetail(data, new BaseRequest.BaseResponseListener<GetLiveDetailData.LiveDetailData>() {
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<GetLiveDetailData.LiveDetailData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    // Stored before posting 101, so bindLiveDetail sees the new value when the
                    // message is handled.
                    liveDetail = response.data.pubLiveDetailResult;
                    handler.sendEmptyMessage(101);
                } else {
                    // Same fallback rule as the other requests: a null or empty msg becomes the
                    // default load-failure text.
                    final String failedMessage = (msg == null || msg.length() <= 0) ? "加载直播课信息失败" : msg;
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    message.obj = failedMessage;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    private void loadMembers() {
        GetLiveMembersData data = new GetLiveMembersData();
        data.groupId = groupId;
        // Asks only for the first page of four members, enough for the preview grid; the full list
        // is opened from the member section.
        data.pageSize = 4;
        data.pageNo = 1;
        addRequest( ApiService.getInstance().getLiveMembers(data, new BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData>() {
            public void onResponse(BaseRequestData request, final int code, String msg, final BaseResponse<GetGroupMembersData.GroupMemberData> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    // A null data array keeps the previous list, so the grid stays empty but the
                    // count still updates.
                    if (response.data.data != null) {
                        members = new ArrayList<GroupMember>(Arrays.asList(response.data.data));
                    }
                    Message message = handler.obtainMessage();
                    message.what = 103;
                    // Set before the message is sent, so cancelTasks reads the new count when it
                    // handles 103.
                    membersCount = response.data.count;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 104;
                    // The fallback text is used when the server gives no message, and
                    // handleMessage shows it as a toast under code 104.
                    message.obj = (msg == null || msg.length() <= 0) ? "获取成员列表失败" : msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }


}
