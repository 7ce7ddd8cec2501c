/*
 * Lets the user pick one of their groups and sends the item described by the launching intent into
 * that group's team chat. onCreate wires the views, reads the intent extras and requests the
 * user's groups. The network callback stores them in groups and posts message 101 or 102, and
 * handleMessage then fills the adapter or shows the error. Tapping a group either sends at once
 * (type 8, an image) or opens a confirm dialog whose send button does the same. sendToGroup builds
 * the message, routes it through an open GroupChatActivity for the same group when there is one,
 * and closes the page half a second later.
 */
package com.welrovex.jdxk.activity.group;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.GroupSelectAdapter;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetAllMyGroupsData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.HashMap;

/**
 * 选择组页面
 **/
public class SelectGroupActivity extends BaseActivity implements MessageCallback{
    /**
     * handle,用此 handler 发送 message 跟新界面
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * UI-side half of the load: 101 means loadGroups has just stored groups, which is then pushed
     * into the adapter, and 102 carries the error text in obj. Both cases close the loading dialog
     * first, so the page does not stay behind a spinner whichever way the request ends.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101://获取群列表成功
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                adapter.setGroups(groups);
                break;
            case 102://获取群列表失败
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(SelectGroupActivity.this,(String) msg.obj);
                break;
            default:
                break;
        }
    }
    private GroupSelectAdapter adapter;
    private ListView listView;
    /**
     * Null until the first successful response. The adapter is first built with this null value
     * and only receives the array on message 101.
     */
    private Group []groups;
    /**
     * Id of the shared item, sent as the card's id field; it is -1 when the intent has no id
     * extra.
     */
    private long groupId;
    private String name;
    /**
     * For type 8 this is a local image file path sent as the picture; for other types it is sent
     * as the card's cover.
     */
    private String avatar;
    private String teacherName;
    private String webShareUrl;
    /**
     * Selects both the dialog label and the card type code. Types 1, 2, 4, 7, 9 and 10 are shared
     * as cards, type 8 sends an image without a dialog, and the default is 1.
     */
    private int type;//跳转的种类

