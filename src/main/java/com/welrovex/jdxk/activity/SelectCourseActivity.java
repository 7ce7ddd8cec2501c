/*
 * Edits which courses of one album are selected, on top of a selection map passed in by the
 * caller, and can send the result or return it. readIntent unpacks the map, the album's courses,
 * its id, the group id and sendType. onCreate then seeds selectedCourses from the album's current
 * picks and gives them to the adapter. returnResult, onBackPressed and submitSelection each copy
 * selectedCourses back into the album's entry in selectedAlbums. Only returnResult marks the
 * result as finished.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GiftCourseAdapter;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.PostSendCourseData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCourseActivity extends BaseCourseActivity {
    Handler handler = new SelectCourseHandler(this);
    long groupId;
    long albumId;
    /**
     * Comes from the caller's "select" extra; the entry under albumId is the album being edited
     * here.
     */
    HashMap<Long, GiftAlbum> selectedAlbums;
    /**
     * Course id to course, holding the picks for the album being edited; it is seeded in onCreate
     * and written back to the album on return.
     */
    HashMap<Long, GiftAlbum.GiftCourse> selectedCourses;
//    当前课单的courses
    GiftAlbum.GiftCourse[] courses;
    long[] selectedMembers;
    private LinearLayout bottomLayout;
    private TextView rightTitle;
    LinearLayout memberLayout;
    ImageView freeSendIcon;
    ImageView originPriceIcon;
    TextView sendButton;
    GiftCourseAdapter courseAdapter;
    private TextView studentCountText;
    private TextView selectCountText;
    private LinearLayout refreshLayout;
    private ImageView emptyIcon;
    private RelativeLayout studentLayout;
    private TextView originPriceText;
    private TextView freeSendText;
    int sendType = -1;
    HashMap<String, Gift> gifts = new HashMap<>();
    private View emptyView;

    /**
     * An empty selection removes the album from the map altogether. Otherwise the album's previous
     * picks are cleared and replaced one by one. Example: with 3 courses picked, the album ends up
     * with exactly those 3. "finished"=true lets a caller such as SelectAlbumActivity pass the
     * result straight up instead of merging it.
     */
    final void returnResult(){
        Intent intent = new Intent();
//        未选择任何的course就清空该album
        if (selectedCourses.size() <= 0){
            selectedAlbums.remove(albumId);;
        }else {
            if (selectedAlbums.get(albumId) != null){
                selectedAlbums.get(albumId).removeAll();
            }
//          添加选中的课程
            for (GiftAlbum.GiftCourse course : selectedCourses.values()){
                selectedAlbums.get(albumId).addSelects(course);
            }
        }
        intent.putExtra("courses", selectedAlbums);
        intent.putExtra("members", selectedMembers);
        intent.putExtra("sendType", sendType);
        intent.putExtra("finished",true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void bindClicks(){
    studentLayout.setOnClickListener(new SelectCourseStudentClickListener(this));
    freeSendIcon.setOnClickListener(new SelectCourseFreeClickListener(this));
    freeSendText.setOnClickListener(new SelectCourseFreeTextClickListener(this));
    originPriceIcon.setOnClickListener(new SelectCourseOriginPriceClickListener(this));
    originPriceText.setOnClickListener(new SelectCourseOriginPriceTextClickListener(this));
    sendButton.setOnClickListener(new SelectCourseSendClickListener(this));
    }

    /**
     * Same rule as the album screen: the bar is shown only while some album is selected, and Send
     * is disabled when sendType is 0 and no members are chosen.
     */
    final void refreshBottomBar(){
        if (selectedAlbums.size() > 0){
            bottomLayout.setVisibility(View.VISIBLE);
            selectCountText.setText(selectedAlbums.size()+"");
            if (sendType==0 && (selectedMembers == null || selectedMembers.length <= 0)){
                sendButton.setTextColor(getResources().getColor(R.color.btn_gray));
                sendButton.setClickable(false);
            }else {
                sendButton.setTextColor(getResources().getColor(R.color.black));
                sendButton.setClickable(true);
            }
        }else {
            bottomLayout.setVisibility(View.GONE);
            sendButton.setTextColor(getResources().getColor(R.color.btn_gray));
            sendButton.setClickable(false);
        }
    }

    private void readIntent(){
        Intent intent = getIntent();
        selectedAlbums = (HashMap<Long, GiftAlbum>) intent.getSerializableExtra("select");
        // The course array comes back from the Intent as Object[], so each element is copied
        // across only if it is a GiftCourse; any other element leaves a null slot at that index.
        Object[] objects = (Object[]) intent.getSerializableExtra("courses");
        if (objects != null && objects.length > 0){
            courses = new GiftAlbum.GiftCourse[objects.length];
            for (int i = 0; i < objects.length; i++){
                if (objects[i] instanceof GiftAlbum.GiftCourse){
                    courses[i] = (GiftAlbum.GiftCourse) objects[i];
                }
            }
        }else {
            // A missing or empty extra gives a zero-length array, so the adapter always receives a
            // non-null array.
            courses = new GiftAlbum.GiftCourse[0];
        }
        // albumId, groupId and sendType fall back to -1 when the caller leaves them out.
        albumId = intent.getLongExtra("albumId", -1);
        groupId = intent.getLongExtra("groupId", -1);
        sendType = intent.getIntExtra("sendType", -1);
    }

    /**
     * First copies the current picks into the album's entry, without the empty-selection removal
     * returnResult does. It then builds the same payload as SelectAlbumActivity.submitSelection
     * and hands the reply to SelectCourseSendCallback.
     */
    final void submitSelection(){
            if (selectedAlbums.get(albumId) != null){
                selectedAlbums.get(albumId).removeAll();
            }
//          添加选中的课程
            for (GiftAlbum.GiftCourse course : selectedCourses.values()){
                selectedAlbums.get(albumId).addSelects(course);
            }
//        提交发送消息
        PostSendCourseData courseData = new PostSendCourseData();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray albumArray = new JSONArray();
            for (Map.Entry<Long, GiftAlbum> entry : selectedAlbums.entrySet()){
                long id = entry.getKey();
                GiftAlbum album = entry.getValue();
                ArrayList<GiftAlbum.GiftCourse> selectGifts = album.getSelectCourses();
                JSONObject albumObject = new JSONObject();
                // Type 1 and 2 albums go by id only. Other albums are sent only with selected
                // courses, and get courseIds only when fewer than all of their courses are picked.
                if (album.type == 2 || album.type == 1){
                    albumObject.put("albumId", id);
                    albumArray.put(albumObject);
                }else if (selectGifts != null && selectGifts.size() > 0){
                    albumObject.put("albumId", id);
                    if (selectGifts.size() >= album.courses.length){
//                    全选，不提交课程id
                    }else {
//                    单个选择，需要提交课程id
                        try {
                            JSONArray courseArray = new JSONArray();
                            for (GiftAlbum.GiftCourse course : selectGifts){
                                courseArray .put(course.id);
                            }
                            albumObject.put("courseIds", courseArray);
                        }catch (Exception e){}
                    }
                    albumArray.put(albumObject);
                }
            }
            jsonObject.put("albums", albumArray);
            jsonObject.put("groupId", groupId);
            JSONArray jsonArray = new JSONArray();
            // If selectedMembers is null, the exception is swallowed by the surrounding catch and
            // the request goes out without "uids".
            for (int i = 0; i < selectedMembers.length; i++){
                jsonArray.put(selectedMembers[i]);
            }
            jsonObject.put("uids", jsonArray);
        }catch (Exception e){

        }
        courseData.jsonObject = jsonObject;
        RequestManager.getInstance().sendRequest(courseData, new SelectCourseSendCallback(this));
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            // Code 102 carries a tip String in msg.obj and shows it as a non-success tip.
            case 102:
                showTip((String) msg.obj, false);
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    public void setupRefreshMode() {
        super.setupRefreshMode();
    }

    public void showLoadingDialog() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only member picking (code 101) is handled. Non-empty members turn the send button on,
        // and an empty array just shows the not-chosen label.
        if (requestCode == 101 && resultCode == RESULT_OK){

            if (data != null){
//                选择成员

                long[] selects = data.getLongArrayExtra("select");
                if (selects != null){
                    selectedMembers = selects;
                    if (selectedMembers.length > 0){
                        selectCountText.setVisibility(View.VISIBLE);
                        selectCountText.setText(selectedAlbums.size() + "");
                        studentCountText.setText("已选:" + selectedMembers.length + "人");
                        sendButton.setTextColor(getResources().getColor(R.color.black));
                        sendButton.setClickable(true);
                    }else {
                        selectCountText.setVisibility(View.VISIBLE);
                        studentCountText.setText("未选择");
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
         Intent intent = new Intent();
//        未选择任何的course就清空该album
        if (selectedCourses.size() <= 0){
            selectedAlbums.remove(albumId);;
        }else {
            if (selectedAlbums.get(albumId) != null){
                selectedAlbums.get(albumId).removeAll();
            }
//          添加选中的课程
            for (GiftAlbum.GiftCourse course : selectedCourses.values()){
                selectedAlbums.get(albumId).addSelects(course);
            }
        }
        intent.putExtra("courses", selectedAlbums);
        intent.putExtra("members", selectedMembers);
        intent.putExtra("sendType", sendType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_course);
        pageName = "课程选择页";
        pageType = 1;
        // Must run before anything below, because the album map, courses array and albumId it
        // fills are all read during view setup.
        readIntent();
        findViewById(R.id.title_left).setOnClickListener(new SelectCourseBackClickListener(this));
        rightTitle = (TextView) findViewById(R.id.title_right);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        memberLayout = (LinearLayout) findViewById(R.id.layout_select_member);
        rightTitle = (TextView) findViewById(R.id.title_right);
        studentLayout = (RelativeLayout) findViewById(R.id.layout_select_student);
        freeSendIcon = (ImageView) findViewById(R.id.image_send_free);
        originPriceIcon = (ImageView) findViewById(R.id.image_send_origin_price);
        freeSendText = (TextView) findViewById(R.id.text_send_free);
        originPriceText = (TextView) findViewById(R.id.text_send_origin_price);
        selectCountText = (TextView) findViewById(R.id.text_select_count);
        sendButton = (TextView) findViewById(R.id.text_send);
        studentCountText = (TextView) findViewById(R.id.text_select_student_count);

        initListLayout();

        listLayout.setVisibility(View.VISIBLE);
        // Pull-to-refresh is turned off, because the course list comes entirely from the Intent
        // and there is nothing to reload.
        pullRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.icon);
        refreshLayout = (LinearLayout) emptyView.findViewById(R.id.refresh);
        refreshLayout.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);
        refreshLayout.setOnClickListener(new SelectCourseRefreshClickListener(this));
        ImageView padding = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,1);
        padding.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        padding.setLayoutParams(layoutParams);
        // A 1-pixel header in the page background colour, placed above the first course row.
        contentListView.addHeader(padding);


        selectedCourses = new HashMap<>();
        // Seeding from the album's existing picks means that reopening this screen shows the
        // earlier choices already checked.
        if (selectedAlbums.get(albumId) != null){
            for (GiftAlbum.GiftCourse course : selectedAlbums.get(albumId).getSelectCourses()){
                selectedCourses.put(course.id, course);
            }
        }
        courseAdapter = new GiftCourseAdapter(this, courses, selectedCourses);
        contentListView.setAdapter(courseAdapter);
        setupListView();
        contentListView.setOnItemClickListener(new SelectCourseItemClickListener(this));
        bindClicks();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
