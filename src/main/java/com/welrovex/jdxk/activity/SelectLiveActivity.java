/*
 * Lists live rooms and shares an item, or an image, into the chat of the room the user taps.
 * onCreate reads the shared item's type, id, name, avatar, teacher name and web link from the
 * intent, then calls onFinish. onFinish requests one page of recommended lives and posts handler
 * message 101 for a non-empty page, 105 for an empty one and 102 on error; the cancelTasks
 * override then appends liveList to the adapter. A tap sends at once when the type is 8 and
 * otherwise asks first in a dialog. Sending enters the room through the chat SDK, waits, sends or
 * forwards the message, shows a toast and closes the page.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.live.LiveChatActivity;
import com.welrovex.jdxk.adapter.LiveShareAdapter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SelectLiveActivity extends RefreshListPage implements View.OnClickListener{
    private GetLiveRecommedListData liveRecommendData;
    private BaseRequest<BaseResponseData> request;
    private LiveShareAdapter adapter;
    private List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> liveList;
    private TextView titleLeft;
    /**
     * Kind of item shared, from the "type" extra with default 1. For 8 the avatar path is sent as
     * an image; 1, 2, 4, 9 and 10 choose a label and a message type; any other value sends a
     * custom message with no type entry.
     */
    private int shareType;
    private long liveId;
    /**
     * When shareType is 8 this is read as a local file path for the image message; otherwise it
     * becomes the "cover" entry.
     */
    private String avatar;//头像
    private String name;//名字
    private String teacherName;
    private String webShareUrl;
    private AlertDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "选择直播课页面";
        totalCount = 1;
        loadedCount = 1;
        setContentView(R.layout.activity_select_live);
        shareType = getIntent().getIntExtra("type", 1);
        liveId = getIntent().getLongExtra("id", -1);
        avatar = getIntent().getStringExtra("avatar");
        name = getIntent().getStringExtra("name");
        teacherName = getIntent().getStringExtra("teacherName");
        webShareUrl = getIntent().getStringExtra("webShareUrl");
        titleLeft = (TextView) findViewById(R.id.title_left);
        initViews();
        addFooter();
        liveRecommendData = new GetLiveRecommedListData();
        adapter = new LiveShareAdapter();
        listView.setAdapter(adapter);

        titleLeft.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted so the position indexes the adapter; taps on a header
                // or the footer fall outside the range and do nothing.
                position -= listView.getHeaderViewsCount();
                if (position >= 0 && position < adapter.getCount()) {
                    final GetLiveRecommedListData.LiveRecommedListData.LiveListBean item = adapter.getItem(position);
                    if (shareType == 8) {
                        sendToChatRoom(item);
                    } else {
                        showShareDialog(item);
                    }

                }
            }
        });
        onFinish();
    }

    /**
     * 显示分享群组的dialog
     */
    private void showShareDialog(final GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveItem) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_sharto_group, null);
        // Kept in a field so both button listeners can dismiss it; each new tap builds a new
        // dialog.
        shareDialog = new AlertDialog.Builder(this).create();
        shareDialog.show();
        layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        layout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                sendToChatRoom(liveItem);
            }
        });
        shareDialog.setContentView(layout);
        TextView shareGroupName = (TextView) layout.findViewById(R.id.share_group_name);
        RoundImageView shareGroupAvatar = (RoundImageView) layout.findViewById(R.id.share_group_avatar);
        TextView shareName = (TextView) layout.findViewById(R.id.share_name);
        // A failing cover fetch is only logged, so the dialog still opens with its name and label.
        try {
            ImageFetcher3.getInstance().fetchImage(shareGroupAvatar, liveItem.cover, -1, -1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        shareGroupName.setText(liveItem.name);
        // The prefix names the shared item's kind; for other types the label keeps whatever text
        // the layout gives it.
        if (shareType == 1) {
            shareName.setText("[课单]" + name);
        } else if (shareType == 2) {
            shareName.setText("[课程]" + name);
        } else if (shareType == 4) {
            shareName.setText("[群]" + name);
        } else if (shareType == 9) {
            shareName.setText("[活动]" + name);
        } else if (shareType == 10) {
            shareName.setText("[合辑]" + name);
        }
        Window dialogWindow = shareDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int[] screensize = CommonUtils.getScreenSizeFromApp();
        // Dialog width is the screen width minus the size_10dip dimension; for example, 1080 px
        // minus 30 px gives 1050 px.
        lp.width = (int) (screensize[0] - getResources().getDimension(R.dimen.size_10dip));
        dialogWindow.setAttributes(lp);
    }

    /**
     * 分享到直播聊天室
     */
    private void sendToChatRoom(final GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveItem) {
        // Nickname fallback: the chat SDK's cached name for the stored uid, else the saved name,
        // else the saved phone, else the saved e-mail. For example, with no cached info, an empty
        // name, a saved e-mail and no phone, the e-mail is used.
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        NimUserInfo myInfo = NIMClient.getService(UserService.class).getUserInfo(String.valueOf(uid));
        String myName = "";
        if (myInfo == null) {
            myName = SharedPrefs.getInstance().getString("last_login", "name", "");
            if (myName == null || myName.length() < 1) {
                myName = SharedPrefs.getInstance().getString("last_login", "e_mail", "");
                myName = SharedPrefs.getInstance().getString("last_login", "phone", myName);
            }
        } else {
            myName = myInfo.getName();
        }
        String portraitString = SharedPrefs.getInstance().getString("last_login", "avatar", "");
        // The numeric room id is turned into the String the SDK constructor takes by
        // concatenation.
        EnterChatRoomData data = new EnterChatRoomData("" + liveItem.roomid);
        data.setNick(myName);
        data.setAvatar(portraitString);
        NIMClient.getService(ChatRoomService.class).enterChatRoom(data).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // Sending waits 500 ms after the room is entered, and closing waits another 500 ms
                // after the toast, so the page closes about a second after entry succeeds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatRoomMessage msg = null;
                        if (shareType == 8) {
                            msg = ChatRoomMessageBuilder.createChatRoomImageMessage("" + liveItem.roomid, new File(avatar), "");
                        } else {
                            // Custom message with no attachment; the item's fields travel in the
                            // remote extension map, and "type" is absent for share types not
                            // listed below.
                            msg = ChatRoomMessageBuilder.createChatRoomCustomMessage("" + liveItem.roomid, null);
                            HashMap<String, Object> sendmap = new HashMap<>();
                            if (shareType == 1) {//1：课单；
                                sendmap.put("type", 103);
                            } else if (shareType == 2) {//2：课程；
                                sendmap.put("type", 104);
                            } else if (shareType == 4) {//4：群
                                sendmap.put("type", 106);
                            } else if (shareType == 9) {//9：活动
                                sendmap.put("type", 108);
                            } else if (shareType == 10) {//10：合辑
                                sendmap.put("type", 107);
                            }
                            sendmap.put("id", liveId);
                            sendmap.put("cover", avatar);
                            sendmap.put("name", name);
                            sendmap.put("desc", teacherName);
                            sendmap.put("webShareUrl", webShareUrl);
                            msg.setRemoteExtension(sendmap);
                        }
                        // If a LiveChatActivity instance exists for this same room, the message is
                        // passed to it through forwardMessage; otherwise it goes straight to the
                        // chat room service.
                        if (LiveChatActivity.instance != null && LiveChatActivity.instance.liveAddress != null && LiveChatActivity.instance.liveAddress.roomid == liveItem.roomid) {
                            LiveChatActivity.forwardMessage(msg);
                        } else {
                            NIMClient.getService(ChatRoomService.class).sendMessage(msg, true);
                        }
                        // The success toast follows the send call without waiting for any delivery
                        // result.
                        ToastHelper.showToast(SelectLiveActivity.this, "发送成功");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }
                }, 500);
            }

            @Override
            public void onFailed(int i) {
                // Failures only show a toast; the page stays open so another room can be tried.
                ToastHelper.showToast(SelectLiveActivity.this, "分享失败");
            }

            @Override
            public void onException(Throwable throwable) {
                ToastHelper.showToast(SelectLiveActivity.this, "分享失败");
            }
        });

    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Appends the page held in liveList by the latest response, so pages build up in load
        // order.
        adapter.addItems(liveList);
    }

    private void onFinish() {
        // Every request asks for list type 3 and category 0, and the same data object is reused
        // each time.
        liveRecommendData.typeList = 3;
        liveRecommendData.category = 0;
        // Paging: the page number is totalCount, which rises by one after each non-empty page. For
        // example, the first call asks for page 1; if rows come back, totalCount becomes 2 and the
        // next load asks for page 2; an empty page leaves it at 2, so a repeat asks for page 2
        // again.
        loadedCount = totalCount;
        liveRecommendData.pageNo = loadedCount;
        // Any earlier request still tracked here is cancelled before the new one is sent.
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getLiveRecommendList(liveRecommendData, new BaseRequest.BaseResponseListener<GetLiveRecommedListData.LiveRecommedListData>() {
            @Override
            public void onResponse(BaseRequestData request, int error, String errMsg, BaseResponse<GetLiveRecommedListData.LiveRecommedListData> response) {
                if (error == BaseResponse.RESPONSE_CODE_OK) {
                    liveList = response.data.liveList == null ? null : Arrays.asList(response.data.liveList);
                    if (liveList != null && liveList.size() > 0) {
                        LiveListManager.getInstance().cacheGroupInfos(liveList);
                        totalCount++;
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    // Failures post message 102 with the server text, or a fixed fallback when
                    // that text is null or empty.
                    if (errMsg != null && errMsg.length() > 0) {
                        msg.obj = errMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Each load-more runs the base handling and then fetches the next page through onFinish.
        onFinish();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Re-sends the request last built by onFinish.
        request.retry();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
        }
    }
}