    /**
     * Pixel value of 60dip. It is used both as the width parameter added to the cover URL and as
     * the fetch size of the dialog avatar.
     */
    private int coverSize;
    private AlertDialog dialog;
    private RoundImageView avatarView;
    private TextView groupNameView;
    private TextView shareNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "选择学习群页面";
        setContentView(R.layout.activity_select_group);
        // cancelTasks must run before initData, because initData attaches the adapter to listView,
        // which cancelTasks looks up.
        cancelTasks();
        initData();
    }
    //findviewbyid 及相关事件
    private void cancelTasks(){
        coverSize = (int) getResources().getDimension(R.dimen.size_60dip);
        listView = (ListView)findViewById(R.id.listview);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position < groups.length && position >= 0){
                    final Group group = groups[position];
                    if(type == 8){//点击图片自动发送
                        // The sender's role comes from group.mine.type; when mine is null the code
                        // uses 2.
                        int userType = group.mine != null ? group.mine.type : 2;
                        sendToGroup(group,userType);
                    }else{
                        showShareDialog(group);
                    }

                }
            }
        });
    }
    //获取跳转页面的数据，刷新group列表
    private void initData(){
        // The string extras may be null and are forwarded as they are into the dialog label and
        // the card fields.
        type = getIntent().getIntExtra("type", 1);
        groupId = getIntent().getLongExtra("id", -1);
        avatar = getIntent().getStringExtra("avatar");
        name = getIntent().getStringExtra("name");
        teacherName = getIntent().getStringExtra("teacherName");
        webShareUrl = getIntent().getStringExtra("webShareUrl");
        // groups is still null at this point; the list only fills when message 101 arrives.
        adapter = new GroupSelectAdapter(this,groups);
        listView.setAdapter(adapter);
        loadGroups();
    }

    /**
     * 获取群数据
     */
    private void loadGroups(){
        // Configures the loading dialog before the request is queued with addRequest.
        cancelRequests();
        addRequest(ApiService.getInstance().getAllMyGroups(new GetAllMyGroupsData(), new BaseRequest.BaseResponseListener<GetAllMyGroupsData.GetAllMyGroupResponse>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int respCode, String errMsg, BaseResponse<GetAllMyGroupsData.GetAllMyGroupResponse> resp) {
                        // On success the array is stored on this object and only then signalled
                        // through the handler, so the adapter update happens in handleMessage
                        // rather than inside this callback.
                        if(respCode == BaseResponse.RESPONSE_CODE_OK){
                            groups = resp.data.data;
                            handler.sendEmptyMessage(101);
                        }else{
                            // A non-empty server message replaces the default text; a null or
                            // empty errMsg keeps 获取群组失败.
                            String error = "获取群组失败";
                            if(errMsg != null && errMsg.length() > 0){
                                error = errMsg;
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = 102;
                            msg.obj = error;
                            handler.sendMessage(msg);
                        }
                    }
                        }
                )
        );
    }
    /**
     * 显示加载提示
     */
    public void cancelRequests() {
        // Only sets the text and centring of the loadingDialog inherited from BaseActivity;
        // nothing is cancelled or shown here.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }
    //显示分享对话框
    public void showShareDialog(final Group group){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sharto_group,  null);
        // The dialog is shown before setContentView is called. An AlertDialog installs its own
        // layout when it is first shown, so a view set earlier would be replaced.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int userType = group.mine != null ? group.mine.type : 2;
                sendToGroup(group,userType);
            }
        });
        dialog.setContentView(view);
        groupNameView = (TextView) view.findViewById(R.id.share_group_name);
        avatarView = (RoundImageView) view.findViewById(R.id.share_group_avatar);
        shareNameView = (TextView) view.findViewById(R.id.share_name);
        try {
            // An exception from the cover fetch is only printed, so the dialog still opens with
            // its name and label.
            ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(group.cover, coverSize), coverSize, R.drawable.avatar_default, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        groupNameView.setText(group.name);
        // The label prefix follows type. For any type other than 1, 2, 4, 7, 9 or 10, the
        // share_name text is left as the layout sets it.
        if(type == 1){
            shareNameView.setText("[课单]" + name);
        } else if(type == 2){
            shareNameView.setText("[课程]" + name);
        } else if(type == 4){
            shareNameView.setText("[群]" + name);
        } else if(type == 7){
            shareNameView.setText("[直播课]" + name);
        } else if(type == 9){
            shareNameView.setText("[活动]" + name);
        } else if(type == 10){
            shareNameView.setText("[合辑]" + name);
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Width is set after show, once the window exists: screen width minus 10dip in pixels. For
        // example, a 1080 px wide screen at 3x density gives 1080 − 30 = 1050 px.
        wl.width = (int) (CommonUtils.getScreenSizeFromApp()[0]- getResources().getDimension(R.dimen.size_10dip));
        window.setAttributes(wl);
    }
    //发送分享卡片
    private void sendToGroup(Group group,int userType){
        IMMessage message;
        if(type == 8){
            // group.tid + "" turns the team id into the session id string. Type 8 sends the file
            // at avatar as an image, with no extension fields.
            message = MessageBuilder.createImageMessage(group.tid + "", SessionTypeEnum.Team, new File(avatar));
        }else{//正常分享
            message = MessageBuilder.createCustomMessage(group.tid + "", SessionTypeEnum.Team,null);
            HashMap<String, Object> remote = new HashMap<>();
            // Maps the page type to the card type code: 1→103, 2→104, 4→106, 7→105, 9→108, 10→107.
            // Any other type puts no type key.
            if(type == 1){
                remote.put("type", 103);
            } else if(type == 2){
                remote.put("type", 104);
            } else if(type == 4){
                remote.put("type", 106);
            } else if(type == 7){
                remote.put("type", 105);
            } else if(type == 9){
                remote.put("type", 108);
            } else if(type == 10){
                remote.put("type", 107);
            }
            //添加附加字段
            remote.put("id", groupId);
            remote.put("cover", avatar);
            remote.put("name", name);
            remote.put("userType", userType);
            remote.put("desc", teacherName);
            remote.put("webShareUrl",webShareUrl);
            message.setRemoteExtension(remote);
        }
        // When GroupChatActivity is open on this same group, the message goes through its static
        // sendWithUserType. Otherwise it is handed straight to the NIM MsgService.
        if(GroupChatActivity.instance != null && GroupChatActivity.instance.groupStatus != null && GroupChatActivity.instance.groupStatus.id == group.id){
            GroupChatActivity.sendWithUserType(message);
        }else{
            NIMClient.getService(MsgService.class).sendMessage(message, false);
        }

        // The toast appears as soon as the message is handed off, without waiting for a send
        // result.
        ToastHelper.showToast(this, "发送成功");
        // Closing is delayed 500 ms on the same handler so the toast is visible before the page
        // finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }
}
