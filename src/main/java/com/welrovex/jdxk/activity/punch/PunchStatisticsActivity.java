/*
 * Shows a group's punch statistics, the punched count and the other count, and offers two actions:
 * sending gift albums or courses to the group chat, and opening the reminder page. onFinish loads
 * the numbers and uses emptyView for the loading and error states; cancelTasks copies the stored
 * response into the two counters. Albums picked in SelectAlbumActivity come back through
 * onActivityResult. There each selection becomes a custom team message addressed to tid, sent
 * either straight through the IM SDK or through an open GroupChatActivity.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.SelectAlbumActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetPunchStatisticsData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.background.ViewBackgroundBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class PunchStatisticsActivity extends RefreshListPage implements View.OnClickListener {

    private TextView unpunchedCountView;
    private TextView punchedCountView;
    private TextView remindView;
    private TextView giveAlbumView;
    private EmptyView emptyView;
    /**
     * 群groupId
     */
    private long groupId;
    /**
     * Latest statistics request; onFinish cancels any earlier one before starting the next.
     */
    private BaseRequest<BaseResponseData> request;
    private GetPunchStatisticsData statisticsData;
    /**
     * Set by a successful load and read by cancelTasks; null until the first success.
     */
    private GetPunchStatisticsData.GetPunchStatisticsResponse statisticsResponse;
    /**
     * type is copied into each gift message as userType, and tid is the team session id those
     * messages are sent to.
     */
    private int type;
    private long tid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_statistics);
        // PunchHistoryActivity opens this page with groupId, type and tid.
        groupId = getIntent().getLongExtra("groupId", -1);
        type = getIntent().getIntExtra("type", 2);
        tid = getIntent().getLongExtra("tid", -1);
        ((TextView) findViewById(R.id.title_text)).setText("打卡统计");
        findViewById(R.id.title_left).setOnClickListener(this);
        punchedCountView = (TextView) findViewById(R.id.text_clocked_num);
        giveAlbumView = (TextView) findViewById(R.id.acs_tv_give_album);
        // Both buttons get the same rounded, shadowed background and differ only in colour.
        ViewBackgroundBuilder.Builder.of(giveAlbumView)
                .setBackgroundColor(Color.parseColor("#47b3ff"))
                .setShadowColor(Color.parseColor("#25000000"))
                .setCornerRadius(CommonUtils.dpToPx(50))
                .setShadowRadius(CommonUtils.dpToPx(3))
                .setShadowOffsetX(CommonUtils.dpToPx(5))
                .setShadowOffsetY((float) CommonUtils.dpToPx(5))
                .setShadowInsetX(CommonUtils.dpToPx(5))
                .setShadowInsetY((float) CommonUtils.dpToPx(5))
                .build();
        giveAlbumView.setOnClickListener(this);
        unpunchedCountView = (TextView) findViewById(R.id.text_unclock_num);
        remindView = (TextView) findViewById(R.id.asc_tv_remind_student);
        ViewBackgroundBuilder.Builder.of(remindView)
                .setBackgroundColor(Color.parseColor("#ff6262"))
                .setShadowColor(Color.parseColor("#25000000"))
                .setCornerRadius(CommonUtils.dpToPx(50))
                .setShadowRadius(CommonUtils.dpToPx(3))
                .setShadowOffsetX(CommonUtils.dpToPx(5))
                .setShadowOffsetY((float) CommonUtils.dpToPx(5))
                .setShadowInsetX(CommonUtils.dpToPx(5))
                .setShadowInsetY((float) CommonUtils.dpToPx(5))
                .build();
        remindView.setOnClickListener(this);
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(android.R.id.content));
        // Tapping the empty view's refresh area loads the statistics again.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        onFinish();
                        break;
                }
            }
        });

        statisticsData = new GetPunchStatisticsData();
        statisticsData.groupId = groupId;
        onFinish();
    }

    /**
     * Sets the empty view to state 3, cancels any running request and starts a new one. A success
     * stores the data and posts 101, error code -1000 leaves the page through onBackPressed, and
     * other errors post 102 with the server text, or a fixed fallback when that text is null or
     * empty.
     */
    private void onFinish() {
        emptyView.setState(3);
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getPunchStatistics(statisticsData, new BaseRequest.BaseResponseListener<GetPunchStatisticsData.GetPunchStatisticsResponse>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorCode, String errMsgToast, BaseResponse<GetPunchStatisticsData.GetPunchStatisticsResponse> respose) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    statisticsResponse = respose.data;
                    handler.sendEmptyMessage(101);
                } else if (errorCode == -1000) {
                    onBackPressed();
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    message.obj = (errMsgToast != null && errMsgToast.length() > 0) ? errMsgToast : "加载失败";
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void cancelTasks() {
        if (statisticsResponse != null) {
            punchedCountView.setText(statisticsResponse.punchedCount + "");
            unpunchedCountView.setText(statisticsResponse.otherCount + "");
            emptyView.setState(2);
        }
    }

    @Override
    public void showFooterFail() {
        emptyView.setState(4);
    }

    @Override
    public void hideFooter() {
        emptyView.setState(2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //礼物
            case R.id.acs_tv_give_album:
                // Request code 2006 links the album picker's result to onActivityResult; the group
                // id is passed together with groupType 0.
                Intent intentCourse = new Intent(this, SelectAlbumActivity.class);
                intentCourse.putExtra("groupId", groupId);
                intentCourse.putExtra("groupType", 0);
                startActivityForResult(intentCourse, 2006);
                break;
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.asc_tv_remind_student:
                Intent intent = new Intent(this, PunchStudentRemindActivity.class);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful 2006 result that has data. Its extras are the selected albums
        // as HashMap values, the chosen member ids, and sendType, which is -1 when missing.
        if (requestCode == 2006 && resultCode == RESULT_OK && data != null) {
            HashMap<?, GiftAlbum> selectCourses = (HashMap<?, GiftAlbum>) data.getSerializableExtra("courses");
            long[] uids = data.getLongArrayExtra("members");
            int sendType = data.getIntExtra("sendType", -1);
            // Member ids are stored as strings in the JSON array; with no members the array stays
            // empty, and every message then reports a count of 0.
            JSONArray jsonArray = new JSONArray();
            if (uids != null) {
                for (int i = 0; i < uids.length; i++) {
                    jsonArray.put(uids[i] + "");
                }
            }
            for (GiftAlbum tmp : selectCourses.values()) {
                // A type-0 album is sent course by course when only part of it is selected, and as
                // one album message when the selection covers all its courses. With 5 courses, 2
                // selected gives two course messages and 5 selected gives one album message. A
                // null selection sends nothing, and an album of any other type is always sent
                // whole.
                if (tmp.type == 0) {
                    ArrayList<GiftAlbum.GiftCourse> tmpSelectCourses = tmp.getSelectCourses();
                    if (tmpSelectCourses == null || tmpSelectCourses.size() < tmp.courses.length) {
                        if (tmpSelectCourses != null) {
                            for (GiftAlbum.GiftCourse tmpCourse : tmpSelectCourses) {
                                sendCourseMessage(tmpCourse, jsonArray, sendType);
                            }
                        }
                    } else {
                        sendAlbumMessage(tmp, jsonArray, sendType);
                    }
                } else {
                    sendAlbumMessage(tmp, jsonArray, sendType);
                }
            }
        }
    }

    private void sendAlbumMessage(GiftAlbum album, JSONArray uids, int sendType) {
        // Sends to the team session named by tid. sendType 0 gives type 101 and adds the member
        // ids and the album's gift id; any other sendType gives 103 without them. count is the
        // number of member ids in both cases.
        IMMessage message = MessageBuilder.createCustomMessage(tid + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> content = new HashMap<>();
        content.put("type", sendType == 0 ? 101 : 103);
        content.put("id", album.id);
        content.put("cover", album.cover);
        content.put("name", album.name);
        content.put("count", uids.length());
        if (sendType == 0) {
            content.put("uids", uids);
            content.put("giftID", album.getGift().id);
        }
        content.put("userType", type);
        message.setRemoteExtension(content);
        sendIMMessage(message);
    }

    private void sendCourseMessage(GiftAlbum.GiftCourse course, JSONArray uids, int sendType) {
        IMMessage message = MessageBuilder.createCustomMessage(tid + "", SessionTypeEnum.Team, null);
        HashMap<String, Object> content = new HashMap<>();
        // Course messages use 102 for sendType 0 and 104 otherwise; unlike album messages, they
        // include the gift id for every sendType, while member ids are still added only for 0.
        content.put("type", sendType == 0 ? 102 : 104);
        content.put("id", course.id);
        content.put("cover", course.cover);
        content.put("name", course.name);
        content.put("count", uids.length());
        content.put("giftID", course.getGift().id);
        if (sendType == 0) {
            content.put("uids", uids);
        }
        content.put("userType", type);
        message.setRemoteExtension(content);
        sendIMMessage(message);
    }

    /**
     * With no GroupChatActivity instance, the message goes straight to the IM SDK and the toast
     * reports the real outcome. Otherwise it is handed to GroupChatActivity.sendWithUserType, and
     * the success toast appears at once without waiting for a result. Returns true in every case.
     */
    private boolean sendIMMessage(IMMessage message) {
        if (GroupChatActivity.instance == null) {
            //没进群聊天界面的情况下
            //发送自定义消息
            NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    ToastHelper.showToast(PunchStatisticsActivity.this, "发送成功");
                }

                @Override
                public void onFailed(int i) {
                    ToastHelper.showToast(PunchStatisticsActivity.this, "发送失败");
                }

                @Override
                public void onException(Throwable throwable) {
                    // An exception is printed and shown as a failure toast.
                    throwable.printStackTrace();
                    ToastHelper.showToast(PunchStatisticsActivity.this, "发送失败");
                }
            });
        } else {
            GroupChatActivity.sendWithUserType(message);
            ToastHelper.showToast(this, "发送成功");
        }
        return true;
    }
}
