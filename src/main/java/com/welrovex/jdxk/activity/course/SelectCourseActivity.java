/*
 * Lets the user pick courses from one gift album on a grid, then either hand the selection back to
 * the caller or post it to a send endpoint. The caller supplies the album map, course array, album
 * id, group id, group type and send type as intent extras, which readIntentExtras reads before any
 * view or listener is set up. Grid taps toggle entries in selectedCourses. On every exit those
 * entries are copied into the current album's selection inside selectedAlbums, and the whole map
 * is returned as the activity result. With sendType 0, sendCourses builds a JSON body from all
 * selected albums and calls the group or live endpoint. On success it attaches the returned gifts
 * to albums and courses and finishes through the handler.
 */
package com.welrovex.jdxk.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GiftCourseAdapter;
import com.welrovex.jdxk.activity.SelectStudentActivity;
import com.welrovex.jdxk.activity.base.RefreshGridActivity;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostSendCourseData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCourseActivity extends RefreshGridActivity {

    /**
     * Courses of the current album in grid order; the item click listener indexes this array by
     * the clicked position, so it must hold the same items the adapter shows.
     */
    private GiftAlbum.GiftCourse[] courses;
    private ImageView icon;
    private LinearLayout refresh;
    private GiftCourseAdapter adapter;
    /**
     * Working selection for the current album, keyed by course id. It is shared with the adapter,
     * which reads it to mark cells, and it is written back into selectedAlbums on every exit path.
     */
    private HashMap<Long, GiftAlbum.GiftCourse> selectedCourses;
    /**
     * Selections across all albums, keyed by album id. It arrives from the caller as "select" and
     * goes back as "courses"; sendCourses serializes every entry, not only the current album.
     */
    private HashMap<Long, GiftAlbum> selectedAlbums;
    /**
     * Member ids returned by SelectStudentActivity. It stays null until a pick returns, or until
     * free send is chosen in group mode, which sets it to an empty array.
     */
    private long[] memberIds;
    /**
     * 0 means group mode: the member row is shown, "uids" is sent and the group endpoint is
     * called. Any other value uses the live endpoint.
     */
    private int groupType;
    private long albumId;
    private long groupId;
    private View emptyView;
    /**
     * -1 means no send mode is chosen, and the send button then does nothing. 0 posts the courses;
     * 1 returns the selection through onError without a request.
     */
    private int sendType = -1;
    /**
     * Gifts from the last successful send, keyed by target id, "_" and type; for example course 42
     * is looked up as "42_1" and album 7 as "7_2".
     */
    private HashMap<String,Gift> giftMap = new HashMap();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_course);
        pendingTag = "课程选择页";
        pendingState = 1;
        // Must run before the listeners and the adapter below, which read selectedAlbums, courses,
        // albumId and groupType.
        readIntentExtras();
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An empty working selection drops the album from the map. Otherwise the album's
                // earlier picks are cleared and refilled from selectedCourses, so deselections
                // made on this screen carry back to the caller.
                if (selectedCourses.size() <= 0) {
                    selectedAlbums.remove(albumId);
                } else {
                    if (selectedAlbums.get(albumId)!=null) {
                        selectedAlbums.get(albumId).removeAll();
                    }
                    for (GiftAlbum.GiftCourse course : selectedCourses.values()) {
                        selectedAlbums.get(albumId).addSelects(course);
                    }
                }
                intent.putExtra("courses", selectedAlbums);
                intent.putExtra("members", memberIds);
                intent.putExtra("sendType",sendType);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        layoutSelectMember = (LinearLayout) findViewById(R.id.layout_select_member);
        textFreeDesc = (TextView) findViewById(R.id.text_free_desc);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setVisibility(View.GONE);
        layoutSelectStudent = (RelativeLayout) findViewById(R.id.layout_select_student);
        imageSendFree = (ImageView) findViewById(R.id.image_send_free);
        imageSendOriginPrice = (ImageView) findViewById(R.id.image_send_origin_price);
        textSendFree = (TextView) findViewById(R.id.text_send_free);
        textSendOriginPrice = (TextView) findViewById(R.id.text_send_origin_price);
        textSelectCount = (TextView) findViewById(R.id.text_select_count);
        textSend = (TextView) findViewById(R.id.text_send);
        textSelectStudentCount = (TextView) findViewById(R.id.text_select_student_count);
        if (groupType==0) {
            layoutSelectMember.setVisibility(View.VISIBLE);
        } else {
            layoutSelectMember.setVisibility(View.GONE);
        }
        initRefreshView();
        footerProgress.setVisibility(View.VISIBLE);
        // The empty view starts with its refresh link and icon hidden. Tapping refresh only shows
        // the loading dialog through initHeader.
        emptyView = LayoutInflater.from(SelectCourseActivity.this).inflate(R.layout.empty_view,null);
        icon = (ImageView) emptyView.findViewById(R.id.icon);
        refresh = (LinearLayout) emptyView.findViewById(R.id.refresh);
        refresh.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initHeader();
            }
        });
        // One-pixel-high header row in the page background colour, added above the grid.
        ImageView blank = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
        blank.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        blank.setLayoutParams(layoutParams);
        gridView.addHeaderView(blank);
        // Seeds the working selection from the album's earlier picks, so that courses chosen on a
        // previous visit show as selected again.
        selectedCourses = new HashMap<>();
        if (selectedAlbums.get(albumId)!=null) {
            for (GiftAlbum.GiftCourse course : selectedAlbums.get(albumId).getSelectCourses()) {
                selectedCourses.put(course.id, course);
            }
        }
        adapter = new GiftCourseAdapter(this, courses, selectedCourses);
        gridView.setAdapter(adapter);
        hideFooter();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap toggles the course: an id already in the map is removed, and a missing id
                // is added. The bottom bar and the grid are then redrawn to match.
                GiftAlbum.GiftCourse course = courses[i];
                if (selectedCourses.get(course.id)==null) {
                    selectedCourses.put(course.id,course);
                }else {
                    selectedCourses.remove(course.id);
                }
                updateBottomBar();
                adapter.notifyDataSetChanged();
            }
        });
        bindClickListeners();
    }

    @Override
    protected boolean isRefreshEnabled() {
        // Pull-to-refresh is off because the course list comes only from the intent.
        return false;
    }

    /**
     * Does the same write-back as back navigation and also sets "finished" to true in the result.
     * It runs from handler message 202 after a successful send, and directly from the send button
     * when sendType is 1.
     */
    private void onError() {
        Intent intent = new Intent();
        if (selectedCourses.size() <= 0) {
            selectedAlbums.remove(albumId);
        } else {
            if (selectedAlbums.get(albumId)!=null) {
                selectedAlbums.get(albumId).removeAll();
            }
            for (GiftAlbum.GiftCourse course : selectedCourses.values()) {
                selectedAlbums.get(albumId).addSelects(course);
            }
        }
        intent.putExtra("courses", selectedAlbums);
        intent.putExtra("members", memberIds);
        intent.putExtra("sendType",sendType);
        intent.putExtra("finished",true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void bindClickListeners() {
        layoutSelectStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Member ids for this group come back under request code 201 in onActivityResult.
                Intent intent = new Intent(SelectCourseActivity.this, SelectStudentActivity.class);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, 201);
            }
        });
        imageSendFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing free send again does nothing. In group mode the send button is disabled
                // here even if memberIds already holds picks; a non-empty pick in onActivityResult
                // enables it again.
                if (sendType == 0) {
                    return;
                }
                sendType = 0;
                imageSendFree.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_select_icon));
                imageSendOriginPrice.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_disselect_bg));
                textFreeDesc.setVisibility(View.VISIBLE);
                if (groupType== 0) {
                    layoutSelectMember.setVisibility(View.VISIBLE);
                    if (memberIds == null) {
                        memberIds = new long[0];
                    }
                    textSend.setTextColor(getResources().getColor(R.color.text_black));
                    textSend.setClickable(false);
                }else {
                    layoutSelectMember.setVisibility(View.GONE);
                    textSend.setTextColor(getResources().getColor(R.color.black));
                    textSend.setClickable(true);
                }
            }
        });
        // Repeats the free-send image handler, so the image and the label act the same; a change
        // to one must be made to both.
        textSendFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendType == 0) {
                    return;
                }
                sendType = 0;
                imageSendFree.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_select_icon));
                imageSendOriginPrice.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_disselect_bg));
                textFreeDesc.setVisibility(View.VISIBLE);
                if (groupType== 0) {
                    layoutSelectMember.setVisibility(View.VISIBLE);
                    if (memberIds == null) {
                        memberIds = new long[0];
                    }
                    textSend.setTextColor(getResources().getColor(R.color.text_black));
                    textSend.setClickable(false);
                }else {
                    layoutSelectMember.setVisibility(View.GONE);
                    textSend.setTextColor(getResources().getColor(R.color.black));
                    textSend.setClickable(true);
                }
            }
        });
        imageSendOriginPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Original-price send needs no members, so the member row and free-send hint are
                // hidden and the send button is enabled at once. Unlike free send, choosing it
                // again is not short-circuited.
                sendType = 1;
                imageSendOriginPrice.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_select_icon));
                imageSendFree.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_disselect_bg));
                layoutSelectMember.setVisibility(View.GONE);
                textFreeDesc.setVisibility(View.GONE);
                textSend.setTextColor(getResources().getColor(R.color.black));
                textSend.setClickable(true);
            }
        });
        // Repeats the original-price image handler for the label.
        textSendOriginPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendType = 1;
                imageSendOriginPrice.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_select_icon));
                imageSendFree.setImageDrawable(ContextCompat.getDrawable(SelectCourseActivity.this,R.drawable.photo_disselect_bg));
                layoutSelectMember.setVisibility(View.GONE);
                textFreeDesc.setVisibility(View.GONE);
                textSend.setTextColor(getResources().getColor(R.color.black));
                textSend.setClickable(true);
            }
        });
        textSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any sendType other than 0 or 1, such as the default -1, leaves the tap without
                // effect.
                if (sendType == 0) {
                    sendCourses();
                }else if (sendType == 1) {
                    onError();
                }
            }
        });
    }
    private RelativeLayout layoutSelectStudent;
    private TextView textSend, textSelectStudentCount, titleRight;
    private LinearLayout layoutBottom, layoutSelectMember;
    private TextView textSelectCount;

    private ImageView imageSendFree;
    private ImageView imageSendOriginPrice;
    private TextView textSendFree;
    private TextView textSendOriginPrice;
    private TextView textFreeDesc;
    /**
     * The count shown is the number of albums with selections, not the number of courses. A free
     * send stays disabled in group mode until a member has been picked.
     */
    private void updateBottomBar() {
        if (selectedAlbums.size() > 0) {
            layoutBottom.setVisibility(View.VISIBLE);
            textSelectCount.setText(selectedAlbums.size()+"");
            if (sendType == 0&&groupType == 0&&(memberIds==null || memberIds.length <= 0)) {
                textSend.setTextColor(getResources().getColor(R.color.btn_gray));
                textSend.setClickable(false);
            }else {
                textSend.setTextColor(getResources().getColor(R.color.black));
                textSend.setClickable(true);
            }
        } else {
            layoutBottom.setVisibility(View.GONE);
            textSend.setTextColor(getResources().getColor(R.color.btn_gray));
            textSend.setClickable(false);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Precondition: the caller must pass "select". The map is dereferenced without a null
        // check in onCreate and on every exit path.
        selectedAlbums = (HashMap<Long, GiftAlbum>) intent.getSerializableExtra("select");
        // Courses arrive as an Object array. Each GiftCourse element is copied to the same index;
        // any other element leaves a null slot there. A missing or empty extra gives an empty
        // array.
        Object[] is = (Object[])intent.getSerializableExtra("courses");
        if (is!=null&&is.length>0) {
            courses = new GiftAlbum.GiftCourse[is.length];
            for (int i=0;i<is.length;i++) {
                if (is[i] instanceof GiftAlbum.GiftCourse)
                    courses[i] = (GiftAlbum.GiftCourse) is[i];
            }
        }else {
            courses = new GiftAlbum.GiftCourse[0];
        }
        groupType = intent.getIntExtra("groupType",0);
        // -1 is the value when albumId or groupId is absent.
        albumId = intent.getLongExtra("albumId",-1);
        groupId = intent.getLongExtra("groupId",-1);
        sendType = intent.getIntExtra("sendType",-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201:
                // Only a non-null array replaces memberIds, so a cancelled pick keeps the previous
                // members. A pick of 3 ids shows the count 3 and enables send; an empty pick shows
                // the not-selected label and leaves the send button as it was.
                if (resultCode == RESULT_OK && data != null) {
                    long[] list = data.getLongArrayExtra("select");
                    if (list!=null) {
                        memberIds = list;
                        if (memberIds.length>0) {
                            textSelectCount.setVisibility(View.VISIBLE);
                            textSelectCount.setText(selectedAlbums.size()+"");
                            textSelectStudentCount.setText("已选:" + memberIds.length + "人");
                            textSend.setTextColor(getResources().getColor(R.color.black));
                            textSend.setClickable(true);
                        }else {
                            textSelectCount.setVisibility(View.VISIBLE);
                            textSelectStudentCount.setText("未选择");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
    }

    @Override
    public void retryLoadMore() {
        super.retryLoadMore();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // After the base class has handled the message, 202 finishes with the result and 203 shows
        // msg.obj as a toast.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case MSG_SHOW_ERROR:
                showToast((String)msg.obj,false);
                break;
            case 202:
                onError();
                break;
            case 203:
                ToastHelper.showToast(this,(String)msg.obj);
        }
    }

    public void initHeader() {
        // Only shows the loading dialog; nothing in this activity dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }
    
    private void sendCourses() {
            // Copies the working selection into the current album's entry before serializing, so
            // the request carries the picks made on this screen.
            if (selectedAlbums.get(albumId)!=null) {
               selectedAlbums.get(albumId).removeAll();
            }
            for (GiftAlbum.GiftCourse course : selectedCourses.values()) {
                selectedAlbums.get(albumId).addSelects(course);
            }
        PostSendCourseData requestData = new PostSendCourseData();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array1 = new JSONArray();
            for (HashMap.Entry<Long,GiftAlbum> entry:selectedAlbums.entrySet()) {
                Long key = entry.getKey();
                GiftAlbum value = entry.getValue();
                ArrayList<GiftAlbum.GiftCourse> courses = value.getSelectCourses();
                    JSONObject album = new JSONObject();
                    // Albums of type 1 or 2 are sent as albumId alone. Other albums are skipped
                    // when nothing is picked. They carry courseIds only when a subset is picked: 3
                    // of 10 courses gives albumId with three courseIds, while 10 of 10 gives
                    // albumId alone.
                    if (value.type==1||value.type==2) {
                        album.put("albumId", key);
                        array1.put(album);
                        continue;
                    }
                    if (courses==null|| courses.size()<=0) {
                        continue;
                    }
                    album.put("albumId", key);
                    if (courses.size()<value.courses.length) {
                        JSONArray array = new JSONArray();
                        try {
                            for (GiftAlbum.GiftCourse course:courses) {
                                array.put(course.id);
                            }
                            album.put("courseIds", array);
                        }catch (Exception e){}
                    }
                    array1.put(album);
            }
            jsonObject.put("albums", array1);
            jsonObject.put("groupId", groupId);
            // "uids" is sent only in group mode. It reads memberIds, which choosing free send in
            // group mode sets to an empty array when null.
            if (groupType == 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < memberIds.length; i++) {
                    array.put(memberIds[i]);
                }
                jsonObject.put("uids", array);
            }
        }catch (Exception e) {
            // If the body cannot be built, message 203 shows the failure text and the method
            // returns before any request is made.
            Message message1 = handler.obtainMessage();
            message1.obj = "赠送课程失败";
            message1.what = 203;
            handler.sendMessage(message1);
            return;
        }
        // The body is sent only when it was built without an exception.
        requestData.jsonObject = jsonObject;
        BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData> responseListener = new BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData>() {

            @Override
            public void onResponse(BaseRequestData request, int error, String message, BaseResponse<PostSendCourseData.SendCourseData> response) {
                // On success the returned gifts are keyed by target and type, then attached. Type
                // 1 or 2 albums and fully picked albums get their "<albumId>_2" gift; in partly
                // picked albums each picked course gets its "<courseId>_1" gift. A missing key
                // passes null to setGift.
                if (error==BaseResponse.RESPONSE_CODE_OK) {
                    for (Gift gifted:response.data.list) {
                        giftMap.put(gifted.target+"_"+gifted.type,gifted);
                    }
                    Set<Map.Entry<Long,GiftAlbum>> set = selectedAlbums.entrySet();
                    for (Iterator iterator = set.iterator();iterator.hasNext();) {
                        Map.Entry<Long,GiftAlbum> entry = (Map.Entry<Long,GiftAlbum>) iterator.next();
                        GiftAlbum album = entry.getValue();
                        ArrayList<GiftAlbum.GiftCourse> courses = album.getSelectCourses();
                        if (album.type==2||album.type==1) {
                            album.setGift(giftMap.get(album.id+"_2"));
                        }else {
                            if (courses == null&&courses.size()<=0) {
                                continue;
                            }
                            if (courses.size()<album.courses.length) {
                                for (int i=0;i<courses.size();i++) {
                                    GiftAlbum.GiftCourse course = courses.get(i);
                                    course.setGift(giftMap.get(course.id+"_1"));
                                }
                            }else {
                                album.setGift(giftMap.get(album.id+"_2"));
                            }
                        }
                    }
                    // The result is delivered through the handler, so onError and finish run in
                    // dispatchMessage.
                    handler.sendEmptyMessage(202);
                }else {
                    // The server's message becomes the toast text; a null or empty message falls
                    // back to a fixed failure text.
                    String errorMsg = message;
                    Message message1 = handler.obtainMessage();
                    if(errorMsg==null||errorMsg.length()<=0)
                        errorMsg = "赠送课程失败";
                    message1.obj = errorMsg;
                    message1.what = 203;
                    handler.sendMessage(message1);
                }
            }
        };
        // The same body and listener go to the group endpoint in group mode and to the live
        // endpoint otherwise.
        if (groupType == 0) {
            ApiService.getInstance().sendGroupPresent(requestData,responseListener);
        }else {
            ApiService.getInstance().sendLivePresent(requestData,responseListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Same write-back as the back arrow in the title bar; unlike onError, it does not set the
        // "finished" flag.
        Intent intent = new Intent();
        if (selectedCourses.size() <= 0) {
            selectedAlbums.remove(albumId);
        } else {
            if (selectedAlbums.get(albumId)!=null) {
                selectedAlbums.get(albumId).removeAll();
            }
            for (GiftAlbum.GiftCourse course : selectedCourses.values()) {
                selectedAlbums.get(albumId).addSelects(course);
            }
        }
        intent.putExtra("courses", selectedAlbums);
        intent.putExtra("members", memberIds);
        intent.putExtra("sendType",sendType);
        setResult(RESULT_OK, intent);
        finish();
    }
}
