/*
 * Lets a user pick course albums, or single courses inside them, to send to a group, either free
 * through a server call or at original price by handing the selection back to the calling screen.
 * onCreate finds the views, binds the click handlers and then loads the group's albums. Clicks add
 * to or remove from the shared selectedAlbums map, and refreshBottomBar turns that map, sendType
 * and selectedMemberIds into the bottom bar's state. A free send builds a JSON body, posts it,
 * attaches the returned gifts to the selected items and finishes through onPopupDismissed.
 */
package com.welrovex.jdxk.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.GiftAlbumSelectAdapter;
import com.welrovex.jdxk.activity.SelectStudentActivity;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupGiftListData;
import com.welrovex.jdxk.net.data.GetMessageListData;
import com.welrovex.jdxk.net.data.PostSendCourseData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAlbumActivity extends RefreshListPage implements MessageCallback, LoadListener {

    private LinearLayout selectMemberLayout;
    private RelativeLayout selectStudentLayout;
    private TextView selectCountText;//所选数量
    private TextView selectStudentCountText;//学生所选个数
    private TextView rightTitleText;

    private ImageView freeImage;//免费赠送
    private ImageView originPriceImage;//原价赠送
    private LinearLayout bottomLayout;
    private TextView freeDescText;//提示语句
    private TextView sendText;//发送按钮
    /**
     * Filled only by loadAlbums, which replaces the whole list on each successful load. The
     * adapter reads this same list object.
     */
    private ArrayList<GiftAlbum> albums;//课程列表
    private GiftAlbumSelectAdapter adapter;
    /**
     * Keyed by album id. The adapter receives this same map, so changes made here show on the next
     * notifyDataSetChanged.
     */
    private HashMap<Long, GiftAlbum> selectedAlbums;//所选中的课程
    private BaseRequest<BaseResponseData> albumRequest;
    private LinearLayout loadingLayout;
    private ImageView emptyIcon;
    private LinearLayout refreshLayout5;
    /**
     * Paging cursor used by refresh; orderId is reset to 0 so the reload starts from the first
     * page.
     */
    private GetMessageListData albumRequestData;
    private long[] selectedMemberIds;
    /**
     * Carries the free-send results, codes 1002 and 1003, which handleMessage reacts to.
     */
    private Handler handler2 = new WeakHandlers.WeakHandler(this);
    private BaseJsonRequest sendCourseRequest;
    /**
     * -1 means no mode picked yet and makes the send button do nothing; the free button sets 0 and
     * the original-price button sets 1.
     */
    private int sendType = -1;//赠送类型
    private long groupId;
    /**
     * 0 shows member selection and adds "uids" to the free-send body; 1 sends through the
     * live-present call.
     */
    private int groupType = 0;//群组类型
    /**
     * Gifts returned by a free send, keyed as target plus "_" plus type; for example course 42 of
     * type 1 is stored under "42_1".
     */
    private HashMap<String, Gift> giftMap = new HashMap<>();//礼物

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1002:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                onPopupDismissed();
                break;
            case 1003:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "课单选择页";
        pendingState = 1;
        setContentView(R.layout.activity_select_album);
        // The order matters: bindListeners uses views that initViews6 looks up, and loadAlbums
        // needs the groupId that initViews6 reads from the intent.
        initViews6();
        bindListeners();
        loadAlbums();
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so the bar is recomputed here after the course or
        // student picker returns, and this replaces the button state those handlers set.
        super.onResume();
        refreshBottomBar();
    }

    private void onPopupDismissed() {
        // Returns the album map, the member ids and the send mode to the caller with RESULT_OK.
        // This is used for original-price sends and after a successful free send.
        Intent data = new Intent();
        data.putExtra("courses", selectedAlbums);
        data.putExtra("members", selectedMemberIds);
        data.putExtra("sendType", sendType);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initViews6() {
        // A missing extra keeps the field's current value, which is 0 on first creation.
        groupId = getIntent().getLongExtra("groupId", groupId);
        groupType = getIntent().getIntExtra("groupType", 0);

        ((TextView) findViewById(R.id.title_text)).setText("发送课程");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        selectMemberLayout = (LinearLayout) findViewById(R.id.layout_select_member);
        freeDescText = (TextView) findViewById(R.id.text_free_desc);
        rightTitleText = (TextView) findViewById(R.id.title_right);
        selectStudentLayout = (RelativeLayout) findViewById(R.id.layout_select_student);
        freeImage = (ImageView) findViewById(R.id.image_send_free);
        originPriceImage = (ImageView) findViewById(R.id.image_send_origin_price);
        selectCountText = (TextView) findViewById(R.id.text_select_count);
        selectStudentCountText = (TextView) findViewById(R.id.text_select_student_count);
        sendText = (TextView) findViewById(R.id.text_send);

        View space;
        AbsListView.LayoutParams layoutParam;
        if (groupType == 0) {
            selectMemberLayout.setVisibility(View.VISIBLE);
        } else {
            selectMemberLayout.setVisibility(View.GONE);
        }
        // The base page's list setup runs before listView is used below; the spacer footer adds
        // bottom padding equal to index_list_padding.
        initViews();
        addFooter();
        space = new View(this);
        layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.index_list_padding));
        space.setLayoutParams(layoutParam);
        listView.addFooterView(space);

        refreshLayout5 = (LinearLayout) findViewById(R.id.refresh);
        refreshLayout5.setVisibility(View.INVISIBLE);
        // Reloads from the first page. albumRequestData is assigned later in this method, but a
        // click can only arrive after the method returns.
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumRequestData.orderId = 0;
                loadingLayout.setVisibility(View.VISIBLE);
                if (albumRequest != null) {
                    albumRequest.doGetMore(albumRequestData);
                } else {
                    loadAlbums();
                }
            }
        });
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);

        albums = new ArrayList<>();
        selectedAlbums = new HashMap<>();
        adapter = new GiftAlbumSelectAdapter(this, albums, selectedAlbums, this);

        albumRequestData = new GetMessageListData();
        albumRequestData.pageSize = 10;
        albumRequestData.orderId = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is used as an index into albums. A footer row, such as the spacer,
                // reports id -1 through the list's header/footer wrapper and is ignored here.
                if (id < 0 || id >= albums.size())
                    return;
                GiftAlbum album = albums.get((int) id);
                // Type 0 albums open the course picker (request 100). The album is put into the
                // map first so the picker receives it as already selected. Other types toggle the
                // whole album directly.
                if (album.type == 0) {
                    Intent intent = new Intent(SelectAlbumActivity.this, SelectCourseActivity.class);
                    if (selectedAlbums.get(album.id) == null) {
                        selectedAlbums.put(album.id, album);
                    }
                    intent.putExtra("groupType", groupType);
                    intent.putExtra("select", selectedAlbums);
                    intent.putExtra("courses", album.courses);
                    intent.putExtra("albumId", album.id);
                    intent.putExtra("sendType", sendType);
                    intent.putExtra("groupId", groupId);
                    startActivityForResult(intent, 100);
                } else {
                    if (selectedAlbums.get(album.id) == null) {
                        // 整课单选中时默认选中其全部课程
                        if (album.courses != null) {
                            // For an album with 3 courses, the first tap marks all 3 as selected,
                            // so submitCourses later sends only its albumId.
                            for (int i = 0; i < album.courses.length; i++) {
                                album.addSelects(album.courses[i]);
                            }
                        }
                        selectedAlbums.put(album.id, album);
                    } else {
                        selectedAlbums.remove(album.id);
                    }
                    adapter.notifyDataSetChanged();
                    refreshBottomBar();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sendCourseRequest != null) {
            sendCourseRequest.destory();
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Both counters are reset with the cursor so the reload is treated as a fresh first page.
        loadedCount = totalCount = 0;
        albumRequestData.orderId = 0;
        if (albumRequest != null) {
            albumRequest.doGetMore(albumRequestData);
        } else {
            loadAlbums();
        }
    }

    private void bindListeners() {
        selectStudentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen ids come back as the "select" long array in onActivityResult under
                // request 101.
                Intent intent = new Intent(SelectAlbumActivity.this, SelectStudentActivity.class);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, 101);
            }
        });
        freeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a change into free mode resets the UI. With groupType 0 the member list is
                // emptied and send is disabled until at least one student is picked again.
                if (sendType != 0) {
                    sendType = 0;
                    freeImage.setImageDrawable(ContextCompat.getDrawable(SelectAlbumActivity.this, R.drawable.photo_select_icon));
                    originPriceImage.setImageDrawable(ContextCompat.getDrawable(SelectAlbumActivity.this, R.drawable.photo_disselect_bg));
                    freeDescText.setVisibility(View.VISIBLE);
                    if (groupType == 0) {
                        selectMemberLayout.setVisibility(View.VISIBLE);
                        selectedMemberIds = new long[]{};
                        sendText.setTextColor(getResources().getColor(R.color.text_black));
                        sendText.setClickable(false);
                    } else {
                        selectMemberLayout.setVisibility(View.GONE);
                        sendText.setTextColor(getResources().getColor(R.color.black));
                        sendText.setClickable(true);
                    }
                }
            }
        });
        originPriceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Original-price mode needs no members, so send is enabled at once and the member
                // and free-hint views are hidden.
                sendType = 1;
                originPriceImage.setImageDrawable(ContextCompat.getDrawable(SelectAlbumActivity.this, R.drawable.photo_select_icon));
                freeImage.setImageDrawable(ContextCompat.getDrawable(SelectAlbumActivity.this, R.drawable.photo_disselect_bg));
                selectMemberLayout.setVisibility(View.GONE);
                freeDescText.setVisibility(View.GONE);
                sendText.setTextColor(getResources().getColor(R.color.black));
                sendText.setClickable(true);
            }
        });

        //发送课单
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free mode goes through the server first, while original-price mode returns the
                // selection directly. With sendType still -1, the tap does nothing.
                if (sendType == 0) {
                    submitCourses();
                } else if (sendType == 1) {
                    onPopupDismissed();
                }
            }
        });
    }

    private void refreshBottomBar() {
        if (selectedAlbums.size() > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
            // Shows the number of selected albums, not courses; two albums with five courses each
            // show "2".
            selectCountText.setText("" + selectedAlbums.size());
            // Send is enabled only when something is selected and the mode is not free, or the
            // mode is free with groupType 0 and at least one member chosen, or free with another
            // groupType. In free mode with groupType 0 and no members, it stays disabled here.
            if (sendType == 0 && groupType == 0 && (selectedMemberIds == null || selectedMemberIds.length <= 0)) {
                sendText.setTextColor(getResources().getColor(R.color.btn_gray));
                sendText.setClickable(false);
            } else {
                sendText.setTextColor(getResources().getColor(R.color.black));
                sendText.setClickable(true);
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
            sendText.setTextColor(getResources().getColor(R.color.btn_gray));
            sendText.setClickable(false);
        }
    }

    @Override
    public void onLoad() {
        refreshBottomBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                // "finished" means the course picker completed the send itself, so its result
                // intent is passed straight through to this screen's caller.
                boolean finished = data.getBooleanExtra("finished", false);
                if (finished) {
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    HashMap<Long, GiftAlbum> map = (HashMap<Long, GiftAlbum>) data.getSerializableExtra("courses");
                    long[] stuIds = data.getLongArrayExtra("members");
                    // putAll replaces entries with the same album id, so the picker's version of
                    // an album overrides the one stored before the picker opened.
                    selectedAlbums.putAll(map);
                    adapter.notifyDataSetChanged();

                    if (stuIds != null) {
                        selectedMemberIds = stuIds;
                        // An empty member array shows "未选择" and leaves the send button as it was;
                        // onResume then recomputes it.
                        if (selectedMemberIds.length > 0) {
                            selectCountText.setVisibility(View.VISIBLE);
                            selectCountText.setText("" + selectedAlbums.size());
                            selectStudentCountText.setText("已选:" + selectedMemberIds.length + "人");
                            sendText.setTextColor(getResources().getColor(R.color.black));
                            sendText.setClickable(true);
                        } else {
                            selectCountText.setVisibility(View.VISIBLE);
                            selectStudentCountText.setText("未选择");
                        }
                    }
                }
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                // The student picker returns its ids under "select", while the course picker uses
                // "members".
                long[] stuIds = data.getLongArrayExtra("select");
                if (stuIds != null) {
                    selectedMemberIds = stuIds;
                    if (selectedMemberIds.length > 0) {
                        selectCountText.setVisibility(View.VISIBLE);
                        selectCountText.setText("" + selectedAlbums.size());
                        selectStudentCountText.setText("已选:" + selectedMemberIds.length + "人");
                        sendText.setTextColor(getResources().getColor(R.color.black));
                        sendText.setClickable(true);
                    } else {
                        selectCountText.setVisibility(View.VISIBLE);
                        selectStudentCountText.setText("未选择");
                    }
                }
            }
        }
    }

    //加载所有课单
    private synchronized void loadAlbums() {
        // Cancels any earlier album request so a stale response cannot overwrite the list. All
        // albums for groupId come back in one response.
        if (albumRequest != null) {
            albumRequest.cancelRequest();
        }
        GetGroupGiftListData data = new GetGroupGiftListData();
        data.groupId = groupId;
        albumRequest = ApiService.getInstance().getGroupGifts(data, new BaseRequest.BaseResponseListener<GetGroupGiftListData.GroupGiftData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int result, String msg, BaseResponse<GetGroupGiftListData.GroupGiftData> response) {
                if (result == BaseResponse.RESPONSE_CODE_OK) {
                    if (response.data != null && response.data.list != null) {
                        // The list is cleared and refilled in place rather than reassigned,
                        // because the adapter holds the same object.
                        ArrayList<GiftAlbum> currentAlbums = new ArrayList<>(Arrays.asList(response.data.list));
                        albums.clear();
                        albums.addAll(currentAlbums);
                        Message loadMsg = handler.obtainMessage();
                        loadMsg.what = 105;
                        handler.sendMessage(loadMsg);
                    } else {
                        // 105 is posted whether or not data came back, so the base page always
                        // gets a completion signal. A failure posts 102 with the server message,
                        // which dispatchMessage toasts.
                        handler.sendEmptyMessage(105);
                    }

                } else {
                    handler.sendMessage(handler.obtainMessage(102, msg));
                }
            }
        });
        addRequest(albumRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Retries the existing album request when there is one, otherwise starts a new load.
        if (albumRequest != null) {
            albumRequest.retry();
        } else {
            loadAlbums();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        emptyIcon.setVisibility(View.INVISIBLE);
        // Rebinds the adapter to the current list and hides the empty icon and refresh button.
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        refreshLayout5.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        refreshLayout5.setVisibility(View.GONE);
        // The empty icon appears only when loading ended with no albums.
        if (albums == null || albums.size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Both indicators are cleared before every message is handled, so the visibility set by
        // the rest of the handling is what stays.
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);

        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102: {
                showToast((String) msg.obj, false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        // The tap-to-refresh view is shown only when a load failed with nothing on screen; if
        // albums are already listed, the failure leaves them visible without it.
        if (albums != null && albums.size() > 0) {
            refreshLayout5.setVisibility(View.GONE);
        } else {
            refreshLayout5.setVisibility(View.VISIBLE);
        }
    }

    public void onFinish() {
        // Shown at the start of a free send and dismissed by handleMessage on 1002 or 1003.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }

    private void submitCourses() {
        onFinish();
        PostSendCourseData dataHolder = new PostSendCourseData();
        JSONObject object = new JSONObject();
        try {
            JSONArray arrays = new JSONArray();
            JSONArray arrays2;
            JSONObject object2;
            long albumId;
            GiftAlbum album;
            // Builds {"albums":[{"albumId":…, "courseIds":[…]}], "groupId":…, "uids":[…]}. For
            // example, album 7 with courses 11 to 15 and only 11 and 12 selected gives
            // {"albumId":7,"courseIds":[11,12]}; with all five selected it gives {"albumId":7}.
            for (Map.Entry<Long, GiftAlbum> entry : selectedAlbums.entrySet()) {
                arrays2 = new JSONArray();
                albumId = entry.getKey();
                album = entry.getValue();
                object2 = new JSONObject();
                ArrayList<GiftAlbum.GiftCourse> courses = album.getSelectCourses();
                // Type 1 and 2 albums are always sent whole by id. Type 0 albums with no selected
                // courses are skipped by the continue below and never reach the array.
                if (album.type == 1 || album.type == 2) {//单独课程类型整课单处理
                    object2.put("albumId", albumId);
                } else {
                    object2.put("albumId", albumId);
                    if (courses != null && courses.size() > 0) {
                        if (courses.size() < album.courses.length) {//添加的是单独课
                            try {
                                for (GiftAlbum.GiftCourse courseInfo : courses) {
                                    arrays2.put(courseInfo.id);
                                }
                                object2.put("courseIds", arrays2);//传入courseIds
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        continue;
                    }
                }
                arrays.put(object2);
            }
            object.put("albums", arrays);
            object.put("groupId", groupId);
            // Members are sent only for groupType 0, the only type where member selection is
            // shown.
            if (groupType == 0) {//添加所选成员
                JSONArray uidsArray = new JSONArray();
                for (int i = 0; i < selectedMemberIds.length; i++) {
                    uidsArray.put(selectedMemberIds[i]);
                }
                object.put("uids", uidsArray);
            }
        } catch (Exception e) {
        }
        dataHolder.jsonObject = object;
        // A previous send request is released before the new one is created, so only one is kept
        // in sendCourseRequest.
        if (sendCourseRequest != null) {
            sendCourseRequest.destory();
        }
        BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData> listener = new BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int result, String msg, BaseResponse<PostSendCourseData.SendCourseData> response) {
                if (result == BaseResponse.RESPONSE_CODE_OK) {
                    // Gifts are indexed by target id and type so the loop below can match them:
                    // type 2 targets albums and type 1 targets single courses.
                    for (Gift gift : response.data.list) {
                        giftMap.put(gift.target + "_" + gift.type, gift);
                    }

                    GiftAlbum album;
                    for (Iterator<Map.Entry<Long, GiftAlbum>> iterator = selectedAlbums.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<Long, GiftAlbum> entry = iterator.next();
                        album = entry.getValue();
                        ArrayList<GiftAlbum.GiftCourse> courses = album.getSelectCourses();
                        // Gifts are matched with the same rule used to build the request: whole
                        // albums look up "id_2", partly selected type 0 albums give each selected
                        // course its "id_1" gift, and fully selected ones get the album gift.
                        if (album.type == 1 || album.type == 2) {//单独课程类型整课单处理
                            album.setGift(giftMap.get(album.id + "_2"));
                        } else if (courses != null && courses.size() > 0) {
                            if (courses.size() < album.courses.length) {//添加的是单独课
                                for (int i = 0; i < courses.size(); i++) {
                                    GiftAlbum.GiftCourse courseInfo = courses.get(i);
                                    courseInfo.setGift(giftMap.get(courseInfo.id + "_1"));
                                }
                            } else {
                                album.setGift(giftMap.get(album.id + "_2"));
                            }
                        }
                    }
                    // Success closes the dialog and returns the selection, now carrying gifts,
                    // through onPopupDismissed.
                    handler2.sendEmptyMessage(1002);
                } else {
                    Message loadMsg = handler2.obtainMessage();
                    // Uses the server message when it is non-empty, otherwise the fixed failure
                    // text.
                    loadMsg.obj = msg != null && msg.length() > 0 ? msg : "赠送课程失败";
                    loadMsg.what = 1003;
                    handler2.sendMessage(loadMsg);
                }
            }
        };
        // The same body and listener are posted to a different endpoint depending on groupType.
        // For any other groupType no request is sent.
        if (groupType == 0) {
            sendCourseRequest = ApiService.getInstance().sendGroupPresent(dataHolder, listener);
        } else if (groupType == 1) {
            sendCourseRequest = ApiService.getInstance().sendLivePresent(dataHolder, listener);
        }
    }
}
